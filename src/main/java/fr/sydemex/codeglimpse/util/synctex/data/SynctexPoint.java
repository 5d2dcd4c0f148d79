package fr.sydemex.codeglimpse.util.synctex.data;

/**
 * A point in SyncTeX units, with h growing to the right and v growing downwards from the page's
 * top-left corner.
 */
public class SynctexPoint {

	private int h;
	private int v;

	public SynctexPoint(int h, int v) {
		this.h = h;
		this.v = v;
	}

	/**
	 * The horizontal coordinate.
	 */
	public int getH() {
		return h;
	}

	/**
	 * The vertical coordinate, downwards.
	 */
	public int getV() {
		return v;
	}

}
