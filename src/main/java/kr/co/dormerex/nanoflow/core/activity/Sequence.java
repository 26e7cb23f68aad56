/*
 * Sequence adds only a constructor; all its behaviour is inherited from Activity.
 */
package kr.co.dormerex.nanoflow.core.activity;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;

public class Sequence extends Activity {
	private static final long serialVersionUID = 1L;

	public Sequence(BpelExecutionContext bpelExecutionContext) {
		super(bpelExecutionContext);
	}

}
