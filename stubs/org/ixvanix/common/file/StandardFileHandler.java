/* Stand-in for the maker's common library: the real file system. */
package org.ixvanix.common.file;

import java.io.File;
import java.io.IOException;

public class StandardFileHandler implements FileHandler {
  public boolean is(String path, Attribute attribute) {
    return new File(path).exists();
  }

  public void makeDirectory(String path, boolean parents) throws IOException {
    if (!(parents ? new File(path).mkdirs() : new File(path).mkdir())) {
      throw new IOException("Cannot make directory " + path);
    }
  }
}
