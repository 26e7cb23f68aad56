/*
 * Tests processes that invoke partners: Calculator bean methods, sub-processes and a script. A
 * forked sub-process must run on another thread while the caller finishes. A context-aware bean,
 * used by two concurrent instances, must answer each one from its own input. Failing invokes must
 * fault the process with a message that names the missing method or process, and a fault handler
 * must catch a thrown exception.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;

import org.junit.Test;

public class PartnerTest extends NanoFlowTestSupport {

	@Test
	public void invokesBeansASubProcessAndAScript() {
		BpelProcess process = run("partners");

		assertTrue(String.valueOf(process.getThrowable()), process.isProcessSucceess());
		// 2 + 3 gives the Integer 5.
		assertEquals(5, variable(process, "sum"));
		assertEquals(10L, variable(process, "total"));	// sum(int...) of 2, 3 and 5
		assertEquals(20, variable(process, "twice"));	// the sub-process twice
		assertEquals(40, process.getReplyMessage());	// the script doubles it
	}

	@Test
	public void aForkedSubProcessRunsOnThePoolWhileTheCallerGoesOn() throws Exception {
		BpelProcess process = run("fork", "forked");

		assertTrue(process.isProcessSucceess());
		// The synchronous run has already returned before the forked sub-process put its record,
		// so the queue is empty here; poll then waits up to 5 s.
		assertNull(calc().records.peek());
		Object[] record = calc().records.poll(5, TimeUnit.SECONDS);
		assertEquals("forked", record[0]);
		// record[1] is the thread that made the record, which is not the test thread.
		assertNotSame(Thread.currentThread(), record[1]);
	}

	@Test
	public void aContextAwareBeanSeesTheContextOfEachInvokingInstance() throws Exception {
		BpelProcess first = newProcess("context").execute("first");	// both on the pool, in the bean at once
		BpelProcess second = newProcess("context").execute("second");
		// The loop polls at most 3000 times, every 10 ms (30 s), until both instances have a
		// reply.
		for (int i = 0; i < 3000 && (first.getReplyMessage() == null || second.getReplyMessage() == null); i++) {
			Thread.sleep(10);
		}

		// The reply must repeat this instance's own input twice; the throwable text is the failure
		// message if not.
		assertEquals(String.valueOf(first.getThrowable()), "first first", first.getReplyMessage());
		assertEquals(String.valueOf(second.getThrowable()), "second second", second.getReplyMessage());
	}

	@Test
	public void failingInvokesFaultTheProcess() {
		// The input selects which invoke fails. Only the start of each message is checked.
		BpelProcess method = run("badinvoke", "method");
		assertTrue(method.getThrowable().getMessage(),
				method.getThrowable().getMessage().startsWith("There is no method kr.co.dormerex.nanoflow.Calculator.nosuch(java.lang.String )"));
		BpelProcess process = run("badinvoke", "process");
		assertTrue(process.getThrowable().getMessage(),
				process.getThrowable().getMessage().startsWith("The process {urn:test/sub/}nosuch cannot be invoked"));

		BpelProcess caught = run("badinvoke", "fail");	// caught, without continueAfterHandlingFault
		assertEquals("yes", variable(caught, "caught"));
		// The IllegalArgumentException arrives as the cause of the process fault.
		assertEquals(IllegalArgumentException.class, caught.getThrowable().getCause().getClass());
		assertFalse(caught.isProcessSucceess());
		// The process stops after the handler runs, so "after" is never set.
		assertNull(variable(caught, "after"));
	}
}
