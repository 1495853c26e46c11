package org.ixvanix.ncli.subcommands.packages;

/**
 * What SSI structuring knows of a project: its app id, type (web or native), and for a native
 * project the target ID of its build configuration and that target's architecture.
 */
public class PackageData {

  private final String appId;
  private final String projType;
  private final String sbiConfig;
  private final String architecture;

  public PackageData(String appId, String projType, String sbiConfig, String architecture) {
    this.appId = appId;
    this.projType = projType;
    this.sbiConfig = sbiConfig;
    this.architecture = architecture;
  }

  public String getAppId() {
    return appId;
  }

  public String getProjType() {
    return projType;
  }

  public String getSbiConfig() {
    return sbiConfig;
  }

  public String getArchitecture() {
    return architecture;
  }
}
