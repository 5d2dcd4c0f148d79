/*
 * Base for animated nodes that hold other nodes. Painting, initialization and invalidation are
 * passed to each child in list order. Bounds and hit-tests combine the children's results in local
 * coordinates shifted by getOrigin(t). filter can swap the child list for a subset, and
 * removeFilter restores it; while a filter is on, every method, add included, works on the subset
 * only. The static helpers build order-preserving intersections and unions of lists, matching by
 * equals.
 */
package fr.sydemex.codeglimpse.animatedtext;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;


public abstract class AnimatedContainer extends AnimatedNode {
	
	// references by other animated nodes must *not* be modified !!
	protected ArrayList<AnimatedNode> children = new ArrayList<AnimatedNode>();;	
		
	public ArrayList<AnimatedNode> children(){
		return children;
	}
	
	/**
	 * A node already present is not added twice, but its root and parent are still reset. Only the
	 * added container's direct children get the new root, not deeper descendants.
	 */
	public void add(AnimatedNode node){
		if (!children.contains(node)){
			children.add(node);
		}
		
		node.setRoot(getRoot());
		
		if (node instanceof AnimatedContainer)
		for (AnimatedNode child : ((AnimatedContainer)node).children){
			child.setRoot(getRoot());
		}
		node.parent = this;
	}
	
	public void removeChildren(){
		children.clear();
	}
	
	/**
	 * Offset at time t from children's coordinates to this container's coordinates.
	 */
	public abstract Point2D getOrigin(double t);

	@Override
	public void paint(Graphics2D g, double t, double quality) {
		for (int i = 0; i < children.size(); i++)
			children.get(i).paint(g, t, quality);
	}
	
	@Override
	protected void doInit(Graphics2D g) {
		for (AnimatedNode node: children){
			node.doInit(g);
		}
	}
	
	@Override
	public void needsInit() {
		super.needsInit();
		for (AnimatedNode node: children){
			node.needsInit();
		}
	}
	
	@Override
	public boolean isStatic() {
		return false;
	}
	
	@Override
	public double getWeight() {
		// Counts children regardless of their own weights, so an empty container weighs 0.
		return children.size();
	}
	
	//	 references by other animated nodes must *not* be affected !!
	
	boolean filterOn = false;
	/**
	 * Holds the full list while a filter is on.
	 */
	protected ArrayList<AnimatedNode> all_children;
	
	/**
	 * Only the first call saves the full list; later calls replace just the subset, so
	 * removeFilter restores the list from before the first filter.
	 */
	public void filter(ArrayList<AnimatedNode> sub_children){
		if (!filterOn){
			all_children = children;
			children = sub_children;
			filterOn = true;
		}
		else
			children = sub_children;
	}
	
	public void removeFilter(){
		if (filterOn){
			children = all_children;
		    filterOn = false;
		}
	}
	
	
	/* -----------------------------------------------------------------------
	 *  Content Bounds
	 * ----------------------------------------------------------------------- */	
	
	@Override
	public Rectangle2D getContentBounds(double t) {
		// Union of child bounds shifted by the origin. For example, children (0,0,10,10) and
		// (20,5,10,10) give (0,0,30,15); with origin (100,50) the result is (100,50,30,15). With
		// no children the result is null.
		Rectangle2D.Double bounds = null;
		
		for (AnimatedNode child: children){
			Rectangle2D content_bounds = child.getContentBounds(t);
			
			if (bounds == null){
				bounds = new Rectangle2D.Double();
				// The union starts from a new rectangle, so adding later children never alters the
				// first child's rectangle.
				bounds.setRect(content_bounds);
			} else
				bounds.add(content_bounds);
		}
		if (bounds == null)
			return null;
		
		Point2D origin = getOrigin(t);
		bounds.x += origin.getX();
		bounds.y += origin.getY();
		
		return bounds;	
	}
	
