/*
 * Checks how processes run: a synchronous run's reply and activity history, serialization of its
 * execution context, an asynchronous run on a pool thread, the single-thread mode chosen by a
 * system property, and a run handed to a named pool of a UserThreadBpelProcessManager.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelExecutionContext;
import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.UserThreadBpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.Activity;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.core.support.SpringBpelProcessContext;
import kr.co.dormerex.nanoflow.repository.support.FileSystemBpelRepository;

import org.junit.Test;

public class ExecutionTest extends NanoFlowTestSupport {

	@Test
	public void aSynchronousRunGivesItsReplySuccessAndHistory() {
		BpelProcess process = run("switch", 7);

		assertEquals("positive", process.getReplyMessage());
		assertTrue(process.isProcessSucceess());
		assertNull(process.getThrowable());
		List<String> history = new ArrayList<String>();
		for (Activity activity : process.getActivitiesHistory()) {
			history.add(activity.getActivityName());
		}
		// Inner activities come before the ones holding them: otherwise before switch, and
		// sequence before process.
		assertEquals("[receive, assign, otherwise, switch, reply, sequence, process]", history.toString());
	}

	@Test
	public void theContextOfARunSerializesAndServesAfterwards() throws Exception {
		BpelProcess process = run("switch", 7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A round trip through Java serialization; the copy must still name its process and have
		// no running activities.
		new ObjectOutputStream(bytes).writeObject(process.getBpelExecutionContext());
		BpelExecutionContext copy = (BpelExecutionContext) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("switch", copy.getBpelProcess().getName());
		assertFalse(copy.isTerminate());
		assertTrue(copy.getRunningActivities().isEmpty());
		// The variable bpelExecutionContext points back to the copy itself, so the self-reference
		// survives deserialization.
		assertSame(copy, copy.getVariableData().getValue("bpelExecutionContext"));
	}

	@Test
	public void anAsynchronousRunGoesOnThePool() throws Exception {
		processContext.newBpelProcess(new QName("urn:test/sub/", "record")).execute("async");

		// Right after execute no record is there yet; the poll then waits up to 5 s. A thread
		// other than the test's, as kept by Calculator.record, shows the call ran off the caller's
		// thread.
		assertNull(calc().records.peek());
		Object[] record = calc().records.poll(5, TimeUnit.SECONDS);
		assertEquals("async", record[0]);
		assertNotSame(Thread.currentThread(), record[1]);
	}

	@Test
	public void singleThreadMode() throws Exception {
		// The property is read by afterPropertiesSet; the finally clears it and shuts the manager
		// down with 0, so other tests get the default mode.
		System.setProperty("MultiThread", "false");
		BpelProcessManager single = new BpelProcessManager();
		try {
			single.afterPropertiesSet();
			assertEquals("SINGLE THREAD MODE", single.summaryInfo());
			assertEquals(1, single.getMaximumPoolSize());
		} finally {
			System.clearProperty("MultiThread");
			single.shutdown(0);
		}
	}

	@Test
	public void aNamedPoolOfAUserThreadBpelProcessManager() throws Exception {
		// A one-thread pool; the subclass hands it out only for the name orders and gives null for
		// any other name.
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		UserThreadBpelProcessManager userThreads = new UserThreadBpelProcessManager() {
			private static final long serialVersionUID = 1L;

			public ThreadPoolExecutor getThreadPool(String threadPoolName) {
				return "orders".equals(threadPoolName) ? pool : null;
			}
		};
		userThreads.afterPropertiesSet();
		FileSystemBpelRepository repository = new FileSystemBpelRepository();
		repository.setBpelFolders(new String[] { "src/test/resources/bpel" });
		repository.setBpelProcessManager(userThreads);
		repository.read();
		SpringBpelProcessContext userContext = new SpringBpelProcessContext();
		userContext.setBpelRepository(repository);
		// The expression evaluator of the shared context is reused, so only the repository and
		// manager differ.
		userContext.setBpelExpression(processContext.getBpelExpression());
		try {
			BpelProcess process = userContext.newBpelProcess(new QName(NS, "switch")).execute(-1, "orders");
			// Shutdown plus awaitTermination waits up to 5 s for the queued run, so the
			// completed-task count of 1 proves the process ran on this pool.
			pool.shutdown();
			pool.awaitTermination(5, TimeUnit.SECONDS);

			assertEquals("negative", process.getReplyMessage());
			assertEquals(1, pool.getCompletedTaskCount());
		} finally {
			userThreads.shutdown(0);
		}
	}
}
