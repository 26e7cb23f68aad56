/*
 * Command-line runner for one process. It checks that there are at least two arguments, passes the
 * folder through the system property bpel.folder, builds a Spring context from
 * nanoflow-example.xml, and takes the repository and process-context beans from it. The process is
 * found by its local name and executed with the remaining arguments as its inputs, then its reply,
 * success flag and any throwable are printed. The context is closed in a finally block, so it is
 * closed even when the lookup or the execution throws.
 */
package kr.co.dormerex.nanoflow.example;

import java.util.Arrays;
import java.util.Iterator;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.core.BpelProcessContext;
import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.repository.BpelRepository;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the .bpel files of a folder, runs the named process on the input values and prints its reply.
 * usage: NanoFlowExample <bpel folder> <process name> [input ...]
 */
public class NanoFlowExample {

	public static void main(String[] args) {
		// Exit code 2 marks a usage error, and it happens before any Spring context is created.
		if (args.length < 2) {
			System.err.println("usage: NanoFlowExample <bpel folder> <process name> [input ...]");
			System.exit(2);
		}
		// Must be set before the context is created, because anything that reads it while the XML
		// loads would not see a later value.
		System.setProperty("bpel.folder", args[0]);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("nanoflow-example.xml");
		try {
			BpelRepository repository = (BpelRepository) context.getBean("bpelRepository");
			BpelProcessContext processContext = (BpelProcessContext) context.getBean("bpelProcessContext");

			BpelProcess process = processContext.newBpelProcess(findQName(repository, args[1]));
			// Arguments after the process name become the inputs as an Object[]. For example,
			// {dir, order, 3, 100} gives {"3", "100"}, and exactly two arguments give an empty
			// array.
			process.execute(Arrays.copyOfRange(args, 2, args.length, Object[].class), false);

			System.out.println(new StringBuilder("reply: ").append(process.getReplyMessage()).toString());
			System.out.println(new StringBuilder("succeeded: ").append(process.isProcessSucceess()).toString());
			if (process.getThrowable() != null) {
				System.out.println(new StringBuilder("fault: ").append(process.getThrowable()).toString());
			}
		} finally {
			context.close();	// shuts the BpelProcessManager down
		}
	}

	/**
	 * Returns the first registered name whose local part equals name, ignoring the namespace. If
	 * two processes share a local part, the map's iteration order decides. With no match it falls
	 * back to a QName without a namespace, which is passed on unchanged.
	 */
	private static QName findQName(BpelRepository repository, String name) {
		Iterator<QName> iter = repository.getRegisteredBpelProcesses().keySet().iterator();
		while (iter.hasNext()) {
			QName qname = iter.next();
			if (qname.getLocalPart().equals(name)) {
				return qname;
			}
		}
		return new QName(name);
	}
}
