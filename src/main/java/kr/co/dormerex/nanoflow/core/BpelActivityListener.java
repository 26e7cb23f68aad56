/*
 * Callback contract with one hook per activity lifecycle event: start, end, timeout, interrupt,
 * and exception with its cause.
 */
package kr.co.dormerex.nanoflow.core;

import kr.co.dormerex.nanoflow.core.activity.Activity;

public interface BpelActivityListener {
	public void onStart(Activity activity);
	public void onEnd(Activity activity);
	public void onTimeout(Activity activity);
	public void onInterrupt(Activity activity);
	public void onException(Activity activity, Exception e);
}
