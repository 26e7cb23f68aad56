/*
 * Tests message correlation on the manager that all tests of the class share. A "receive" process
 * waits under a correlation id until manager.awake sends it a message. An awake that comes first
 * is held as a reservation, and a receive that nothing wakes times out. Each test uses its own id,
 * from c1 to c6, so that entries left on the shared manager do not mix.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.exception.ReceiveTimeoutException;

import org.junit.Test;

public class MessageTest extends NanoFlowTestSupport {

	@Test
	public void aReceiveWaitsForTheAwakeOfItsCorrelation() throws Exception {
		// The awake below is sent only once c1 shows among the waiting correlations, so the
		// message reaches the waiting receive and does not become a reservation.
		BpelProcess process = newProcess("receive").execute(new Object[] { "c1" });
		waitForCorrelation("c1");
		manager.awake("hello", "c1");
		waitForEnd(manager);

		assertEquals("hello", process.getReplyMessage());
		// The correlation entry is gone once its message has been delivered.
		assertTrue(manager.getCorrelations().isEmpty());
	}

	@Test
	public void anEarlyAwakeIsReservedForTheReceive() {
		// No receive waits for c2 yet, so the message is held as a reservation that the later
		// receive takes.
		manager.awake("early", "c2");
		BpelProcess process = run("receive", "c2");

		assertEquals("early", process.getReplyMessage());
		assertTrue(manager.getReservedCorrelations().isEmpty());
	}

	@Test
	public void aReceiveThatNoAwakeReachesTimesOut() {
		// The counters belong to the shared manager, so the test checks how much they grow, not
		// their absolute values.
		long timeouts = manager.getTimeoutBpelProcessSize();
		long exceptions = manager.getExceptionBpelProcessSize();
		// A 100 ms limit lets the synchronous run end quickly; the finally block puts 5000 back
		// for later tests.
		manager.setReceiveTimeout(100);
		try {
			BpelProcess process = run("receive", "c3");

			assertFalse(process.isProcessSucceess());
			assertEquals(ReceiveTimeoutException.class, process.getThrowable().getClass());
			assertEquals(timeouts + 1, manager.getTimeoutBpelProcessSize());
			// A timeout is counted apart from other exceptions.
			assertEquals(exceptions, manager.getExceptionBpelProcessSize());
			assertFalse(manager.getCorrelations().containsKey("c3"));
		} finally {
			manager.setReceiveTimeout(5000);
		}
	}

	@Test
	public void expiredReservationsAreEvicted() throws Exception {
		// A separate manager keeps these short eviction settings away from the shared one;
		// afterPropertiesSet is called by hand because no Spring context builds this manager.
		BpelProcessManager evicting = new BpelProcessManager();
		evicting.setCorrelationEvictionInterval(50);
		evicting.setCorrelationKeepAlive(100);
		evicting.afterPropertiesSet();
		try {
			evicting.awake("late", "c4");
			assertTrue(evicting.getReservedCorrelations().containsKey("c4"));
			// The loop polls at most 100 times, every 20 ms, which is 2 s.
			for (int i = 0; i < 100 && !evicting.getReservedCorrelations().isEmpty(); i++) {
				Thread.sleep(20);
			}
			assertTrue(evicting.getReservedCorrelations().isEmpty());
		} finally {
			evicting.shutdown(0);
		}
	}

	@Test
	public void pickRunsTheOnMessageThatFitsTheRequest() {
		// The type of the input picks the branch: the integer 5 gives "number" and the string
		// "five" gives "text".
		assertEquals("number", variable(run("pick", 5), "got"));
		assertEquals("text", variable(run("pick", "five"), "got"));
	}

	@Test
	public void pickRunsTheOnMessageThatIsWokenElseTheOnAlarm() throws Exception {
		BpelProcess woken = newProcess("pickawake").execute(new Object[] { "c5" });
		waitForCorrelation("c5");
		manager.awake("hi", "c5");
		waitForEnd(manager);

		assertEquals("hi", variable(woken, "got"));
		// Nothing awakes c6, so the synchronous run ends in the onAlarm branch.
		assertEquals("alarm", variable(run("pickawake", "c6"), "got"));
		assertTrue(manager.getCorrelations().isEmpty());
	}
}
