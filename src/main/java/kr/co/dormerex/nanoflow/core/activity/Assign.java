/*
 * Runs a list of copy operations against the execution context, in the order they were read, each
 * built from a copy element's from and to children. read must fill the list before run is called.
 * run stops at the first copy that throws, reports it through onException, and then still calls
 * onEnd.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.data.AssignData;
import kr.co.dormerex.nanoflow.exception.BpelException;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Assign extends Activity {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds one AssignData per copy element, in document order; it is transient, so it is left out
	 * of serialization.
	 */
	private transient List<AssignData> copies = new CopyOnWriteArrayList<AssignData>();

	public Assign(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}	

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		
		for (Iterator<AssignData> iter=copies.iterator(); iter.hasNext();) {
			AssignData data = iter.next();
			try {
				data.copy(getBpelExecutionContext(), this);
			} catch (Exception e) {
				onException(this, new BpelException(ErrorMessages.format(ErrorKey.ASSIGN_ERROR, e), e));
				// Copies after the failing one are skipped, but onEnd below still runs, so the end
				// event always follows the exception event.
				break;
			} 
		}
		onEnd(this);
	}

	@Override
	public Activity read(Node node) {
		NodeList nlCopies = node.getChildNodes();
		for (int i=0; i<nlCopies.getLength(); i++) {
			if (nlCopies.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Each copy element becomes one AssignData, and it is added even if it has no from or
			// to child, with those fields left unset.
			if (nlCopies.item(i).getNodeName().equals("copy")) {
				NodeList nli = nlCopies.item(i).getChildNodes();
				AssignData data = new AssignData();
				for (int j=0; j<nli.getLength(); j++) {
					if (nli.item(j).getNodeType() == Node.ELEMENT_NODE) {
						Node nodej = nli.item(j);
						if (nodej.getNodeName().equals("from"))
							readFromNode(nodej, data);
						else if (nodej.getNodeName().equals("to"))
							readToNode(nodej, data);
					}
				}
				copies.add(data);
			}
		}
		return this;
	}
	
	private void readFromNode(Node node, AssignData data) {
		data.setFromVName(getAttrValueIgnoreExceptionNullReturn(node, "variable"));
		data.setExpression(getAttrValueIgnoreExceptionNullReturn(node, "expression"));
	}
	
	private void readToNode(Node node, AssignData data) {
		// The target variable is read with getAttribute, unlike the from attributes, which use the
		// lenient getter above.
		data.setToVName(getAttribute(node, "variable"));
	}
}
