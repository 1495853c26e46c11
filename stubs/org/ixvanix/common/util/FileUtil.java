/* Stand-in for the maker's common library: file helpers. */
package org.ixvanix.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
  /** dir itself, then the files and directories under it whose names match regex. */
  public static List<File> findFiles(File dir, String regex, boolean recursive) {
    List<File> found = new ArrayList<File>();
    File[] children = dir.listFiles();
    if (children == null) {
      return found;
    }
    found.add(dir);
    for (File child : children) {
      if (child.isDirectory() && recursive) {
        found.addAll(findFiles(child, regex, true));
      } else if (child.getName().matches(regex)) {
        found.add(child);
      }
    }
    return found;
  }

  /** Copies the files and directories under from to the same relative paths under to, keeping those already there. */
  public static void copyDirectory(File from, File to) throws IOException {
    for (File file : findFiles(from, ".*", true)) {
      File target = new File(to, FilenameUtil.getRelativePath(from.getPath(), file.getPath()));
      if (!target.exists()) {
        target.getParentFile().mkdirs();
        Files.copy(file.toPath(), target.toPath());
      }
    }
  }
}
