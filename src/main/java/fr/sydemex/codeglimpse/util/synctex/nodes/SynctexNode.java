/*
 * Abstract base for the nodes of a SyncTeX tree. Each node links to a parent, a first child, a
 * next sibling, a friend and a next box, and holds the scanner whose unit and X/Y offsets turn raw
 * coordinates into visible ones. The nodeBoxVisible* methods scale the geometry of the nearest
 * enclosing box, climbing parents until they hit a sheet. getPage walks up to the root to find the
 * page number. Subclasses supply type(), debug printing and point distances.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public abstract class SynctexNode {
	
	
	/**
	 * Every visible-geometry method reads getUnit() and the offsets from this scanner, so it must
	 * be set before any of them run.
	 */
	protected SynctexScanner scanner;
	protected SynctexNode parent;
	protected SynctexNode child;
	protected SynctexNode sibling;
	protected SynctexNode friend;
	protected SynctexNode nextBox;
	
	public SynctexNode(SynctexScanner scanner){
		this.scanner = scanner;
	}
	
	public SynctexScanner getScanner() {
		return scanner;
	}

	public void setScanner(SynctexScanner scanner) {
		this.scanner = scanner;
	}

	public SynctexNode getParent() {
		return parent;
	}
	public void setParent(SynctexNode parent) {
		this.parent = parent;
	}
	public SynctexNode getChild() {
		return child;
	}
	/**
	 * Also points the child's parent back at this node, so the tree can be climbed upward later.
	 */
	public void setChild(SynctexNode child) {
		this.child = child;
		if(child!=null)
			child.setParent(this);
	}
	public SynctexNode getSibling() {
		return sibling;
	}
	/**
	 * The sibling gets this node's parent as it is at call time, so set this node's parent before
	 * linking siblings; otherwise the sibling ends up with a null parent.
	 */
	public void setSibling(SynctexNode sibling) {
		this.sibling = sibling;
		if(sibling!=null)
			sibling.setParent(this.parent);
	}
	public SynctexNode getFriend() {
		return friend;
	}
	public void setFriend(SynctexNode friend) {
		this.friend = friend;
	}
	public SynctexNode getNextBox() {
		return nextBox;
	}
	public void setNextBox(SynctexNode nextBox) {
		this.nextBox = nextBox;
	}

	/**
	 * The geometry methods branch on this string, compared with equals against each subclass's
	 * static type constant.
	 */
	public abstract String type();
	
	////////////// DEBUG

	public abstract void log();
	public abstract void display();

	////////////// GEOMETRY

	public float visibleH() { return 0; }
	public float visibleV() { return 0; }
	public float visibleWidth() { return 0; }

	/**
	 * Box types scale their own horizontal position, for example horiz 100, unit 0.5, xOffset 10
	 * gives 60; an hbox uses getHorizv instead. Any other node asks its parent, recursing up to
	 * the nearest box.
	 */
	public float nodeBoxVisibleH() { 
		if(type().equals(SynctexVBox.type) ||  type().equals(SynctexVoidVBox.type) || type().equals(SynctexVoidHBox.type)){
			return ((SynctexBox) this).getHoriz() * scanner.getUnit() + scanner.getXOffset();
		}
		else if(type().equals(SynctexHBox.type)){
			return ((SynctexHBox) this).getHorizv() * scanner.getUnit() + scanner.getXOffset();
		}
		else{
			// A missing parent or a sheet parent ends the climb with 0, so nodes not inside any
			// box report 0.
			if(parent != null && !parent.type().equals(SynctexSheet.type)){
				return parent.nodeBoxVisibleH();
			}
			return 0;
		}
	}

	public float nodeBoxVisibleV()	{ 
		if(type().equals(SynctexVBox.type) || type().equals(SynctexVoidVBox.type) || type().equals(SynctexVoidHBox.type)){
			return ((SynctexBox) this).getVert() * scanner.getUnit() + scanner.getYOffset();
		}
		else if(type().equals(SynctexHBox.type)){
			return ((SynctexHBox) this).getVertv() * scanner.getUnit() + scanner.getYOffset();
		}
		else{
			if(parent != null && !parent.type().equals(SynctexSheet.type)){
				return parent.nodeBoxVisibleV();
			}
			return 0;
		}
	}
	/**
	 * Width is a length, so it is only scaled by the unit and gets no offset, unlike the H and V
	 * positions.
	 */
	public float nodeBoxVisibleWidth()	{ 
		if(type().equals(SynctexVBox.type) || type().equals(SynctexVoidVBox.type) || type().equals(SynctexVoidHBox.type)){
			return ((SynctexBox) this).getWidth() * scanner.getUnit();
		}
		else if(type().equals(SynctexHBox.type)){
			return ((SynctexHBox) this).getWidthv() * scanner.getUnit();
		}
		else{
			if(parent != null && !parent.type().equals(SynctexSheet.type)){
				return parent.nodeBoxVisibleWidth();
			}
			return 0;
		}
	}
	
	public float nodeBoxVisibleHeight()	{ 
		if(type().equals(SynctexVBox.type) || type().equals(SynctexVoidVBox.type) || type().equals(SynctexVoidHBox.type)){
			return ((SynctexBox) this).getHeight() * scanner.getUnit();
		}
		else if(type().equals(SynctexHBox.type)){
			return ((SynctexHBox) this).getHeightv() * scanner.getUnit();
		}
		else{
			if(parent != null && !parent.type().equals(SynctexSheet.type)){
				return parent.nodeBoxVisibleHeight();
			}
			return 0;
		}
	}
	
	public float nodeBoxVisibleDepth()	{ 
		if(type().equals(SynctexVBox.type) || type().equals(SynctexVoidVBox.type) || type().equals(SynctexVoidHBox.type)){
			return ((SynctexBox) this).getDepth() * scanner.getUnit();
		}
		else if(type().equals(SynctexHBox.type)){
			return ((SynctexHBox) this).getDepthv() * scanner.getUnit();
		}
		else{
			if(parent != null && !parent.type().equals(SynctexSheet.type)){
				return parent.nodeBoxVisibleDepth();
			}
			return 0;
		}
	}

	/**
	 * A node whose root is not a sheet, such as a detached subtree, gets -1; SynctexSheet
	 * overrides this to return its own page.
	 */
	public int getPage() {
		// walk up to the root node, which is the sheet when the node is attached
		SynctexNode node = this;
	    SynctexNode parent = this;
	    while((parent=parent.getParent())!=null) node = parent;
	    if (node.type().equals(SynctexSheet.type)) return ((SynctexSheet)node).getPage();
	    return -1;
	}
	
	/**
	 * Defaults of -1 for nodes with no source position; SynctexSmallNode overrides both.
	 */
	public int getLine() {
		return -1;
	}
	
	public int getTag() {
		return -1;
	}
	
	/**
	 * Distances are in raw units; a sheet returns Integer.MAX_VALUE for all three.
	 */
	public abstract int pointHDistance(SynctexPoint point, boolean visible);
	public abstract int pointVDistance(SynctexPoint point, boolean visible);
	public abstract int distanceToPoint(SynctexPoint point, boolean visible);
	
}
