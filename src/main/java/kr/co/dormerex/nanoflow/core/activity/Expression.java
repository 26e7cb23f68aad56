/*
 * Evaluates a list of XPath expressions in document order and ignores their results; each one
 * comes from the value attribute of a function child element.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Expression extends Activity {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by read; getFunctions returns this live list, not a copy.
	 */
	private List<String> conditions = new CopyOnWriteArrayList<String>();
	
	public Expression(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}	

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		
		executeExpressions();
		
		// onEnd is called only when no exception was flagged during evaluation, so a failed
		// expression gives no end event here.
		if(!exceptionOccurred())
			onEnd(this);
	}
	
	private void executeExpressions() {
		for(Iterator<String> iter = conditions.iterator();iter.hasNext();) {
			String condition = iter.next();
			xpathQuery(condition);
		}
	}

	public List<String> getFunctions() {
		return conditions;
	}

	@Override
	protected Activity read(Node node) {
		NodeList list = node.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			Node nodei = list.item(i);
			// Non-element nodes are skipped, and elements not named function are ignored.
			if (nodei.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (nodei.getNodeName().equals("function")) {
				String condition = getAttribute(nodei, "value");
				conditions.add(condition);
			}
		}
		return this;
	}
}
