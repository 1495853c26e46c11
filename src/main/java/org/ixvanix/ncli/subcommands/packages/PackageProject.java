package org.ixvanix.ncli.subcommands.packages;

import java.io.File;

import org.slf4j.Logger;
import org.w3c.dom.Document;

/**
 * Web projects for SSI packaging, and the macros of a project's data.
 */
public class PackageProject {

  /**
   * A web project holds both .tproject and config.xml; a null path gives false.
   */
  public static boolean isWebProject(String projectPath) {
    return projectPath != null && new File(projectPath, ".tproject").isFile()
        && new File(projectPath, PackageCLICommand.TIZEN_WEB_CONFIG_FILE).isFile();
  }

  /**
   * The app id is the id of the widget in the project's config.xml.
   */
  public static PackageData getWebSSIData(String workingDir, String projectPath, Logger log) {
    Document doc = NativeProject.getDocument(projectPath + File.separator + PackageCLICommand.TIZEN_WEB_CONFIG_FILE);
    if (doc == null) {
      log.error("Cannot read config.xml of {}", projectPath);
      return null;
    }
    return new PackageData(doc.getDocumentElement().getAttribute("id"), "web", null, null);
  }

  /**
   * Gives app.id, app.type, build.config and build.arch of one project.
   */
  public static class MacroRunner implements org.ixvanix.ssilib.MacroRunner {

    private final PackageData data;

    public MacroRunner(PackageData data) {
      this.data = data;
    }

    public String run(String name) {
      switch (name) {
        case "app.id":
          return data.getAppId();
        case "app.type":
          return data.getProjType();
        case "build.config":
          return data.getSbiConfig();
        case "build.arch":
          return data.getArchitecture();
        default:
          return null;
      }
    }
  }
}
