/*
 * A Jaxen DOM XPath whose evaluate is overridden to return selectNodes on the context instead of a
 * single evaluated value.
 */
package kr.co.dormerex.nanoflow.util;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;

public class NanoFlowXPath extends DOMXPath {

	private static final long serialVersionUID = 1L;

	public NanoFlowXPath(String xpathExpr) throws JaxenException {
		super(xpathExpr);
	}
	
	@Override
	public Object evaluate(Object context) throws JaxenException {
		return selectNodes(context);
	}	
}
