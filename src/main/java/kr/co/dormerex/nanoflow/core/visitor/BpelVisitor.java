/*
 * The visitor is called once for each activity it is given.
 */
package kr.co.dormerex.nanoflow.core.visitor;

import kr.co.dormerex.nanoflow.core.activity.Activity;

public interface BpelVisitor {
	void visit(Activity activity);
}
