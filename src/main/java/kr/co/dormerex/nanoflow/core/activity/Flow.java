/*
 * Runs its child activities as parallel branches and waits for them: run registers each child by
 * id, has the visitor visit the flow, then sleeps up to the timeout. The last branch to call onEnd
 * interrupts that sleep. If the sleep runs out instead, killRunning interrupts every branch and
 * reports a timeout fault. onException decides whether the other branches are told to terminate,
 * and whether the context's terminate flag is set when the flow itself ends.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.exception.BpelException;

import org.w3c.dom.Node;

public class Flow extends Activity {
	private static final long serialVersionUID = 1L;
	/**
	 * Branches are keyed by activity id, so two children with the same id share one entry and only
	 * one of them is waited for.
	 */
	private transient Map<String, Activity> threads = new ConcurrentHashMap<String, Activity>();
	private transient List<Activity> completedThreads = new Vector<Activity>();
	private boolean continueOtherThreadsOnEx = false;
	
	private transient boolean terminate = false;

	/**
	 * Passed to Thread.sleep, so it is in milliseconds.
	 */
	private transient int timeout = getBpelProcessManager().getFlowTimeout();
	
	public Flow(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}
	
	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		Activity each = null;
		Iterator<Activity> iter = super.getChildren().iterator();
		while (iter.hasNext()) {
			each = iter.next();
			threads.put(each.getId(), each);
		}

		getBpelVisitor().visit(this);
		if (super.getChildren().size() > 0) {
			waitForActivitiesCompletion();
		}
		onEnd(this);		
	}
		
	private void waitForActivitiesCompletion() {
		try {
			// Ends early with InterruptedException when onEnd sees every branch done. For example,
			// with branches A and B, A ends first, then B ends and B's onEnd interrupts this
			// thread.
			Thread.sleep(timeout);
			killRunning();
		} catch (InterruptedException e) {
			if (logger.isDebugEnabled()) {logger.debug("Flow Activity Interrupted");}
		}
	}
	
	void killRunning() {
		Activity each = null;
		Iterator<Activity> iter = threads.values().iterator();
		while (iter.hasNext()) {
			each = iter.next();
			each.interrupt();
		}
		onException(this, new BpelException("flow sub activity timeout"));
	}	

	boolean isAllEnd() {
		boolean isAllEnd = true;
		Activity each = null;
		Iterator<Activity> iter = threads.values().iterator();
		while (iter.hasNext()) {
			each = iter.next();
			if (completedThreads.contains(each)==false) {
				isAllEnd = false;
			}
		}
		return isAllEnd;
	}
	
	public synchronized void onEnd(Activity activity) {
		super.onEnd(activity);
		if (threads.containsKey(activity.getId())) {
			completedThreads.add(activity);
		}
		// A branch ending returns here until every registered branch is in completedThreads.
		if (activity.equals(this) == false && (threads.isEmpty() || isAllEnd()==false)) {
			return;	// a branch that ends after the flow interrupts nothing
		}
		if (activity.equals(this)) {
			setTerminateCurrentThread();

			removeAllTerminate();
			threads.clear();
			completedThreads.clear();
			Thread.interrupted();	// clears the interrupt of a branch that ended after the timeout
			return;
		}
		// Only the last branch to end reaches this line, and it wakes the flow thread sleeping in
		// waitForActivitiesCompletion.
		getCurrentThread().interrupt();
	}

	@Override
	public void onException(Activity activity, Exception e) {
		super.onException(activity, e);	
		if( !continueOtherThreadsOnEx ){
			setTerminateAllThread();
		}
		
		// The flow's terminate flag stays false only when the failing activity handled its fault
		// and continue-after-handling-fault was read as true. The flag is applied in
		// setTerminateCurrentThread when the flow ends.
		if( activity.faultHandled() && continueAfterHandlingFault ){
			terminate = false;
		} else {
			terminate = true;
		}
	}
	
	@Override
	protected Activity read(Node node) {
		readContinueOtherThreadsOnEx(node);
		readContinueAfterHandlingFault(node);
		Activity activity = appendChild(node);
		
		Iterator<Activity> iter = getChildren().iterator();
		while(iter.hasNext()) {
			Activity each = iter.next();
			// Every read call marks all children collected so far as parallel.
			each.setParallel(true);
		}
		return activity;
	}
	
	private void readContinueOtherThreadsOnEx(Node node) {
		String cont = getAttrValueIgnoreExceptionNullReturn(node, TAG_EXT_CONTINUE_OTHERTHREADS_ON_EX);
		if (cont != null && cont.equalsIgnoreCase("true")) {
			continueOtherThreadsOnEx = true;
		}
	}	
	
	private void readContinueAfterHandlingFault(Node node) {
		String cont = getAttrValueIgnoreExceptionNullReturn(node, TAG_EXT_CONTINUE_AFTER_HANDLINGFAULT);
		if (cont != null && cont.equalsIgnoreCase("true")) {
			continueAfterHandlingFault = true;
		}
	}	
	
	private void setTerminateAllThread() {
		Iterator<Activity> iter = threads.values().iterator();
		while(iter.hasNext()) {
			Activity activity = iter.next();
			getBpelExecutionContext().setTerminate(activity.getCurrentThread(), true);
		}
	}
	
	private void removeAllTerminate() {
		Iterator<Activity> iter = completedThreads.iterator();
		while(iter.hasNext()) {
			Activity activity = iter.next();
			getBpelExecutionContext().removeTerminate(activity.getCurrentThread());
		}
	}
	
	private void setTerminateCurrentThread() {
		getBpelExecutionContext().setTerminate(terminate);
	}
}
