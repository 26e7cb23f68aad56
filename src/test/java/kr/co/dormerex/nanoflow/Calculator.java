package kr.co.dormerex.nanoflow;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * the bean that the test processes invoke (partnerLinkType="bean:calc")
 */
public class Calculator {
	/**
	 * A blocking queue lets tests poll with a limit for calls made on another thread.
	 */
	public final BlockingQueue<Object[]> records = new LinkedBlockingQueue<Object[]>();

	public int add(int a, int b) {
		return a + b;
	}

	public int sum(int... values) {
		int sum = 0;
		for (int value : values) {
			sum += value;
		}
		return sum;
	}

	public long doubled(long n) {
		return n * 2;
	}

	public void fail() {
		throw new IllegalArgumentException("calc failed");
	}

	/**
	 * keeps the value and the thread that handed it over
	 */
	public void record(String value) {
		// The thread is kept so tests can check the call ran off the caller's thread.
		records.add(new Object[] { value, Thread.currentThread() });
	}
}
