/*
 * Stand-in for xutil4j, the maker's utility library that no registry serves:
 * only the members that nanoFlow calls.
 */
package xutil4j.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomUtils {

	/**
	 * @return the text that the node holds
	 */
	public static String getTextValue(Node node) {
		return node.getTextContent();
	}

	/**
	 * @param namespaceAware whether the parse keeps the namespaces (xmlns attributes read with getAttributeNS)
	 * @return the parsed document of the file at the path
	 */
	public static Document load(String path, boolean namespaceAware) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new File(path));
	}
}
