package kr.co.dormerex.nanoflow;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelExecutionContextAwareImpl;

/**
 * the context-aware bean that the test process "context" invokes (partnerLinkType="bean:reader")
 */
public class ContextReader extends BpelExecutionContextAwareImpl {
	private final CyclicBarrier bothCalling = new CyclicBarrier(2);

	/**
	 * waits until two calls are in, then reads the variable "value" of the invoking process in both ways
	 */
	public String read() throws Exception {
		// A barrier of 2 keeps both calls in the bean at the same moment, so each must still see
		// its own instance's context. It throws TimeoutException after 30 s.
		bothCalling.await(30, TimeUnit.SECONDS);
		return new StringBuilder().append(getBpelExecutionContext().getVariableData().getValue("value")).append(" ")
				.append(BpelExecutionContext.currentBpelExecutionContext().getVariableData().getValue("value")).toString();
	}
}
