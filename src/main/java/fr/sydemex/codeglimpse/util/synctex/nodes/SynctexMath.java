/*
 * Math node located by one point (horiz, vert); its distance methods ignore the visible flag and
 * measure from that point.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexMath extends SynctexMediumNode {
	public static final String	type	= "math";

	public SynctexMath(SynctexScanner scanner) {
		super(scanner);
	}

	@Override
	public void display() {
		System.out.println("....math:" + tag + "," + line + ":" + horiz + "," + vert);
		if (sibling != null) {
			sibling.display();
		}
	}

	@Override
	public String type() {
		return type;
	}

	/**
	 * Signed offsets: positive when the query coordinate is smaller than the node's, negative when
	 * larger.
	 */
	@Override
	public int pointHDistance(SynctexPoint svPoint, boolean visible) {
		return horiz - svPoint.getH();
	}

	@Override
	public int pointVDistance(SynctexPoint svPoint, boolean visible) {
		return vert - svPoint.getV();
	}

	@Override
	public int distanceToPoint(SynctexPoint svPoint, boolean visible) {
		int distance = Integer.MAX_VALUE;
		int left = horiz;
		int up = vert;

		// Sum of absolute horizontal and vertical gaps: point (2,10) against (5,4) gives 3 + 6 =
		// 9.
		if (svPoint.getH() < left) {
			if (svPoint.getV() > up) {
				distance = svPoint.getV() - up + left - svPoint.getH();
			} else {
				distance = up - svPoint.getV() + left - svPoint.getH();
			}
		} else {
			if (svPoint.getV() > up) {
				distance = svPoint.getV() - up + svPoint.getH() - left;
			} else {
				distance = up - svPoint.getV() + svPoint.getH() - left;
			}
		}

		return distance;

	}

}
