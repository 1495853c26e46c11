package org.ixvanix.ncli.subcommands.packages;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Queries on a web project's config.xml.
 */
public class WebProject {

  /**
   * The text of the first name element, or null when there is none.
   */
  public static String getProjectName(Document doc) {
    Node name = doc.getElementsByTagName("name").item(0);
    return name == null ? null : name.getTextContent();
  }
}
