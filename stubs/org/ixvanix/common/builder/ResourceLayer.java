/* Stand-in for the maker's common library: a named layer of resources over a file handler. */
package org.ixvanix.common.builder;

import org.ixvanix.common.file.FileHandler;

public class ResourceLayer {
  private final FileHandler fileHandler;

  public ResourceLayer(String name, FileHandler fileHandler) {
    this.fileHandler = fileHandler;
  }

  public FileHandler getFileHandler() {
    return fileHandler;
  }
}
