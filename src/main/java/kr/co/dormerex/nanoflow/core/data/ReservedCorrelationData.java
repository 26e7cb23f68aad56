/*
 * Keeps the arguments given for a reserved correlation together with the moment the record was
 * created.
 */
package kr.co.dormerex.nanoflow.core.data;

import java.util.Calendar;
import java.util.Date;

public class ReservedCorrelationData {
	private Object[] awakeArgs;
	/**
	 * Captured when the object is built, not when the arguments are used.
	 */
	private Date creationTime = Calendar.getInstance().getTime();

	public ReservedCorrelationData(Object[] awakeArgs) {
		this.awakeArgs = awakeArgs;
	}

	public Object[] getAwakeArgs() {
		return awakeArgs;
	}

	public Date getCreationTime() {
		return creationTime;
	}
}
