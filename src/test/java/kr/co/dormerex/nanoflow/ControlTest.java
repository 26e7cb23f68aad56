/*
 * Runs small test processes and checks the control activities: which switch branch is taken,
 * terminate against exit, loops and flow branches, a fault in one flow branch, and a flow stopped
 * by the flow timeout. Each test reads only the finished process's reply, success flag, throwable
 * or named variables.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;

import org.junit.Test;

public class ControlTest extends NanoFlowTestSupport {

	@Test
	public void switchTakesTheFirstCaseThatHoldsElseTheOtherwise() {
		// The three inputs are below, at and above zero, so each branch of the switch is taken
		// once.
		assertEquals("negative", run("switch", -4).getReplyMessage());
		assertEquals("zero", run("switch", 0).getReplyMessage());
		assertEquals("positive", run("switch", 7).getReplyMessage());
	}

	@Test
	public void terminateFailsTheProcessAndSkipsTheRest() {
		BpelProcess process = run("terminate");

		assertFalse(process.isProcessSucceess());
		// step staying at 1 shows that the activities after terminate did not run, while the
		// process still counts as failed.
		assertEquals(1, variable(process, "step"));
	}

	@Test
	public void exitEndsTheProcessAsASuccessAndSkipsTheRest() {
		BpelProcess process = run("exit");

		// Unlike terminate, exit leaves the process successful; the throwable is the assert
		// message, so a failure shows its cause.
		assertTrue(String.valueOf(process.getThrowable()), process.isProcessSucceess());
		assertEquals(1, process.getReplyMessage());
		assertEquals(1, variable(process, "step"));
	}

	@Test
	public void whileOverCollectionsAndFlowBranches() {
		// A LinkedHashMap keeps insertion order, so the expected out list is fixed: p and q from
		// the list, then x from the map.
		Map<String, Integer> prices = new LinkedHashMap<String, Integer>();
		prices.put("x", 1);
		BpelProcess process = run("control", Arrays.asList("p", "q"), prices);

		assertTrue(String.valueOf(process.getThrowable()), process.isProcessSucceess());
		assertEquals(Arrays.asList("p", "q", "x"), variable(process, "out"));
		assertEquals(1, variable(process, "idx"));
		assertEquals("A", variable(process, "a"));
		assertEquals("B", variable(process, "b"));
	}

	@Test
	public void aFaultInAFlowBranchLetsTheOtherBranchesGoOnWithContinueOtherThreadsOnEx() {
		BpelProcess process = run("flowfault");

		assertFalse(process.isProcessSucceess());
		assertEquals("A", variable(process, "a"));
		assertNull(variable(process, "b"));
	}

	@Test
	public void aFlowThatOutlastsTheFlowTimeoutFails() throws Exception {
		// The 300 ms limit makes the flow time out; the finally puts back 3600000 ms (one hour) so
		// later runs on this manager aren't cut short.
		manager.setFlowTimeout(300);
		try {
			BpelProcess process = run("flowslow");

			assertEquals("flow sub activity timeout", process.getThrowable().getMessage());
			assertFalse(process.isProcessSucceess());
			Thread.sleep(300);	// the branch ends after the flow, and leaves the caller's thread alone
			// Thread.interrupted reads and clears the flag, so false shows the late branch left
			// the test thread alone.
			assertFalse(Thread.interrupted());
		} finally {
			manager.setFlowTimeout(3600000);
		}
	}
}
