/*
 * Carries one fault through the engine: the handler chosen for it, its fault name and the
 * Throwable that caused it, all set and read through plain accessors.
 */
package kr.co.dormerex.nanoflow.core.data;

import kr.co.dormerex.nanoflow.core.activity.FaultHandler;

//internal fault
public class FaultData {
	/**
	 * Stays null until a handler is assigned with the setter.
	 */
	private FaultHandler faultHandler;
	private String faultName;
	private Throwable throwable;

	public FaultHandler getFaultHandler() {
		return faultHandler;
	}

	public void setFaultHandler(FaultHandler faultHandler) {
		this.faultHandler = faultHandler;
	}

	public String getFaultName() {
		return faultName;
	}

	public void setFaultName(String faultName) {
		this.faultName = faultName;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
