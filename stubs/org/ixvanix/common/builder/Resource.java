/* Stand-in for the maker's common library: a file's path and the contents read from it. */
package org.ixvanix.common.builder;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
  private final String path;
  private byte[] contents;

  public Resource(ResourceLayer layer, String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  /** Reads the stream whole; the caller closes it. */
  public void setContents(InputStream is) throws IOException {
    contents = is.readAllBytes();
  }

  public byte[] getContents() {
    return contents;
  }
}
