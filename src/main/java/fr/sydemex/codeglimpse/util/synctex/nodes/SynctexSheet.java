/*
 * Root node of one page. It keeps the page number, discards any parent or friend passed to it so
 * it always stays a root, and reports Integer.MAX_VALUE for every point distance, so it compares
 * as farther than any real box.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexSheet extends SynctexNode {
	
	public static final String type = "sheet";
	private int page = 0;
	
	public SynctexSheet(SynctexScanner scanner){
		super(scanner);
	}
	
	/**
	 * Forcing null keeps the sheet a root, which is what the upward walk in getPage relies on to
	 * find it. Any sibling linked to a sheet is given a null parent.
	 */
	@Override
	public final void setParent(SynctexNode parent) {
		this.parent = null;
	}
	@Override
	public final void setFriend(SynctexNode friend) {
		this.friend = null;
	}
	
	@Override
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void log(){
		System.out.println(type() + ":" + page);
		System.out.print( "SELF:" + this);
		System.out.print(" SYNCTEX_PARENT:" + parent);
		System.out.print(" SYNCTEX_CHILD:" + child);
		System.out.print(" SYNCTEX_SIBLING:" + sibling);
		System.out.println(" SYNCTEX_FRIEND:" + friend);
	}
	
	
	/**
	 * Prints this page's subtree inside braces, then recurses along the sibling chain to the
	 * following sheets.
	 */
	public void display(){

		System.out.println("....{" + page);
		if (child != null) child.display();
		System.out.println("....}");
		if (sibling != null) sibling.display();
		
	}
	
	///////////// GEOMETRY

	@Override
	public String type() {
		return SynctexSheet.type;
	}
	
	/**
	 * The maximum int stands in as an infinite distance for the sheet.
	 */
	@Override
	public int pointHDistance(SynctexPoint point, boolean visible){
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int pointVDistance(SynctexPoint point, boolean visible){
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int distanceToPoint(SynctexPoint point, boolean visible){
		return Integer.MAX_VALUE;
	}
	
}