	/**
	 * Shifts the rectangle returned by the child in place when the origin is included; returns
	 * null if the child has no bounds.
	 */
	protected Rectangle2D getChildContentBounds(AnimatedNode child, double t, boolean include_origin){
		Rectangle2D bounds_child = child.getContentBounds(t);
		if (bounds_child == null)
			return null;
		
		if (include_origin){
			Point2D origin = getOrigin(t);
			
			bounds_child.setRect(bounds_child.getX() + origin.getX(), bounds_child.getY() + origin.getY(),
					bounds_child.getWidth(), bounds_child.getHeight());	
		}
		
		return bounds_child;
	}
	
	
	/* -----------------------------------------------------------------------
	 *	Utilities
	 * ----------------------------------------------------------------------- */
	
	public Point2D getChildContentCenter(AnimatedNode child, double t, boolean include_origin){
		Rectangle2D child_bounds = getChildContentBounds(child, t, include_origin);
		if (child_bounds == null)
			return null;
	
		return new Point2D.Double(child_bounds.getCenterX(), child_bounds.getCenterY());
	}
		
	/**
	 * Displacement of the child's centre: a centre at (10,10) at t0 and (40,30) at t1 gives
	 * (30,20).
	 */
	public Point2D.Double getChildMotion(double t0, double t1, AnimatedNode child, boolean include_origin){
		Point2D p0 = getChildContentCenter(child, t0, include_origin);
		Point2D p1 = getChildContentCenter(child, t1, include_origin);
		
		return new Point2D.Double(p1.getX() - p0.getX(), p1.getY() - p0.getY());
	}
	
	/**
	 * Static children are skipped. With deep set, a container child is searched recursively: the
	 * point is moved into its local frame, so pt (50,50) with origin (40,0) becomes (10,50). The
	 * found descendant's centre is shifted back for the distance test, and include_origin is not
	 * applied on that branch. Ties keep the earlier child, and null means no candidate.
	 */
	public AnimatedNode getClosestChild(double t, Point2D pt, boolean include_origin, boolean include_containers, boolean deep){
	
		double closest_dist_sqr = Double.MAX_VALUE;
		AnimatedNode closest_node = null;
		
		
		for (AnimatedNode node : children){
			if (node.isStatic())
				continue;

			AnimatedNode cnode = node;
			Point2D c = null;
			
			if (deep && node instanceof AnimatedContainer){
				AnimatedContainer container = (AnimatedContainer)node;
				Point2D origin = container.getOrigin(t);
				cnode = container.getClosestChild(t, new Point2D.Double(pt.getX()  - origin.getX(), 
						pt.getY() - origin.getY()), false, include_containers, deep);
				
				if (cnode == null) continue;
				c = container.getChildContentCenter(cnode, t, false);
				c = new Point2D.Double(c.getX() + origin.getX(), 
						c.getY() + origin.getY());
				
			} else if (cnode == null) continue;
			else{
				c = getChildContentCenter(node, t, include_origin);
			}
			if (c == null) continue;
			
			double dist_sqr = c.distanceSq(pt);
			
			if (dist_sqr < closest_dist_sqr){
				closest_dist_sqr = dist_sqr;
				closest_node = cnode;
			}
		}
		
		return closest_node;
	}
	
	/* -----------------------------------------------------------------------
	 *	Set Utilities
	 * ----------------------------------------------------------------------- */
	
	protected static ArrayList<AnimatedNode> intersection(ArrayList<AnimatedNode> set0, ArrayList<AnimatedNode> set1){
		// Keeps set0's order, and duplicates in set0 survive if set1 contains them.
		ArrayList<AnimatedNode> intersection = new ArrayList<AnimatedNode>();
		
		for (AnimatedNode node : set0){
			if (set1.contains(node))
				intersection.add(node);
		}
		
		return intersection;
	}
	
	protected static ArrayList<AnimatedNode> union(ArrayList<AnimatedNode> set0, ArrayList<AnimatedNode> set1){
		
		// All of set0, duplicates included, followed by each set1 element not already present.
		ArrayList<AnimatedNode> union = new ArrayList<AnimatedNode>();
		
		for (AnimatedNode node : set0){
			union.add(node);
		}
		
		for (AnimatedNode node : set1){
			if (!union.contains(node))
				union.add(node);
		}
		
		return union;
	}
}
