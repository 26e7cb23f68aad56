/*
 * A switch branch that takes its condition from the case element's attribute, evaluates it with
 * xpathQuery, and reads its child activities.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

public class Case extends Activity {
	private static final long serialVersionUID = 1L;
	private String condition = "";
	
	public Case(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	void setCondition(String condition) {
		this.condition = condition;
	}
	
	public String getCondition() {
		return condition;
	}
	
	@Override
	public String getInfo() {
		return new StringBuilder(super.getInfo()).append(" condition:").append(condition).toString();
	}
	
	protected boolean getConditionQuery() {
		Object object = xpathQuery(condition);
		// A null query result counts as false; any other result is converted by getBoolean.
		return object == null ? false : getBoolean(object);
	}
	protected Activity read(Node node) {
		readCondition(node);
		return appendChild(node);
	}
	
	void readCondition(Node node) {
		// Only elements named case set the condition, so any other element keeps the empty
		// default.
		if (node.getNodeName().equals("case")) {
			condition = getAttrValueWithNullException(node, "condition");
		}	
	}
}
