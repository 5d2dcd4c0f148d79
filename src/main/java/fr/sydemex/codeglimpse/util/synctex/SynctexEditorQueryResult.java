/*
 * Wraps an editor-query node and reports its source file and line, or null and -1 when the node is
 * null.
 */
package fr.sydemex.codeglimpse.util.synctex;

import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

public class SynctexEditorQueryResult extends SynctexQueryResult {

	public SynctexEditorQueryResult(SynctexNode node) {
		super(node);
	}

	
	public String getLatexFileName() {
		if(node != null) {
			SynctexScanner scanner = node.getScanner();
			// The tag is resolved to a name by the node's own scanner.
			return scanner.getName(node.getTag());
		} else {
			return null;
		}
	}
	
	public int getLine() {
		if(node != null) {
			return node.getLine();
		} else {
			return -1;
		}
	}
}
