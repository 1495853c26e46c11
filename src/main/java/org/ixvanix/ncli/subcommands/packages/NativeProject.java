/*
 * Reads project metadata from XML descriptor files using DOM and XPath. getDocument parses a file
 * into a Document and returns null if parsing fails. The getters then query that Document through
 * one shared XPath instance and return null when a node is missing or a query fails. The app-id
 * list getters feed the is*Application checks and isStandalone, which count the declared
 * applications of each kind. isNativeProject checks only for a .cproject file in a directory.
 */
package org.ixvanix.ncli.subcommands.packages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ixvanix.core.gputil.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NativeProject {

	/**
	 * One XPath evaluator, created once and reused by every query method in the class.
	 */
	private static XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * True only when the path is non-null and a regular file named .cproject sits directly inside
	 * it; a directory with that name does not count.
	 */
	public static boolean isNativeProject(String projectRootPath) {
		if (projectRootPath == null) {
			return false;
		}

		String cprojectPath = projectRootPath + File.separatorChar
				+ ".cproject";
		if (!new File(cprojectPath).isFile()) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null instead of throwing when the file is missing or unreadable, the XML is
	 * malformed, or no parser can be configured, so callers must check for null before querying.
	 */
	public static Document getDocument(String filePath) {
		File file = new File(filePath);
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(file);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			document = null;
		}
		return document;
	}

	/**
	 * Finds the first option with the given superClass under the named configuration, then returns
	 * the value attribute of that option's first listOptionValue child. Returns null if the
	 * configuration, option or child is absent, or if the expression fails; the name is inserted
	 * verbatim, so a name containing a single quote breaks the expression and yields null.
	 */
	public static String getTargetID(Document doc, String buildConfiguration) {
		try {
			String query = String.format("//*/configuration[@name='%s']//*/option[@superClass='sbi.gnu.cpp.compiler.option']",
					buildConfiguration);
			// XPathConstants.NODE yields only the first match in document order, or null when
			// nothing matches.
			@SuppressWarnings("restriction")
			Node superClassNode = (Node) xpath.evaluate(query, doc,
					XPathConstants.NODE);
			if (superClassNode == null) {
				return null;
			}
			NodeList list = superClassNode.getChildNodes();
			// Child nodes include text and whitespace nodes, so only a node whose name is exactly
			// listOptionValue is accepted, and the first one wins.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if ("listOptionValue".equals(node.getNodeName())) {
					Node valueNode = node.getAttributes().getNamedItem("value");
					return valueNode.getNodeValue();
				}
			}
			return null;
		} catch (XPathExpressionException e) {
			return null;
		}
	}
	
	/**
	 * Returns the text of the first projectDescription/name element anywhere in the document, or
	 * null when there is none.
	 */
	public static String getProjectName(Document doc) {
		try {
			String query = "//projectDescription/name";
			@SuppressWarnings({ "restriction", "unchecked" })
			NodeList nameNodeList = (NodeList) xpath.evaluate(query, doc,
					XPathConstants.NODESET);
			// item(0) is null for an empty node list, so this covers a query with zero matches.
			if (nameNodeList.item(0) == null) {
				return null;
			}
			return nameNodeList.item(0).getTextContent();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the package attribute of the first manifest element found anywhere in the document;
	 * null for a null document, no manifest, or no such attribute.
	 */
	public static String getPackageName(Document doc) {
		if (doc == null) {
			return null;
		}
		try {
			String query = "//manifest";
			@SuppressWarnings("restriction")
			Node manifestNode = (Node) xpath.evaluate(query, doc,
					XPathConstants.NODE);
			if (manifestNode == null) {
				return null;
			}
			Node packageNode = manifestNode.getAttributes().getNamedItem("package");
			return packageNode == null ? null : packageNode.getTextContent();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same lookup as getPackageName, but reads the version attribute.
	 */
	public static String getVersion(Document doc) {
		if (doc == null) {
			return null;
		}
		try {
			String query = "//manifest";
			@SuppressWarnings("restriction")
			Node manifestNode = (Node) xpath.evaluate(query, doc,
					XPathConstants.NODE);
			if (manifestNode == null) {
				return null;
			}
			Node versionNode = manifestNode.getAttributes().getNamedItem("version");
			return versionNode == null ? null : versionNode.getTextContent();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A STRING evaluation returns the value of the first exec attribute in document order, or an
	 * empty string rather than null when no element has one.
	 */
	public static String getArtifactName(Document doc) {
		if (doc == null) {
			return null;
		}
		try {
			String query = "//@exec";
			return (String)xpath.evaluate(query, doc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null for a null document and an empty array when the helper finds nothing. Otherwise
	 * it returns one entry per matched node, and unreadable nodes become null entries, so the
	 * indexes still match the node list.
	 */
	private static String[] getQueriedStringList(Document doc, String query) {
		if (doc == null) {
			return null;
		}
		NodeList nodeList = XMLUtil.getDOMNodesNS(doc, query);
		if(nodeList == null) {
			return new String[0];
		}
		String[] nodes = new String [nodeList.getLength()];
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i) == null) {
				nodes[i] = null;
			} else {
				try {
					nodes[i] = nodeList.item(i).getTextContent();
				} catch (DOMException e) {
					nodes[i] = null;
				}
			}
		}
		return nodes;
	}
	
	/**
	 * Keeps non-null, non-empty entries in their order; for example {"a", null, "", "b"} becomes
	 * {"a", "b"}.
	 */
	private static String[] trimStringArray(String[] stringArray) {
		ArrayList<String> stringList = new ArrayList<String>();
		for (String string: stringArray) {
			if (string != null && !string.isEmpty()) {
				stringList.add(string);
			}
		}
		return stringList.toArray(new String[stringList.size()]);
	}

	/**
	 * Each of these list getters returns the appid attribute text of one application kind under
	 * the root manifest, one entry per declared element.
	 */
	public static String[] getUIAppIdList(Document doc) {
		return getQueriedStringList(doc, "/:manifest/:ui-application/@appid");
	}
	
	public static String[] getServiceAppIdList(Document doc) {
		return getQueriedStringList(doc, "/:manifest/:service-application/@appid");
	}

	public static String[] getWatchAppIdList(Document doc) {
		return getQueriedStringList(doc, "/:manifest/:watch-application/@appid");
	}

	public static String[] getWidgetAppIdList(Document doc) {
		return getQueriedStringList(doc, "/:manifest/:widget-application/@appid");
	}

	/**
	 * Only ui-application elements are queried here, so types declared on other application kinds
	 * are ignored.
	 */
	public static String[] getAppTypeList(Document doc) {
		return getQueriedStringList(doc, "/:manifest/:ui-application/@type");
	}

	/**
	 * True once at least one entry exists; entries are not filtered, so an empty appid still
	 * counts.
	 */
	public static boolean isUIApplication(Document doc) {
		return getUIAppIdList(doc).length > 0;
	}
	
	public static boolean isServiceApplication(Document doc) {
		return getServiceAppIdList(doc).length > 0;
	}

	public static boolean isWatchApplication(Document doc) {
		return getWatchAppIdList(doc).length > 0;
	}

	public static boolean isWidgetApplication(Document doc) {
		return getWidgetAppIdList(doc).length > 0;
	}
	
	/**
	 * True only for exactly one ui-application type entry equal to dotnet; two ui-applications
	 * both typed dotnet return false.
	 */
	public static boolean isDotnetApplication(Document doc) {
		String[] typeList = getAppTypeList(doc);
		if (typeList.length == 1 && "dotnet".equals(typeList[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Sums the four kinds and calls the manifest standalone only at exactly one application. For
	 * example, one ui-application plus one service-application gives 2 and false, and a manifest
	 * with none gives 0, also false.
	 */
	public static boolean isStandalone(Document doc) {
		int appCnt = 0;
		appCnt += getUIAppIdList(doc).length;
		appCnt += getServiceAppIdList(doc).length;
		appCnt += getWatchAppIdList(doc).length;
		appCnt += getWidgetAppIdList(doc).length;
		return appCnt == 1;
	}
}
