package org.ixvanix.ncli.ide.messages;

import org.eclipse.osgi.util.NLS;

/**
 * The command line's messages, from messages.properties beside this class.
 */
public class TizenCLIMessages extends NLS {

  private static final String BUNDLE_NAME = "org.ixvanix.ncli.ide.messages.messages";

  public static String SIGN_NO_PROFILES;
  public static String SIGN_NO_CONFIG_PROFILES;

  static {
    NLS.initializeMessages(BUNDLE_NAME, TizenCLIMessages.class);
  }
}
