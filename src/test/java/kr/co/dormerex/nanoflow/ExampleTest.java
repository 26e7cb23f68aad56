/*
 * Runs the example's main on folder example/bpel, process order and inputs 5 and 250. System.out
 * is captured through a UTF-8 PrintStream and restored in the finally, then the printed reply and
 * success line are checked.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kr.co.dormerex.nanoflow.example.NanoFlowExample;

import org.junit.Test;

public class ExampleTest {

	@Test
	public void theExampleRunsTheNamedProcessOnTheInputAndPrintsItsReply() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			NanoFlowExample.main(new String[] { "example/bpel", "order", "5", "250" });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("reply: large order, total 1250"));
		assertTrue(text, text.contains("succeeded: true"));
	}
}
