/*
 * Reads variable declarations from the child elements of an XML node. Each declaration gets a
 * name, a type resolved from its messageType attribute, an initial value taken from the element,
 * and an optional expression. Each is registered in the execution context's variable data.
 * Visiting this activity only writes a debug log line.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;
import kr.co.dormerex.nanoflow.util.POJOType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Variables extends Activity {

	private static final long serialVersionUID = 1L;

	public Variables(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	
	@Override
	public void accept(BpelVisitor bpelVisitor) {
		if(logger.isDebugEnabled()) {
			logger.debug("accept " + this);
		}
	}

	@Override
	protected Activity read(Node node) {
		NodeList variables = node.getChildNodes();
		for (int i = 0; i < variables.getLength(); i++) {
			Node child = variables.item(i);
			// Only element children declare variables; whitespace and comments are ignored.
			if(child.getNodeType() == Node.ELEMENT_NODE){
				String vname = getAttribute(child, "name");
				String messageType = getAttribute(child, "messageType");
				// The expression attribute is optional and comes back null when absent.
				String expression = getAttrValueIgnoreExceptionNullReturn(child, "expression");
				Class<?> clazz = POJOType.getType(messageType, child, "messageType");
				Object object = getValueFromNode(child, vname, clazz);
				
				getBpelExecutionContext().getVariableData().registerInReadingVariableNode(vname, clazz, object, expression);
			}
		}
		return this;
	}
}
