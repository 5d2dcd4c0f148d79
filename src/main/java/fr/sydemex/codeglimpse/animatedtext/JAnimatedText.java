/*
 * Shows animated text as one component that hands painting, layout and queries to a single
 * AnimatedRoot node tree, which it owns and serves as parent of. The root is created and attached
 * in the constructor. Changing the root copies the old root's options across and marks the new one
 * to be initialised. Each paint first lets the root initialise itself against the current
 * Graphics2D, then paints it at the animation time t. Most other methods forward straight to the
 * root, and the two debug switches also trigger a repaint so the change shows at once.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedRoot;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class JAnimatedText extends JAnimatedComponent {

	/**
	 * The root of the node hierarchy.
	 */
	private AnimatedRoot root;
	
	/**
	 * Constructor.
	 */
	public JAnimatedText() {
		this.root = new AnimatedRoot();
		// The root needs this component as its parent before anything is painted or queried
		// through it.
		this.root.setParent(this);
		// Speed 1.0 gives the normal animation speed.
		this.setSpeed(1.0d);
	}
	
	public void setSpeed(double speed) {
		// The increment scales linearly with speed, so speed 1/5 advances t by a fifth of
		// NORMAL_ANIMATION_SPEED per step.
		this.setTIncrement(0d, Constants.NORMAL_ANIMATION_SPEED * speed);
	}
	
	public AnimatedRoot getRoot() {
		return root;
	}

	   public void setRoot(AnimatedRoot root) {
		   if (root != this.root) {
			   if (this.root != null) {
				   // The old root's options move to the new one so that settings made on this
				   // component carry over.
				   this.root.copyOptionsTo(root);
			   }
			   // The new root is marked for initialisation, so its next paint runs initIfNeeded
			   // against a real Graphics2D.
			   root.needsInit();
			   this.root = root;
			   this.root.setParent(this);
		   }
		   // Repaints even when the same root is passed again.
		   this.repaint();
	   }
	   
	   public void setViewports(Rectangle v1, Rectangle v2) {
		   this.root.setViewports(v1, v2);
	   }

	   public void setFoci(Rectangle f1, Rectangle f2) {
		   this.root.setFoci(f1, f2);
	   }

	@Override
	public void paint(Graphics2D g, double t, double quality) {
		// Initialisation needs a live Graphics2D, so it is done lazily here, just before the
		// staged paint at time t.
		this.root.initIfNeeded(g);
		this.root.paintStaged(g, t, quality);
	}

	public void computeAnimationPaths() {
		this.root.computeAnimationPaths();
	}
	
	public void initIfNeeded(Graphics2D g) {
		this.root.initIfNeeded(g);
	}
	
	public void needsInit() {
		this.root.needsInit();
	}
	
	public void setCurvedPaths(boolean curve) {
		this.root.setCurvedPaths(curve);
	}
	
	/**
	 * Paint the background to reset it.
	 * @param g The graphics object we draw to.
	 * @param bgcolor The background color.
	 */
	public void paintBackground(Graphics g, Color bgcolor) {
		Color currentColor = g.getColor();
		g.setColor(bgcolor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Restores the caller's colour so the Graphics state is left as it was found.
		g.setColor(currentColor);
	}

	public Point2D getAverageViewportMotion(double t0, double t1, boolean start, boolean end, boolean includeOrigin) {
		return this.root.getAverageViewportMotion(t0, t1, start, end, includeOrigin);
	}

	public AnimatedNode getClosestChild(double t0, Point2D point, boolean includeOrigin, boolean includeContainers, boolean deep) {
		return this.root.getClosestChild(t0, point, includeOrigin, includeContainers, deep);
	}

	public void setDebugContentBounds(boolean debug) {
		this.root.debugContentBounds = debug;
		this.repaint();
	}

	public void setDebugPaths(boolean debug) {
		this.root.debugPaths = debug;
		this.repaint();
	}

}
