/* Stand-in for the maker's common library: a file system, real or virtual. */
package org.ixvanix.common.file;

import java.io.IOException;

public interface FileHandler {
  enum Attribute { EXISTS }

  boolean is(String path, Attribute attribute) throws IOException;

  void makeDirectory(String path, boolean parents) throws IOException;
}
