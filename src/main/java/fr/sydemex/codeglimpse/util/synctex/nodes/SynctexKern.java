/*
 * Kern node treated as a horizontal segment at height vert whose extent depends on the sign of
 * width; distances ignore the visible flag.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexKern extends SynctexMediumNode {
	public static final String	type	= "kern";

	public SynctexKern(SynctexScanner scanner) {
		super(scanner);
	}

	@Override
	public void display() {
		System.out.println("....kern:" + tag + "," + line + ":" + horiz + "," + vert + ":" + width);
		if (sibling != null) {
			sibling.display();
		}
	}

	@Override
	public String type() {
		return type;
	}

	@Override
	public int pointHDistance(SynctexPoint svPoint, boolean visible) {
		int left;
		int right;
		// A negative width spans horiz to horiz - width; a non-negative one spans horiz - width to
		// horiz, so width 6 at horiz 20 gives 14 to 20.
		if (width < 0) {
			left = horiz;
			right = left - width;
		} else {
			left = horiz + -(width);
			right = horiz;
		}
		int hmed = (left + right) / 2;

		// Points outside get an extra unit; inside, the nearer end is reported with sign and a
		// unit added: for 14 to 20, hmed is 17, h 18 gives 3 and h 15 gives -2.
		if (svPoint.getH() < left) {
			return (left - svPoint.getH()) + 1;
		} else if (svPoint.getH() > right) {
			return right - svPoint.getH() - 1;
		} else {
			if (svPoint.getH() > hmed) {
				return right - svPoint.getH() + 1;
			} else {
				return left - svPoint.getH() - 1;
			}
		}
	}

	@Override
	public int pointVDistance(SynctexPoint svPoint, boolean visible) {
		return vert - svPoint.getV();
	}

	@Override
	public int distanceToPoint(SynctexPoint svPoint, boolean visible) {
		int distance = Integer.MAX_VALUE;
		int left;
		int right;
		if (width < 0) {
			left = horiz;
			right = left - width;
		} else {
			left = horiz + -(width);
			right = horiz;
		}
		int up = vert;

		// Manhattan distance to the segment: the horizontal part drops to zero when h falls
		// between left and right, leaving only the vertical gap.
		if (svPoint.getH() < left) {
			if (svPoint.getV() > up) {
				distance = svPoint.getV() - up + left - svPoint.getH();
			} else {
				distance = up - svPoint.getV() + left - svPoint.getH();
			}
		} else if (svPoint.getH() > right) {

			if (svPoint.getV() > up) {
				distance = svPoint.getV() - up + svPoint.getH() - right;
			} else {
				distance = up - svPoint.getV() + svPoint.getH() - right;
			}
		} else {
			if (svPoint.getV() > up) {
				distance = svPoint.getV() - up;
			} else {
				distance = up - svPoint.getV();
			}
		}

		return distance;
	}
}
