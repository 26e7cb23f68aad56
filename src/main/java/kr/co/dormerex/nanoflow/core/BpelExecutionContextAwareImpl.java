/*
 * Stores the injected context per thread, so one shared instance can serve concurrent runs;
 * getBpelExecutionContext returns null on unset threads.
 */
package kr.co.dormerex.nanoflow.core;

public class BpelExecutionContextAwareImpl implements BpelExecutionContextAware {
	private ThreadLocal<BpelExecutionContext> bpelExecutionContext = new ThreadLocal<BpelExecutionContext>();

	@Override
	public void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext) {
		this.bpelExecutionContext.set(bpelExecutionContext);
	}

	protected BpelExecutionContext getBpelExecutionContext() {
		return bpelExecutionContext.get();
	}

}
