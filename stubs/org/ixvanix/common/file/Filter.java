/* Stand-in for the maker's common library: tests a path relative to a base directory. */
package org.ixvanix.common.file;

public interface Filter {
  boolean accept(String baseDir, String path);
}
