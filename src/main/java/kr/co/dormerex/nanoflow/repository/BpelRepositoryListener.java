/*
 * Callbacks for a process, named by an identifier string, being added to, removed from or reloaded
 * in a repository.
 */
package kr.co.dormerex.nanoflow.repository;

public interface BpelRepositoryListener {

	public void onAdded(String bpelProcessIdentifier, BpelRepository bpelRepository);

	public void onRemoved(String bpelProcessIdentifier, BpelRepository bpelRepository);
	
	public void onReloaded(String bpelProcessIdentifier, BpelRepository bpelRepository);

}
