/*
 * Management view of a repository: the BpelManagement statistics plus a reload operation.
 */
package kr.co.dormerex.nanoflow.repository;

import kr.co.dormerex.nanoflow.management.BpelManagement;

public interface AbstractBpelRepositoryMBean extends BpelManagement {
	public void reload();
}
