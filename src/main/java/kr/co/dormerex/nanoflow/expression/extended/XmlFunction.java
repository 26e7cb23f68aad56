/*
 * Registers two XPath functions that read and write text inside a DOM node variable. Both use
 * selectNode: it resolves the first argument to a variable's value, checks that the value is a
 * Node, and selects the first node that the second argument, compiled as a Jaxen DOMXPath, finds
 * from it. The getter returns that node's text content, or null when nothing matches. The setter
 * fails when nothing matches; otherwise it replaces the text with the third argument as a string.
 */
package kr.co.dormerex.nanoflow.expression.extended;

import java.util.List;

import kr.co.dormerex.nanoflow.expression.ExtendedFunction;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

/**
 * DOM 노드(Document, Element 등) 변수를 다루는 확장 XPath 함수
 */
public class XmlFunction extends ExtendedFunction {
	// function naming	
	private final String FUNCTION_GET_XMLVALUE = "getXmlValue";
	private final String FUNCTION_SET_XMLVALUE = "setXmlValue";
		
	@Override
	public void registerFunctions( XPathFunctionContext functionContext ) {
		functionContext.registerFunction(null, FUNCTION_GET_XMLVALUE, new GetXmlValueFunction());
		functionContext.registerFunction(null, FUNCTION_SET_XMLVALUE, new SetXmlValueFunction());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Function definition which will registered in XPathFunctionContext
	//
	//////////////////////////////////////////////////////////////////////////

	// funciton signature: ext:getXmlValue($node, xpath)
	private class GetXmlValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Node selected = selectNode(args);
				
				// For an element, getTextContent joins the text of all its descendants.
				return selected == null ? null : selected.getTextContent();
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}
	
	// funciton signature: ext:setXmlValue($node, xpath, value)
	private class SetXmlValueFunction implements Function {

		public Object call(Context xpath, List args) throws FunctionCallException {
			try {
				Node selected = selectNode(args);
				if (selected == null) {
					throw new IllegalArgumentException("no node is selected by the xpath: " + args.get(1));
				}
				
				// On an element, this replaces all its children with one text node. String.valueOf
				// turns null into "null" and an XPath number 3 into "3.0".
				selected.setTextContent(String.valueOf(args.get(2)));
				
				return Boolean.TRUE;
			} catch( Exception e ) {
				throw new FunctionCallException(e);
			}
		}

	}

	// the first node that the xpath (2nd argument) selects from the node (1st argument)
	private Node selectNode(List args) throws Exception {
		Object first = getFirstArgValue(args.get(0), Node.class.getSimpleName());
		checkTypeOfValue(first, Node.class);

		// The path is compiled again on every call. selectSingleNode gives the first match in
		// document order or null, and its result is cast to Node.
		return (Node) new DOMXPath((String)args.get(1)).selectSingleNode(first);
	}
}
