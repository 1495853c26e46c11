package org.ixvanix.ncli.subcommands.packages;

import java.io.File;
import java.io.IOException;

import org.ixvanix.common.util.FileUtil;
import org.ixvanix.ncli.util.DirectoryUtil;

/**
 * Packages a web project together with its referenced projects: their files and the working
 * dir's over them go into a temporary dir, which is packaged as a single project.
 */
public class PackageWebMultiCommand extends PackageCLICommand {

  @Override
  protected PackageCLICommandData call() {
    File tempDir;
    try {
      tempDir = DirectoryUtil.createTempDirectory();
    } catch (IOException e) {
      progressLog.error("Cannot create a temporary directory: {}", e.getMessage());
      return null;
    }
    try {
      // The working dir goes first and copies keep files already there, so its files win.
      FileUtil.copyDirectory(workingDir, tempDir);
      for (String refPath : getReferencePaths()) {
        if (!new File(refPath).isDirectory()) {
          progressLog.error("Not found reference project in {}", refPath);
          return null;
        }
        FileUtil.copyDirectory(new File(refPath), tempDir);
      }
      setProjectPath(workingDir.getAbsoluteFile().getParent());
      setWorkingDir(tempDir);
      setReferencePaths(null);
      return super.call();
    } catch (IOException e) {
      progressLog.error("Cannot copy the projects: {}", e.getMessage());
      return null;
    } finally {
      DirectoryUtil.deleteDirectory(tempDir);
    }
  }
}
