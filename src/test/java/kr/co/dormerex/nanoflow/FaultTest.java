/*
 * Checks fault handling in the faults process, catch-all matching, the text of a fault about a bad
 * type, and Korean messages.
 */
package kr.co.dormerex.nanoflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import kr.co.dormerex.nanoflow.core.activity.BpelProcess;
import kr.co.dormerex.nanoflow.exception.ErrorKey;
import kr.co.dormerex.nanoflow.exception.ErrorMessages;

import org.junit.Test;

public class FaultTest extends NanoFlowTestSupport {

	@Test
	public void localFaultHandlersThenTheProcessCatch() {
		// LocalFaultHandler puts itself into FaultData while its parent runs, and its Restorer
		// gives back the outer handler when the parent ends; so the invoke's fault and the later
		// throw meet different handlers.
		BpelProcess process = run("faults", "custom");

		assertEquals("handled", variable(process, "local"));	// the invoke's fault, inside the sequence
		assertEquals("custom", variable(process, "caught"));	// the throw after it
		assertFalse(process.isProcessSucceess());
		// The thrown fault is an IllegalStateException with message boom, the same object kept in
		// the variable fault.
		assertEquals(IllegalStateException.class, process.getThrowable().getClass());
		assertEquals("boom", process.getThrowable().getMessage());	// built through the constructor
		assertEquals(process.getThrowable(), variable(process, "fault"));
	}

	@Test
	public void anUnmatchedFaultRunsTheCatchAll() {
		assertEquals("all", variable(run("faults", "other"), "caught"));
	}

	@Test
	public void aFaultsTextNamesTheValuesAndTheElementPath() {
		String text = run("badtype").getThrowable().toString();

		assertTrue(text, text.contains("Cannot read the attribute messageType of [variable: null]: java.lang.ClassNotFoundException: no.such.Type"));
		// getXPathExprFromNode walks up through element parents, putting "/" and each name in
		// front: variable, variables, process gives /process/variables/variable.
		assertTrue(text, text.contains("[/process/variables/variable]"));
	}

	@Test
	public void messagesAreKoreanUnderAKoreanDefaultLocale() throws Exception {
		Locale locale = Locale.getDefault();
		URL classes = ErrorMessages.class.getProtectionDomain().getCodeSource().getLocation();
		// A new loader with the platform loader as parent defines ErrorMessages again, so it
		// initializes fresh under the Korean default set below.
		URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
		try {
			Locale.setDefault(Locale.KOREA);
			Class<?> messages = loader.loadClass(ErrorMessages.class.getName());
			// The class is reached by reflection because it is not the same Class as
			// ErrorMessages; r and c1 fill the slots for the activity name and correlation id, as
			// Receive.timeout passes them.
			assertEquals("receive r 이(가) 제한 시간 안에 correlation id c1 의 메시지를 받지 못했습니다.",
					messages.getMethod("format", String.class, Object[].class).invoke(null, ErrorKey.RECEIVE_TIMEOUT, new Object[] { "r", "c1" }));
		} finally {
			Locale.setDefault(locale);
			loader.close();
		}
	}
}
