/*
 * Stand-in for xutil4j, the maker's utility library that no registry serves:
 * only the members that nanoFlow calls.
 */
package xutil4j.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

	/**
	 * @return the stack trace of the throwable as text
	 */
	public static String getErrorStack(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
