/*
 * Before each test a fresh BpelProcessManager is wired to the platform MBeanServer, with a
 * repository named tests over src/test/resources/bpel and a process context using a
 * NanoFlowFunction. After each test it removes the processes and shuts the manager down. The tests
 * run the receive process, which waits on the correlation id given as input. They check its MBean
 * attributes, operations, statistics and notifications.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.core.support.SpringBpelProcessContext;
import kr.co.dormerex.nanoflow.exception.ReceiveTimeoutException;
import kr.co.dormerex.nanoflow.expression.NanoFlowFunction;
import kr.co.dormerex.nanoflow.management.NotificationProtocol;
import kr.co.dormerex.nanoflow.repository.support.FileSystemBpelRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * a manager wired with the platform MBeanServer
 */
public class ManagementTest {
	private static final String MANAGER = "nanoFlow:type=BpelProcessManager";
	/**
	 * Process beans add the repository and process name keys to the manager's name; a running
	 * instance adds Id on top.
	 */
	private static final String PROCESS = MANAGER + ",BpelRepository=tests,name=receive";

	private MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private BpelProcessManager manager = new BpelProcessManager();
	private FileSystemBpelRepository repository = new FileSystemBpelRepository();
	private SpringBpelProcessContext processContext = new SpringBpelProcessContext();

	@Before
	public void wire() throws Exception {
		manager.setMBeanServer(server);
		manager.afterPropertiesSet();
		repository.setRepositoryName("tests");
		repository.setBpelFolders(new String[] { "src/test/resources/bpel" });
		repository.setBpelProcessManager(manager);
		repository.read();
		NanoFlowFunction function = new NanoFlowFunction();
		function.afterPropertiesSet();
		processContext.setBpelRepository(repository);
		processContext.setBpelExpression(function);
	}

	@After
	public void shutdown() {
		repository.removeAll();
		manager.shutdown(0);
	}

	private BpelProcess newReceive() {
		return processContext.newBpelProcess(new QName("urn:test", "receive"));
	}

	/**
	 * Receive.register puts the process into the manager's correlations when no message is
	 * reserved, so this loop, up to 500 × 10 ms = 5 s, waits until the process is blocked on
	 * corId.
	 */
	private void waitForCorrelation(String corId) throws InterruptedException {
		for (int i = 0; i < 500 && !manager.getCorrelations().containsKey(corId); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void runningInstancesAndCountsOverJmx() throws Exception {
		BpelProcess waiting = newReceive().execute(new Object[] { "j1" });
		waitForCorrelation("j1");
		ObjectName instance = new ObjectName(PROCESS + ",Id=" + waiting.getId());
		assertEquals("waitValue", server.getAttribute(instance, "RunningActivity"));
		assertTrue(server.getAttribute(new ObjectName(MANAGER), "CorrelationIds").toString().contains("j1"));
		// The operation's signature is given as one String, matching the single id argument.
		server.invoke(new ObjectName(MANAGER), "removeCorrelationId", new Object[] { "j1" }, new String[] { String.class.getName() });
		assertFalse(manager.getCorrelations().containsKey("j1"));

		// kill must drop the instance from the running processes and unregister its MBean.
		server.invoke(instance, "kill", null, null);
		assertFalse(manager.getRunningBpelProcesses().containsKey(waiting.getId()));
		assertFalse(server.isRegistered(instance));

		// Statistics of the manager, repository and process beans are reset, so the counts checked
		// below come from the next run alone.
		for (String name : new String[] { MANAGER, MANAGER + ",BpelRepository=tests", PROCESS }) {
			server.invoke(new ObjectName(name), "resetStatistics", null, null);
		}
		// The awake comes before any receive waits; register later takes the reserved message and
		// calls awake with v at once, so the run replies v without waiting.
		manager.awake("v", "j2");
		BpelProcess ended = newReceive().execute(new Object[] { "j2" }, false);
		assertEquals("v", ended.getReplyMessage());
		assertFalse(server.isRegistered(new ObjectName(PROCESS + ",Id=" + ended.getId())));
		for (String name : new String[] { MANAGER, MANAGER + ",BpelRepository=tests", PROCESS }) {
			// Each of the three levels counts this one run as executed and none as failed.
			assertEquals(name, 1L, server.getAttribute(new ObjectName(name), "ExecutedBpelProcessSize"));
			assertEquals(name, 0L, server.getAttribute(new ObjectName(name), "ExceptionBpelProcessSize"));
		}
	}

	@Test
	public void notificationsAndAShutdownThatWaitsForRunningProcesses() throws Exception {
		final NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
		manager.setNotificationProtocol(new NotificationProtocol() {
			public NotificationBroadcaster getNotificationBroadcaster() {
				return broadcaster;
			}

			public void open() {
			}

			public void close() {
			}

			public void sendNotification(Notification notification) {
				broadcaster.sendNotification(notification);
			}
		});
		final List<String> types = new CopyOnWriteArrayList<String>();
		// The listener is added on the manager's object name and collects the type of each
		// notification it gets.
		server.addNotificationListener(new ObjectName(MANAGER), new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				types.add(notification.getType());
			}
		}, null, null);
		// Receive.getTimeout falls back to this value while its own timeout is the default -1, so
		// the receive gives up after 1.5 s, inside the 5 s shutdown wait.
		manager.setReceiveTimeout(1500);

		BpelProcess process = newReceive().execute(new Object[] { "n1" });
		waitForCorrelation("n1");
		manager.shutdown(5000);

		assertEquals(0, manager.getRunningBpelProcessSize());
		// Receive.timeout signals onTimeout and then faults with a ReceiveTimeoutException, which
		// the timeout count of 1 also reflects.
		assertEquals(ReceiveTimeoutException.class, process.getThrowable().getClass());
		assertEquals(1, manager.getTimeoutBpelProcessSize());
		assertTrue(types.toString(), types.contains("onEnd"));
	}
}
