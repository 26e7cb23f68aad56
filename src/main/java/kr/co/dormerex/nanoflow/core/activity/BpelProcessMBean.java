/*
 * JMX view of a running process that exposes its start time, its running activity and its QName,
 * and a way to kill it.
 */
package kr.co.dormerex.nanoflow.core.activity;

import java.util.Date;

import javax.xml.namespace.QName;

import kr.co.dormerex.nanoflow.management.BpelManagement;

public interface BpelProcessMBean extends BpelManagement {
	public Date getStartTime();
	
	public String getRunningActivity();

	public void kill() throws InterruptedException;
	
	/**
	 * QName == {targetNamespace}name
	 * 
	 * @return QName that is unique
	 */
	public QName getQName();
}
