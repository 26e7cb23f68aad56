package kr.co.dormerex.nanoflow.exception;

import org.w3c.dom.Node;

public class XPathUtils {

	private XPathUtils() {
	}

	/**
	 * @return the element path from the root to the node, e.g. /process/sequence/invoke
	 */
	public static String getXPathExprFromNode(Node node) {
		StringBuilder path = new StringBuilder();
		for (Node each = node; each != null && each.getNodeType() == Node.ELEMENT_NODE; each = each.getParentNode()) {
			path.insert(0, each.getNodeName()).insert(0, "/");
		}
		return path.toString();
	}
}
