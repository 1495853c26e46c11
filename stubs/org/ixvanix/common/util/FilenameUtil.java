/* Stand-in for the maker's common library: path name helpers. */
package org.ixvanix.common.util;

import java.io.File;
import java.nio.file.Paths;

public class FilenameUtil {
  public static boolean equals(String path1, String path2) {
    return new File(path1).equals(new File(path2));
  }

  public static String getRelativePath(String baseDir, String path) {
    return Paths.get(baseDir).relativize(Paths.get(path)).toString();
  }

  public static String addTailingPath(String path, String name) {
    return new File(path, name).getPath();
  }
}
