package org.ixvanix.ncli.subcommands.packages;

/**
 * The result of packaging: the path of the package file.
 */
public class PackageCLICommandData {

  private String wgtPath;

  public void setWgtPath(String wgtPath) {
    this.wgtPath = wgtPath;
  }

  public String getWgtPath() {
    return wgtPath;
  }
}
