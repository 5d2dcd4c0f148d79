package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;

/**
 * A small node that also has a width, as kerns, glues and math nodes do.
 */
public abstract class SynctexMediumNode extends SynctexSmallNode {

	protected int width;

	public SynctexMediumNode(SynctexScanner scanner) {
		super(scanner);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * The width in page units, as visibleH and visibleV give the position.
	 */
	@Override
	public float visibleWidth() {
		return width * scanner.getUnit();
	}

	@Override
	public void log() {
		System.out.print(type());
		System.out.print(":" + tag);
		System.out.print("," + line);
		System.out.print(":" + horiz);
		System.out.print("," + vert);
		System.out.print(":" + width);
		System.out.print( "SELF:" + this);
		System.out.print(" SYNCTEX_PARENT:" + parent);
		System.out.print(" SYNCTEX_CHILD:" + child);
		System.out.print(" SYNCTEX_SIBLING:" + sibling);
		System.out.println(" SYNCTEX_FRIEND:" + friend);
	}

}
