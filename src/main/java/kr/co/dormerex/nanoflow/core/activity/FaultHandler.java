/*
 * Runs the fault-handling branch of a process: read registers this handler with the execution
 * context's fault data. A later run picks the first child Catch whose fault name matches, or else
 * a CatchAll child, wires it to report back here, and visits it. Failures inside that branch reach
 * onException, which clears faultHandled and stores the exception so that onException(Activity)
 * can pass it on.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Iterator;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.visitor.BpelVisitor;

import org.w3c.dom.Node;

public class FaultHandler extends Activity {
	private static final long serialVersionUID = 1L;

	private transient boolean isFirst = true;
	private transient boolean exceptionInFaultHandler = false;
	
	public FaultHandler(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	
	/**
	 * Returns the flag's old value and clears it, so only the first call yields true, and run
	 * skips that first call.
	 */
	private boolean getFirst() {
		try {
			return isFirst;
		} finally {
			isFirst = false;
		}
	}
		
	public boolean exceptionInFaultHandler() {
		return exceptionInFaultHandler;
	}
	
	@Override
	public void accept(BpelVisitor bpelVisitor) {
		if(logger.isDebugEnabled()){logger.debug("accept "+this);}

		if(getBpelExecutionContext().isTerminate()) return;
		setBpelVisitor(bpelVisitor);
		
		run();
	} 
	
	public void run() {
		if (getFirst()) {
			return;
		}

		faultHandled = true;
		
		setCurrentThread(Thread.currentThread());
		Iterator<Activity> iter = null;
		Activity each = null;
		Activity catchAll = null;

		try {
			onStart(this);
			iter = getChildren().iterator();
			while(iter.hasNext()) {
				each = iter.next();
				if (each instanceof CatchAll) {
					catchAll = each;
					continue;
				}
				
				// Every child other than a CatchAll must be a Catch, or this cast throws
				// ClassCastException. Children are tried in order, and only the first match runs.
				Catch c = (Catch) each;
				if (c.isMatchFaultName()) {
					c.addBpelActivityListener(this);
					c.setParent(this);
					c.setFaultActivity(getFaultActivity());
					c.setFaultHandling(true);
					c.accept(getBpelVisitor());
					// The finally block still calls onEnd when this returns.
					return;
				}
			}
	
			if (catchAll==null) {
				return;
			}
				
			catchAll.addBpelActivityListener(this);
			catchAll.setParent(this);
			catchAll.setFaultActivity(getFaultActivity());
			catchAll.setFaultHandling(true);
			catchAll.accept(getBpelVisitor());	
		
		} finally {
			onEnd(this);
		}
	}
	
	public void onException(Activity activity, Exception e) {
		faultHandled = false;
		exceptionInFaultHandler = true;
		activity.continueAfterHandlingFault = true;
		
		setThrowable(e);
		super.onException(activity, e);
	}

	public void onException(Activity activity) {
		super.onException(activity, (Exception) getThrowable());
	}
	
	@Override
	protected Activity read(Node node) {
		appendChild(node);

		//fault data 
		super.getBpelExecutionContext().getFaultData().setFaultHandler(this);
		return this;
	}
}
