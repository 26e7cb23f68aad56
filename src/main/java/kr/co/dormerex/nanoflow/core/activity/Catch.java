/*
 * A fault handler branch that reads its fault info and its children, and matches when the
 * context's current fault name equals its own.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

public class Catch extends Activity {
	private static final long serialVersionUID = 1L;
	
	public Catch(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	protected boolean isMatchFaultName() {
		String fname = super.getBpelExecutionContext().getFaultData().getFaultName();
		// With no current fault name, the branch never matches.
		return (fname == null) ? false : fname.equals(super.getFaultName());
	}
	
	protected Activity read(Node node) {
		readFaultInfo(node);
		return appendChild(node);
	}
	
}
