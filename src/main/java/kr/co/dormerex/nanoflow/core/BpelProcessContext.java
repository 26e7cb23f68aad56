/*
 * Access point for named beans, the expression engine, the process manager, and creation of
 * process instances by qualified name.
 */
package kr.co.dormerex.nanoflow.core;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.expression.BpelExpression;

public interface BpelProcessContext {
	public Object getBean(String name);

	public BpelExpression getBpelExpression();

	public BpelProcess newBpelProcess(QName processName);

	public BpelProcessManager getBpelProcessManager();

}
