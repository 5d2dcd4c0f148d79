/*
 * Input node that records a tag and a name, read through getTag and getName. It cannot be linked
 * as parent, child, friend or next box, and it never matches a point since every distance is
 * Integer.MAX_VALUE.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexInput extends SynctexNode {
	public static final String	type	= "input";

	protected int	 tag;
	protected String	 name;

	public SynctexInput(SynctexScanner scanner) {
		super(scanner);
	}

	// readonly
	@Override
	public final void setParent(SynctexNode node) {
		// Ignores the argument and clears the field, so any attempt to link leaves it null; final
		// keeps subclasses from changing this.
		parent = null;
	}

	// readonly
	@Override
	public final void setNextBox(SynctexNode node) {
		nextBox = null;
	}

	// readonly
	@Override
	public final void setChild(SynctexNode node) {
		child = null;
	}

	// readonly
	@Override
	public final void setFriend(SynctexNode node) {
		friend = null;
	}

	@Override
	public int getTag() {
		// Returns this class's own tag field, set through setTag.
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void log() {
		System.out.print(type());
		System.out.print(":" + tag);
		// Prints the name and the sibling, the one link not blocked here.
		System.out.print("," + name);
		System.out.println(" SYNCTEX_SIBLING:" + sibling);
	}

	@Override
	public void display() {
		// Follows the sibling, so display walks the rest of the chain.
		System.out.println("....input:" + tag + ":" + name);
		if (sibling != null) {
			sibling.display();
		}
	}

	@Override
	public String type() {
		return type;
	}
	
	@Override
	public int pointHDistance(SynctexPoint svPoint, boolean visible){
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int pointVDistance(SynctexPoint svPoint, boolean visible){
		return Integer.MAX_VALUE;
	}	
	
	@Override
	public int distanceToPoint(SynctexPoint svPoint, boolean visible){
		return Integer.MAX_VALUE;
	}
	
}
