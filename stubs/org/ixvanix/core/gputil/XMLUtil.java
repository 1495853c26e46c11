/*
 * Stand-in for the maker's XML utilities. getDOMNodesNS evaluates an XPath query in which a :name
 * step names an element of the document's default namespace; the documents it is given are parsed
 * without namespaces, so such a step matches the plain element name. Null when the query fails.
 */
package org.ixvanix.core.gputil;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLUtil {
  public static NodeList getDOMNodesNS(Document doc, String query) {
    try {
      return (NodeList) XPathFactory.newInstance().newXPath().evaluate(query.replace("/:", "/"), doc, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      return null;
    }
  }
}
