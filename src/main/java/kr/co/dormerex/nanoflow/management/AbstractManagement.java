/*
 * Keeps four process counters behind the BpelManagement getters: running, executed, exception and
 * timeout. Each increment and decrement is synchronized on the instance. A decrement of the
 * running count also counts one executed process, so callers pair incrementRunningBpelProcessSize
 * with decrementRunningBpelProcessSize.
 */
package kr.co.dormerex.nanoflow.management;

public abstract class AbstractManagement implements BpelManagement {

	private transient long executedBpelProcessSize;

	private transient long exceptionBpelProcessSize;

	private transient long timeoutBpelProcessSize;

	private transient int runningBpelProcessSize;

	@Override
	public long getExceptionBpelProcessSize() {
		return exceptionBpelProcessSize;
	}

	@Override
	public long getExecutedBpelProcessSize() {
		return executedBpelProcessSize;
	}

	@Override
	public int getRunningBpelProcessSize() {
		return runningBpelProcessSize;
	}

	@Override
	public long getTimeoutBpelProcessSize() {
		return timeoutBpelProcessSize;
	}

	@Override
	public void resetStatistics() {
		exceptionBpelProcessSize = 0;
		executedBpelProcessSize = 0;
		timeoutBpelProcessSize = 0;
		runningBpelProcessSize = 0;
	}

	@Override
	public void unregister() throws Exception {
		// Always throws unless a subclass overrides it.
		throw new Exception("Not Supported");
	}

	public synchronized void incrementExceptionBpelProcessSize() {
		exceptionBpelProcessSize++;
	}

	private synchronized void incrementExecutedBpelProcessSize() {
		executedBpelProcessSize++;
	}

	public synchronized void incrementRunningBpelProcessSize() {
		runningBpelProcessSize++;
	}

	/**
	 * Clamps at zero, so an unmatched call (running 0 → -1) leaves 0 instead of a negative count.
	 * The executed count still rises by one on every call.
	 */
	public synchronized void decrementRunningBpelProcessSize() {
		runningBpelProcessSize--;
		if (runningBpelProcessSize < 0) {
			runningBpelProcessSize = 0;
		}
		incrementExecutedBpelProcessSize();
	}

	public synchronized void incrementTimeoutBpelProcessSize() {
		timeoutBpelProcessSize++;
	}
}
