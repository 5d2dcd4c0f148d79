/*
 * Wraps a viewer-query node and forwards page, visible position and box size queries to it; a null
 * node gives page -1 and zero for every float.
 */
package fr.sydemex.codeglimpse.util.synctex;

import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

public class SynctexViewerQueryResult extends SynctexQueryResult {

	public SynctexViewerQueryResult(SynctexNode node) {
		super(node);
	}

	
	public int getPage() {
		if(node != null) {
			return node.getPage();
		} else {
			return -1;
		}
	}
	
	public float visibleH() {
		if(node != null) {
			return node.visibleH();
		} else {
			// A zero here can't tell a null node from a real zero.
			return 0;
		}
	}

	public float visibleV() {
		if(node != null) {
			return node.visibleV();
		} else {
			return 0;
		}
	}

	public float visibleWidth() {
		if(node != null) {
			return node.visibleWidth();
		} else {
			return 0;
		}
	}

	/**
	 * The box variants call the node's nodeBoxVisible methods rather than its own visible ones.
	 */
	public float boxVisibleH() {
		if(node != null) {
			return node.nodeBoxVisibleH();
		} else {
			return 0;
		}
	}

	public float boxVisibleV() {
		if(node != null) {
			return node.nodeBoxVisibleV();
		} else {
			return 0;
		}
	}

	public float boxVisibleWidth() {
		if(node != null) {
			return node.nodeBoxVisibleWidth();
		} else {
			return 0;
		}
	}

	public float boxVisibleHeight() {
		if(node != null) {
			return node.nodeBoxVisibleHeight();
		} else {
			return 0;
		}
	}

	public float boxVisibleDepth() {
		if(node != null) {
			return node.nodeBoxVisibleDepth();
		} else {
			return 0;
		}
	}
	
}
