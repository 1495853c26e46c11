package org.ixvanix.ncli.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's settings, read from <user.home>/.ncli/config.properties.
 */
public class Configuration {

  /**
   * The value of the key, or null when the key or the file is missing.
   */
  public String getValue(String key) {
    Properties properties = new Properties();
    File file = new File(System.getProperty("user.home"), ".ncli/config.properties");
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (IOException e) {
      return null;
    }
    return properties.getProperty(key);
  }
}
