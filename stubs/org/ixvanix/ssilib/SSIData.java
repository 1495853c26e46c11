/* Stand-in for the maker's SSI library: the properties that an SSI script's macros read. */
package org.ixvanix.ssilib;

import java.util.HashMap;
import java.util.Map;

public class SSIData {
  private final Map<String, String> properties = new HashMap<String, String>();

  public void putProperty(String name, String value) {
    properties.put(name, value);
  }

  public String getProperty(String name) {
    return properties.get(name);
  }
}
