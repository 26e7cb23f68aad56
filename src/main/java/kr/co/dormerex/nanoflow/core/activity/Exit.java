/*
 * Ends the process: run marks the shared execution context as terminated and then reports this
 * activity's own end.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class Exit extends Activity {
	private static final long serialVersionUID = 1L;

	public Exit(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}	

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		getBpelExecutionContext().setTerminate(true);
		onEnd(this);
	}
		
}
