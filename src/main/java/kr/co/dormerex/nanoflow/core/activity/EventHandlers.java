/*
 * An event handlers activity type that adds no behaviour beyond the base activity.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class EventHandlers extends Activity {
	private static final long serialVersionUID = 1L;
	
	public EventHandlers(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

}
