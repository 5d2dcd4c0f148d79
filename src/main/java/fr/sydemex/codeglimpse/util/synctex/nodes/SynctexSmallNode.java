/*
 * Abstract base for leaf nodes that carry a tag, line, column and a raw horizontal and vertical
 * position. Child and nextBox links are always forced to null. visibleH and visibleV scale the
 * position by the scanner's unit and add its offsets.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;

public abstract class SynctexSmallNode extends SynctexNode {

	protected int tag;
	protected int line;
	protected int column;
	protected int horiz;
	protected int vert;

	public SynctexSmallNode(SynctexScanner scanner){
		super(scanner);
	}

	/**
	 * The argument is discarded and never gets this node as its parent.
	 */
	@Override
	public final void setChild(SynctexNode child) {
		this.child = null;
	}
	@Override
	public final void setNextBox(SynctexNode nextBox) {
		this.nextBox = null;
	}

	/**
	 * Overrides the -1 default in SynctexNode with the stored value.
	 */
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	public int getLine() {
		return line;
	}
	public void setLine(int line) {
		this.line = line;
	}
	public int getColumn() {
		return column;
	}
	public void setColumn(int column) {
		this.column = column;
	}
	public int getHoriz() {
		return horiz;
	}
	public void setHoriz(int horiz) {
		this.horiz = horiz;
	}
	public int getVert() {
		return vert;
	}
	public void setVert(int vert) {
		this.vert = vert;
	}

	/////////////// DEBUG

	public void log(){
		System.out.print(type());
		System.out.print(":" + tag);
		System.out.print("," + line);
		System.out.print(":" + horiz);
		System.out.print("," + vert);
		System.out.print( "SELF:" + this);
		System.out.print(" SYNCTEX_PARENT:" + parent);
		System.out.print(" SYNCTEX_CHILD:" + child);
		System.out.print(" SYNCTEX_SIBLING:" + sibling);
		System.out.println(" SYNCTEX_FRIEND:" + friend);
	}

	/**
	 * For example, horiz 200 with unit 0.25 and xOffset 5 gives 55.
	 */
	@Override
	public float visibleH(){
		return horiz * scanner.getUnit() + scanner.getXOffset();
	}

	@Override
	public float visibleV(){
		return vert * scanner.getUnit() + scanner.getYOffset();
	}
}
