/*
 * Glue node located by a single point (horiz, vert); its distances run from that point to the
 * query point and ignore the visible flag.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public class SynctexGlue extends SynctexMediumNode {

	public static final String type = "glue";
	
	public SynctexGlue(SynctexScanner scanner) {
		super(scanner);
	}

	@Override
	public void display() {
		System.out.println("....glue:" + tag + "," + line + ":" + horiz + "," + vert);
		if (sibling != null) {
			sibling.display();
		}
	}
	
	@Override
	public String type(){
		return type;
	}
	
	
	/**
	 * Signed: positive when the query point lies left of the glue, negative when right of it.
	 */
	@Override
	public int pointHDistance(SynctexPoint svPoint, boolean visible){
		return horiz - svPoint.getH();
	}
	
	@Override
	public int pointVDistance(SynctexPoint svPoint, boolean visible){
		return vert - svPoint.getV();
	}
	
	
	@Override
	public int distanceToPoint(SynctexPoint svPoint, boolean visible){
		int distance = Integer.MAX_VALUE;
		int left = horiz;
		int up = vert;

		// Manhattan distance, split by quadrant so each branch adds two non-negative differences;
		// point (10,5) against glue (4,8) gives 3 + 6 = 9.
		if(svPoint.getH() < left) {
			if(svPoint.getV() > up) {
				distance = svPoint.getV() - up + left - svPoint.getH();
			} else {				
				distance = up - svPoint.getV() + left - svPoint.getH();
			}
		} else {
			if(svPoint.getV() > up) {				
				distance = svPoint.getV() - up + svPoint.getH() - left;
			} else {				
				distance = up - svPoint.getV() + svPoint.getH() - left;
			}
		}
		
		return distance;

	}		
	
}
