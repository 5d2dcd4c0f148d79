package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

/**
 * A box of the page: position of its reference point (horiz, vert) on the baseline, width,
 * height above and depth below the baseline, and the source tag and line that made it.
 */
public abstract class SynctexBox extends SynctexNode {

	protected int tag;
	protected int line;
	protected int horiz;
	protected int vert;
	protected int width;
	protected int height;
	protected int depth;

	public SynctexBox(SynctexScanner scanner) {
		super(scanner);
	}

	@Override
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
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

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/////////////// DEBUG

	public void log() {
		System.out.print(type());
		System.out.print(":" + tag);
		System.out.print("," + line);
		System.out.print(":" + horiz);
		System.out.print("," + vert);
		System.out.print(":" + width);
		System.out.print("," + height);
		System.out.println("," + depth);
		System.out.print("SELF:" + this);
		System.out.print(" SYNCTEX_PARENT:" + parent);
		System.out.print(" SYNCTEX_CHILD:" + child);
		System.out.print(" SYNCTEX_SIBLING:" + sibling);
		System.out.println(" SYNCTEX_FRIEND:" + friend);
	}

	///////////// GEOMETRY

	@Override
	public float visibleH() {
		return horiz * scanner.getUnit() + scanner.getXOffset();
	}

	@Override
	public float visibleV() {
		return vert * scanner.getUnit() + scanner.getYOffset();
	}

	@Override
	public float visibleWidth() {
		return width * scanner.getUnit();
	}

	/**
	 * Manhattan distance from the point to the box: the sum of the sizes of pointHDistance and
	 * pointVDistance, so 0 inside the box.
	 */
	@Override
	public int distanceToPoint(SynctexPoint point, boolean visible) {
		return Math.abs(pointHDistance(point, visible)) + Math.abs(pointVDistance(point, visible));
	}

}
