/*
 * Stand-in for xutil4j, the maker's utility library that no registry serves:
 * only the members that nanoFlow calls.
 */
package xutil4j.common;

public class ParseUtil {

	/**
	 * @return the text after the first occurrence of the marker; the text itself when the marker is not in it
	 */
	public static String midAfter(String text, String marker) {
		int index = text.indexOf(marker);
		return index < 0 ? text : text.substring(index + marker.length());
	}
}
