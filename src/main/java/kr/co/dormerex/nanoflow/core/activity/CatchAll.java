/*
 * A catch-all branch that adds no behaviour beyond the base activity.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class CatchAll extends Activity {
	private static final long serialVersionUID = 1L;

	public CatchAll(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	
}
