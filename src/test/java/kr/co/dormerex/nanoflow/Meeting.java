package kr.co.dormerex.nanoflow;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * made by newInstance('kr.co.dormerex.nanoflow.Meeting') in the test process "procid":
 * waits up to 1 s until a second one is made, then goes on either way
 */
public class Meeting {
	/**
	 * The barrier is static, so instances made by two processes meet. After a timeout it stays
	 * broken, and later awaits fail at once.
	 */
	private static final CyclicBarrier TWO = new CyclicBarrier(2);

	public Meeting() {
		try {
			TWO.await(1, TimeUnit.SECONDS);
		} catch (Exception e) {
			// alone: the other process waits for this one's expression to end
		}
	}
}
