/*
 * Stand-in for xutil4j, the maker's utility library that no registry serves:
 * only the members that nanoFlow calls.
 */
package xutil4j.common;

public class ConstUtils {
	public static final String NEWLINE = System.getProperty("line.separator");
}
