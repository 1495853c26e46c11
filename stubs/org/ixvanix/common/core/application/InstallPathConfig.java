/* Stand-in for the maker's common library: the SDK's install path is the system property sdk.path. */
package org.ixvanix.common.core.application;

public class InstallPathConfig {
  public static String getSDKPath() {
    return System.getProperty("sdk.path");
  }
}
