/*
 * Marks an element that can be handed a BpelVisitor.
 */
package kr.co.dormerex.nanoflow.core.visitor;

public interface Acceptor {
	void accept(BpelVisitor visitor);
}
