package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

/**
 * pick 의 onMessage: Receive 처럼 correlation 과 입력을 갖고, 받으면 가지(branch)의 액티비티들을 실행한다
 */
public class PickMessage extends Receive {
	private static final long serialVersionUID = 1L;

	public PickMessage(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	/**
	 * the pick has received the message already
	 */
	@Override
	protected boolean receive() {
		return true;
	}

	/**
	 * the pick waits for all its onMessages
	 */
	@Override
	protected Object getMonitor() {
		return getParent();
	}

	@Override
	protected Activity read(Node node) {
		super.read(node);
		return appendChild(node);
	}
}
