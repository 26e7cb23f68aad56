/*
 * Adds to the process manager an abstract lookup that returns a thread pool chosen by its name.
 */
package kr.co.dormerex.nanoflow.core;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class UserThreadBpelProcessManager extends BpelProcessManager {

	private static final long serialVersionUID = 19473872883782L;
	
	abstract public ThreadPoolExecutor getThreadPool(String threadPoolName);
}
