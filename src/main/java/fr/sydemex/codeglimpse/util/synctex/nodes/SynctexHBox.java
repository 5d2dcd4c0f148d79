/*
 * Horizontal box node that keeps, beside its parsed position and size, a second visible set in the
 * v-suffixed fields. setupVisibleBox copies the parsed values into that set, and setupVisible can
 * then widen it to take in a horizontal coordinate dh. pointHDistance reads either set by flag,
 * while pointVDistance always uses the visible set; log prints both.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexHBox extends SynctexBox {
	public static final String	type	= "hbox";

	protected int	 horizv;
	protected int	 vertv;
	protected int	 widthv;
	protected int	 heightv;
	protected int	 depthv;

	public SynctexHBox(SynctexScanner scanner) {
		super(scanner);
	}

	public int getHorizv() {
		return horizv;
	}

	public void setHorizv(int horizv) {
		this.horizv = horizv;
	}

	public int getVertv() {
		return vertv;
	}

	public void setVertv(int vertv) {
		this.vertv = vertv;
	}

	public int getWidthv() {
		return widthv;
	}

	public void setWidthv(int widthv) {
		this.widthv = widthv;
	}

	public int getHeightv() {
		return heightv;
	}

	public void setHeightv(int heightv) {
		this.heightv = heightv;
	}

	public int getDepthv() {
		return depthv;
	}

	public void setDepthv(int depthv) {
		this.depthv = depthv;
	}

	/**
	 * Must run before setupVisible or the distance methods read the visible fields, which hold
	 * zero until then.
	 */
	public void setupVisibleBox() {
		horizv = horiz;
		vertv = vert;
		widthv = width;
		heightv = height;
		depthv = depth;
	}

	/**
	 * Widens the visible horizontal range to reach dh and leaves it alone when dh already lies
	 * inside; with horizv 10 and widthv 20, dh 5 gives horizv 5 and widthv 25, and dh 40 gives
	 * widthv 30.
	 */
	public void setupVisible(int dh, int dv) {
		int hmin, hmax;

		// A negative width keeps its sign: the range runs from horizv to horizv - widthv, and the
		// new widthv is again stored negative.
		if (widthv < 0) {
			hmin = horizv;
			hmax = horizv - widthv;

			if (dh < hmin) {
				horizv = dh;
				widthv = horizv - hmax;
			} else if (dh > hmax) {
				widthv = horizv - dh;
			}
		} else {
			hmin = horizv;
			hmax = horizv + widthv;

			if (dh < hmin) {
				horizv = dh;
				widthv = hmax - horizv;
			} else if (dh > hmax) {
				widthv = dh - horizv;
			}
		}

	}

	@Override
	public void log() {
		System.out.print(type());
		System.out.print(":" + tag);
		System.out.print("," + line);
		System.out.print("," + 0);
		System.out.print(":" + horiz);
		System.out.print("," + vert);
		System.out.print(":" + width);
		System.out.print("," + height);
		System.out.print("," + depth);

		System.out.print("/" + horizv);
		System.out.print("," + vertv);
		System.out.print(":" + widthv);
		System.out.print("," + heightv);
		System.out.println("," + depthv);
		System.out.print("SELF:" + this);
		System.out.print(" SYNCTEX_PARENT:" + parent);
		System.out.print(" SYNCTEX_CHILD:" + child);
		System.out.print(" SYNCTEX_SIBLING:" + sibling);
		System.out.println(" SYNCTEX_FRIEND:" + friend);
	}

	@Override
	public void display() {
		System.out.println("....(" + tag + "," + line + ":" + horiz + "," + vert + ":" + width + "," + height + "," + depth);
		if (child != null) {
			child.display();
		}
		System.out.println("....)");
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
		// Returns 0 inside the span, positive left - h left of it and negative right - h right of
		// it; the sign of the width is dropped by abs.
		int left = visible ? horizv : horiz;
		int right = left + (visible ? Math.abs(widthv) : Math.abs(width));
		if(svPoint.getH() < left) {
			return left - svPoint.getH();			
		} else if(svPoint.getH() > right) {
			return right - svPoint.getH();			
		} else {
			return 0;
		}
		
	}
	
	
	@Override
	public int pointVDistance(SynctexPoint svPoint, boolean visible){
		// Uses vertv whatever visible says; the box spans from baseline minus height to baseline
		// plus depth, with the same sign rule as pointHDistance.
		int baseLine = vertv;		
	
		int down = baseLine + Math.abs(depthv);
		int up = baseLine - Math.abs(heightv);
		if(svPoint.getV() < up) {
			return up - svPoint.getV();			
		} else if(svPoint.getV() > down) {
			return down - svPoint.getV();			
		} else {
			return 0;
		}
	}
	
}
