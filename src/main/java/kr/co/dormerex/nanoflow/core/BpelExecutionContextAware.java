/*
 * Injection hook through which an object receives the execution context it runs under.
 */
package kr.co.dormerex.nanoflow.core;

public interface BpelExecutionContextAware {
	void setBpelExecutionContext(BpelExecutionContext bpelExecutionContext);
}
