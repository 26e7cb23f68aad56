/*
 * Activity with no behaviour of its own beyond the constructor passing the execution context.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class Validate extends Activity {
	private static final long serialVersionUID = 1L;
	
	public Validate(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

}
