/*
 * Copies one variable's value into the execution context as the reply message and records this
 * activity as the reply activity. Any exception, including from the variable lookup, goes to
 * onException instead of onEnd.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

/**
 * 변수의 값을 프로세스의 응답 메시지로 한다 (BpelProcess.getReplyMessage)
 */
public class Reply extends Activity {
	private static final long serialVersionUID = 1L;
	private String variable;

	public Reply(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		try {
			getBpelExecutionContext().setRepMessage(getVariable(variable));
			getBpelExecutionContext().setReplyActivity(this);
			onEnd(this);
		} catch (Exception ex) {
			onException(this, ex);
		}
	}

	@Override
	protected Activity read(Node node) {
		// Only the variable name is kept; its value is read when run executes.
		variable = getAttribute(node, TAG_VARIABLE);
		return this;
	}
}
