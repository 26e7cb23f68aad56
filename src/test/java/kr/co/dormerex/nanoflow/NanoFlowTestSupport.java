/*
 * Starts one Spring context per test class from nanoflow-test.xml, with the system property
 * bpel.folder set to the test .bpel folder. The context, the process context and the manager sit
 * in static fields that every test of the subclass shares. Helpers make processes by local name in
 * the urn:test namespace, run them synchronously and read their variables. Two polling helpers let
 * tests of asynchronous processes wait for a correlation or for all processes to end.
 */
package kr.co.dormerex.nanoflow;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessContext;
import kr.co.dormerex.nanoflow.core.BpelProcessManager;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * wires nanoFlow as the example does, on the .bpel files of src/test/resources/bpel
 */
public abstract class NanoFlowTestSupport {
	protected static final String NS = "urn:test";
	protected static ClassPathXmlApplicationContext context;
	protected static BpelProcessContext processContext;
	protected static BpelProcessManager manager;

	@BeforeClass
	public static void startNanoFlow() {
		// The property is set before the context is built.
		System.setProperty("bpel.folder", "src/test/resources/bpel");
		context = new ClassPathXmlApplicationContext("nanoflow-test.xml");
		processContext = (BpelProcessContext) context.getBean("bpelProcessContext");
		manager = processContext.getBpelProcessManager();
	}

	@AfterClass
	public static void stopNanoFlow() {
		context.close();
	}

	protected static BpelProcess newProcess(String name) {
		// The name is resolved in NS, so "receive" becomes {urn:test}receive.
		return processContext.newBpelProcess(new QName(NS, name));
	}

	/**
	 * runs the process synchronously
	 */
	protected static BpelProcess run(String name, Object... inputs) {
		return newProcess(name).execute(inputs, false);
	}

	protected static Object variable(BpelProcess process, String name) {
		return process.getBpelExecutionContext().getVariableData().getValue(name);
	}

	protected static Calculator calc() {
		// The Calculator bean that the test processes invoke.
		return (Calculator) context.getBean("calc");
	}

	/**
	 * waits up to 5 s until an activity waits for the correlation id
	 */
	protected static void waitForCorrelation(Object corId) throws InterruptedException {
		// The loop polls at most 500 times, every 10 ms. It returns quietly on timeout, so a
		// failure shows up in the caller's assertions.
		for (int i = 0; i < 500 && !manager.getCorrelations().containsKey(corId); i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * waits up to 5 s until no process runs
	 */
	protected static void waitForEnd(BpelProcessManager bpelProcessManager) throws InterruptedException {
		// This takes a manager argument, so it also works on managers other than the shared one.
		for (int i = 0; i < 500 && bpelProcessManager.getRunningBpelProcessSize() > 0; i++) {
			Thread.sleep(10);
		}
	}
}
