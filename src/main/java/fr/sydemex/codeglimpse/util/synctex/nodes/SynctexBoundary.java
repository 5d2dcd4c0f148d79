/*
 * Boundary node that joins display chains but never wins a distance comparison: all three distance
 * methods return Integer.MAX_VALUE, whatever the point or visibility flag.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexBoundary extends SynctexSmallNode {
	public static final String	type	= "boundary";

	public SynctexBoundary(SynctexScanner scanner) {
		super(scanner);
	}

	@Override
	public void display() {
		// Prints tag, line and position, then recurses into the sibling, so display walks the rest
		// of the sibling chain.
		System.out.println("....boundary:" + tag + "," + line + ":" + horiz + "," + vert);
		if (sibling != null) {
			sibling.display();
		}
	}
	
	@Override
	public String type(){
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
