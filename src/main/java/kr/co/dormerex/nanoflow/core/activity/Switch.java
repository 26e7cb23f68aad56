/*
 * Picks at most one branch. run walks the Case children in document order, visits the first whose
 * getConditionQuery is true, and then ends. If none holds, it ends without visiting any.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Iterator;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class Switch extends Activity {
	private static final long serialVersionUID = 1L;

	public Switch(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	/**
	 * runs only the first case whose condition holds, else the otherwise
	 */
	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		Iterator<Activity> iter = getChildren().iterator();
		while (iter.hasNext()) {
			// Each child is cast to Case, so a child of any other type throws ClassCastException
			// here.
			Case each = (Case) iter.next();
			if (each.getConditionQuery()) {
				each.setParent(this);
				setChild(each);
				each.accept(getBpelVisitor());
				break;
			}
		}
		// Reached whether or not a case matched.
		onEnd(this);
	}
}
