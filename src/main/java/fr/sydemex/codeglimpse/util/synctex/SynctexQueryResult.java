/*
 * Base holder for one query result node; log and display forward to the node and do nothing when
 * it is null.
 */
package fr.sydemex.codeglimpse.util.synctex;

import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

public abstract class SynctexQueryResult {
	protected SynctexNode node;
	
	public SynctexQueryResult(SynctexNode node) {
		this.node = node;
	}
	
	public void log() {
		if(node != null) {
			node.log();
		}
		
	}
	
	public void display() {
		if(node != null) {
			node.display();
		}
		
	}
	
	public SynctexNode getNode() {
		return node;
	}
}
