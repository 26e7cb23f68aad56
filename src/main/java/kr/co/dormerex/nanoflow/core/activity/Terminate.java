/*
 * Marks the process as failed with markProcessAsFailure, then reports its own end through onEnd;
 * it raises no exception.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

/**
 * 프로세스를 실패로 끝낸다 (Exit 는 성공으로 끝낸다)
 */
public class Terminate extends Activity {
	private static final long serialVersionUID = 1L;

	public Terminate(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	public void run() {
		super.setCurrentThread(Thread.currentThread());
		markProcessAsFailure(this);
		onEnd(this);
	}
}
