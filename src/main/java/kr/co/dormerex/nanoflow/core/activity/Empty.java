/*
 * An activity type that does no work beyond the base activity.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class Empty extends Activity {
	private static final long serialVersionUID = 1L;

	public Empty(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

}
