package org.ixvanix.ncli.subcommands.packages;

import java.io.File;

import org.slf4j.Logger;

/**
 * Native projects for SSI packaging.
 */
public class PackageNativeCLICommand {

  /**
   * The app id is the package of the project's manifest.xml; the build configuration is the
   * target ID of the .cproject configuration named like the working dir, e.g. Debug, and the
   * architecture is that ID's last dot-separated part.
   */
  public static PackageData getEnv(String workingDir, String projectPath, Logger log) {
    String appId = NativeProject.getPackageName(NativeProject.getDocument(projectPath + File.separator + "manifest.xml"));
    String targetId = NativeProject.getTargetID(NativeProject.getDocument(projectPath + File.separator + ".cproject"),
        new File(workingDir).getName());
    log.debug("Native project {}: {} {}", projectPath, appId, targetId);
    String architecture = targetId == null ? null : targetId.substring(targetId.lastIndexOf('.') + 1);
    return new PackageData(appId, "native", targetId, architecture);
  }
}
