package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

import org.w3c.dom.Node;

/**
 * pick 의 onAlarm: timeout 안에 어느 onMessage 도 받지 못하면 실행되는 가지(branch)
 */
public class PickAlarm extends Receive {
	private static final long serialVersionUID = 1L;

	public PickAlarm(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	protected boolean receive() {
		return true;
	}

	@Override
	protected Activity read(Node node) {
		readTimeout(node);
		return appendChild(node);
	}
}
