/*
 * Walks an activity tree. For each child, it links the child to its parent and hands it the same
 * visitor through accept. Direct children of a Catch or CatchAll also receive that activity's
 * fault activity and are flagged as fault handling.
 */
package kr.co.dormerex.nanoflow.core.visitor;

import java.util.Iterator;

import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.core.activity.Catch;
import kr.co.dormerex.nanoflow.core.activity.CatchAll;

public class BpelVisitorImpl implements BpelVisitor {

	@Override
	public final void visit(Activity activity) {

		Iterator<Activity> iter = activity.getChildren().iterator();
		while (iter.hasNext()) {
			Activity child = iter.next();
			child.setParent(activity);
			activity.setChild(child);
			// The fault settings reach only direct children here; deeper levels get them only when
			// they are themselves under a Catch or CatchAll.
			if (activity instanceof Catch || activity instanceof CatchAll) {
				child.setFaultActivity(activity.getFaultActivity());
				child.setFaultHandling(true);
			}
			child.accept(this);
		}
	}
}
