/*
 * Box node whose children are laid out one under another. display prints its fields in brackets,
 * recursing into the child subtree before the siblings. The point-distance methods return a signed
 * gap to the box's raw extent, 0 when the point is inside.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexVBox extends SynctexBox {

	public static final String type = "vbox";

	public SynctexVBox(SynctexScanner scanner){
		super(scanner);
	}

	@Override
	public void display(){

		System.out.println("....[" + tag + "," + line + ":"
							+ horiz + "," + vert + ":" 
							+ width + "," + height + "," + depth);
		// The child is printed inside the brackets and the sibling after them, so the output nests
		// like the tree.
		if (child != null) child.display();
		System.out.println("....]");
		if (sibling != null) sibling.display();

	}


	///////////// GEOMETRY

	@Override
	public String type() {
		return SynctexVBox.type;
	}

	/**
	 * The box spans horiz to horiz+|width|. The result is positive left of it and negative right
	 * of it: with horiz 100 and width 50, h 30 gives 70 and h 180 gives -30.
	 */
	@Override
	public int pointHDistance(SynctexPoint point, boolean visible) {
		int left = horiz;
		int right = left + Math.abs(width);	
		if(point.getH() < left) return (left - point.getH());
		if(point.getH() > right) return (right - point.getH());
		return 0;
	}

	/**
	 * The box spans vert-|height| to vert+|depth|. With vert 500, height 20 and depth 5 the range
	 * is 480 to 505, so v 470 gives 10 and v 510 gives -5.
	 */
	@Override
	public int pointVDistance(SynctexPoint point, boolean visible) {
		int upper = vert + Math.abs(depth);
		int lower = vert - Math.abs(height);
		if(point.getV()<lower) 
			return lower - point.getV();
		if(point.getV()>upper) 
			return upper - point.getV();
		return 0;
	}
}
