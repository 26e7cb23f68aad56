/*
 * Runs the data test processes and checks the variables they leave behind. The first test passes
 * in a DOM document, the second runs two processes at once, and the third expects a function's
 * type check to fault.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;

import org.junit.Test;
import org.w3c.dom.Document;

public class DataTest extends NanoFlowTestSupport {

	@Test
	public void variablesAssignsExpressionsAndFunctions() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<order><item>book</item></order>".getBytes("UTF-8")));
		BpelProcess process = run("data", doc);

		assertTrue(String.valueOf(process.getThrowable()), process.isProcessSucceess());
		assertEquals(3, variable(process, "i"));
		assertEquals(Arrays.asList(0, 1, 2), variable(process, "list"));
		assertEquals(Collections.singletonMap("k", "abc"), variable(process, "map"));
		assertArrayEquals(new int[] { 0, 3 }, (int[]) variable(process, "array"));
		assertEquals("pen", doc.getDocumentElement().getTextContent());
		assertEquals("pen", variable(process, "item"));
		assertEquals("pen", variable(process, "copy"));
		assertEquals(Boolean.FALSE, variable(process, "empty"));
		assertEquals(Boolean.TRUE, variable(process, "nul"));
		assertEquals(process.getProcId(), variable(process, "procId"));
	}

	@Test
	public void getProcIdKeepsOneIdAProcessAlsoWhenProcessesEvaluateAtOnce() throws Exception {
		BpelProcess fresh = newProcess("procid");
		assertEquals(fresh.getProcId(), fresh.getProcId());

		// execute returns before the reply is set, so the loop polls for up to 500 × 10 ms = 5 s
		// until both replies are in.
		BpelProcess first = newProcess("procid").execute(new Object[0]);
		BpelProcess second = newProcess("procid").execute(new Object[0]);
		for (int i = 0; i < 500 && (first.getReplyMessage() == null || second.getReplyMessage() == null); i++) {
			Thread.sleep(10);
		}
		// Each reply must hold its own process's id twice, so ids are not mixed between the two
		// concurrent runs.
		assertEquals(first.getProcId() + " " + first.getProcId(), first.getReplyMessage());
		assertEquals(second.getProcId() + " " + second.getProcId(), second.getReplyMessage());
	}

	@Test
	public void aFunctionOnAValueOfTheWrongTypeFaultsTheProcess() {
		BpelProcess process = run("arraysize");

		assertFalse(process.isProcessSucceess());
		// checkTypeOfValue builds this text from Array.class's simple name and the value: the
		// String abc given where any array is expected yields "not of the type Array: abc".
		assertTrue(process.getThrowable().getMessage(), process.getThrowable().getMessage().contains("not of the type Array: abc"));
	}
}
