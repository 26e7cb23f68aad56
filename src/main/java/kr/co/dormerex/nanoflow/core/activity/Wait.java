/*
 * Pauses for the timeout read from the node, then signals the end of the activity. An interrupt
 * during the sleep ends run() silently, without onEnd.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

public class Wait  extends Receive {  

	private static final long serialVersionUID = 1L;

	public Wait(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		try {
			Thread.sleep(this.getTimeout());
			this.onEnd(this);
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected Activity read(Node node) {
        readTimeout(node);
	    return this;
	}	
}
