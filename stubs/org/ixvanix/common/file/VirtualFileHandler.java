/* Stand-in for the maker's common library: a file system in memory that holds directories. */
package org.ixvanix.common.file;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class VirtualFileHandler implements FileHandler {
  private final Set<String> directories = new HashSet<String>();

  public boolean is(String path, Attribute attribute) {
    return directories.contains(new File(path).getPath());
  }

  public void makeDirectory(String path, boolean parents) {
    directories.add(new File(path).getPath());
  }
}
