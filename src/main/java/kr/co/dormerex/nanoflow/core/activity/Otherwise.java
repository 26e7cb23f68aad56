package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

/**
 * switch 의 어느 case 도 맞지 않을 때 실행된다: a case without condition
 */
public class Otherwise extends Case {
	private static final long serialVersionUID = 1L;

	public Otherwise(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

	@Override
	protected boolean getConditionQuery() {
		return true;
	}
}
