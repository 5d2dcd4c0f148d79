/*
 * Abstract base for boxes that cannot hold content: child and nextBox are always forced to null.
 * Point distances use the same signed raw-extent rules as SynctexVBox.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;
import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;

public abstract class SynctexVoidBox extends SynctexBox {
	
	public SynctexVoidBox(SynctexScanner scanner){
		super(scanner);
	}
	
	
	/**
	 * Discarding the child also stops display from recursing into anything below a void box.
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
	 * The horizontal extent is horiz to horiz+|width|, and the result is positive before it,
	 * negative past it and 0 inside.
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
	 * Height is measured upward and depth downward from vert, both taken as absolute values, so
	 * negative dimensions still give a non-empty span.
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
