/* Stand-in for the maker's common library: stream helpers. */
package org.ixvanix.common.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
  /** Closes a stream that may be null, ignoring a failure to close. */
  public static void tryClose(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
    }
  }
}
