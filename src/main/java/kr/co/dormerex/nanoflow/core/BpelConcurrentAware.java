/*
 * Exposes a single boolean query, isConcurrentBpelExecutionContextAware, for implementers to
 * answer.
 */
package kr.co.dormerex.nanoflow.core;

public interface BpelConcurrentAware {
	boolean isConcurrentBpelExecutionContextAware();
}
