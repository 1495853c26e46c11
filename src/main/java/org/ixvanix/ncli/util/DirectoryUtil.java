/*
 * Creates and recursively deletes temporary directories.
 */
package org.ixvanix.ncli.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Temporary directories.
 */
public class DirectoryUtil {

  public static File createTempDirectory() throws IOException {
    return Files.createTempDirectory("ncli").toFile();
  }

  /**
   * Deletes the directory with all it holds.
   */
  public static void deleteDirectory(File dir) {
    // listFiles gives null for a plain file or an unreadable directory, which ends the recursion;
    // delete results are ignored.
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteDirectory(child);
      }
    }
    dir.delete();
  }
}
