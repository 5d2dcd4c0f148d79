/*
 * Base type of the animated tree. Each node paints itself for a time t and a quality, reports its
 * bounds at t, and keeps parent and root links that AnimatedContainer.add sets. Initialization is
 * lazy: initIfNeeded runs doInit once until needsInit clears the flag.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedRoot;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public abstract class AnimatedNode {

	
	public abstract void paint(Graphics2D g, double t, double quality);
	
	protected AnimatedRoot root;
	protected AnimatedContainer parent;

	// -----------------------------------------------------------------------
	// Animated Attribute Setting
	// -----------------------------------------------------------------------

	public abstract Rectangle2D getContentBounds(double t);

	// -----------------------------------------------------------------------
	// Initialization
	// -----------------------------------------------------------------------

	boolean initialized;
	
	protected abstract void doInit(Graphics2D g);
	
	public abstract boolean isStatic();
	
	/**
	 * Returns the weight of the node, for splitting rendering time among children of containers
	 */
	public abstract double getWeight();

	public AnimatedRoot getRoot() {
		return root;
	}

	protected void setRoot(AnimatedRoot root) {
		this.root = root;
	}
	
	/**
	 * The flag is set only after doInit returns, so a doInit that throws is retried on the next
	 * call.
	 */
	public void initIfNeeded(Graphics2D g){
		
		if ( ! initialized) {
			doInit(g);
			initialized = true;
		}
	}
	
	public void needsInit() {
		initialized = false;
	}
	
	public int line0;
	public int line1;
	
	public abstract void translate0(double deltaX, double deltaY);
	public abstract void translate1(double deltaX, double deltaY);
	
	public AnimatedContainer getParent (){
		return parent;
	}
}
