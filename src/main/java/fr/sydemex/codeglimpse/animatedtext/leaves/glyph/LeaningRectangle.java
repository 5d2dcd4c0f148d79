/*
 * Models a parallelogram whose top and bottom edges are horizontal and of equal length width. The
 * bottom edge runs from x to x+width at y+height, and the top edge is shifted right by leaning,
 * from x+leaning at y. getBounds and getBounds2D widen the box by the absolute leaning so that it
 * covers both edges. getTransformTo and getTransformedLeaningRectangle both work from the same
 * three corners: lower-left, upper-left and upper-right.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import fr.sydemex.codeglimpse.animatedtext.Util;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LeaningRectangle
{
	public double x, y;
	public double width, height;
	public double leaning;
	/**
	 * Built from the current coordinates on the first draw and reused on every later draw.
	 */
	Polygon p = null;
	public LeaningRectangle()
	{
	}
	public LeaningRectangle(double x, double y, double width, double height, double leaning)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.leaning = leaning;
	}
	public LeaningRectangle(Rectangle r)
	{
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
		leaning = 0.0;
	}
	public LeaningRectangle(Rectangle2D r)
	{
		x = r.getX();
		y = r.getY();
		width = r.getWidth();
		height = r.getHeight();
		leaning = 0.0;
	}
	/**
	 * The slant is taken out of the box: for r at x 0 and width 10, a stretch of 2 gives x 0 and
	 * width 8, and a stretch of -2 gives x 2 and width 8. getBounds2D then returns the original 0
	 * to 10 span in both cases.
	 */
	public LeaningRectangle(Rectangle2D r, double italicStretch)
	{
		y = r.getY();
		height = r.getHeight();
		leaning = italicStretch;
		if (italicStretch >= 0.0)
		{
			x = r.getX();
			width = r.getWidth() - italicStretch;
		}
		else
		{
			x = r.getX() - italicStretch;
			width = r.getWidth() + italicStretch;
		}
	}
	public LeaningRectangle(LeaningRectangle r)
	{
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
		leaning = r.leaning;
	}
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LeaningRectangle))
		{
			return false;
		}
		LeaningRectangle r = (LeaningRectangle) o;
		// Compares all five doubles exactly, so values that differ only by rounding are unequal.
		return x == r.x && y == r.y && width == r.width && height == r.height && leaning == r.leaning;
	}
	public boolean equalsIgnoreTranslation(LeaningRectangle r)
	{
		// Compares only size and slant, so two boxes at different positions but of the same shape
		// match.
		return width == r.width && height == r.height && leaning == r.leaning;
	}
	public Rectangle getBounds()
	{
		// A positive leaning widens the box to the right; a negative one starts it at x+leaning.
		// The int casts truncate toward zero.
		if (leaning > 0.0)
			return new Rectangle((int) x, (int) y, (int) (width + leaning), (int) (height));
		else if (leaning < 0.0)
			return new Rectangle((int) (x + leaning), (int) y, (int) (width - leaning), (int) (height));
		else
			return new Rectangle((int) x, (int) y, (int) (width), (int) height);
	}
	public Rectangle2D getBounds2D()
	{
		if (leaning > 0.0)
			return new Rectangle2D.Double(x, y, width + leaning, height);
		else if (leaning < 0.0)
			return new Rectangle2D.Double(x + leaning, y, width - leaning, height);
		else
			return new Rectangle2D.Double(x, y, width, height);
	}
	public Point2D getOrigin()
	{
		return new Point2D.Double(x, y);
	}
	public void draw(Graphics2D g)
	{
		// The corners go upper-left, upper-right, lower-right, lower-left.
		if (p == null)
			p = new Polygon(
			new int[]
			{
					(int) (x + leaning), (int) (x + leaning + width), (int) (x + width), (int) x
			},
			new int[]
			{
					(int) (y), (int) (y), (int) (y + height), (int) (y + height)
			}, 4);
		g.draw(p);
	}
	@Override
	public String toString()
	{
		return "x = " + x + ", y = " + y + ", width = " + width + ", height = " + height + ", leaning = " + leaning;
	}
	public void translate(double dx, double dy)
	{
		x += dx;
		y += dy;
	}
	public AffineTransform getTransformTo(LeaningRectangle dst)
	{
		// Passes this box's lower-left, upper-left and upper-right corners, then dst's matching
		// corners, to Util.createTransform.
		return Util.createTransform(new Point2D.Double(x, y + height), new Point2D.Double(x + leaning, y), new Point2D.Double(x + leaning + width, y), new Point2D.Double(
				dst.x, dst.y + dst.height), new Point2D.Double(dst.x + dst.leaning, dst.y), new Point2D.Double(dst.x + dst.leaning + dst.width, dst.y));
	}
	/**
	 * Maps the three defining corners through af and rebuilds a box from them.
	 */
	public LeaningRectangle getTransformedLeaningRectangle(AffineTransform af)
	{
		Point2D.Double ll, ul, ur;
		ll = new Point2D.Double(x, y + height);
		ul = new Point2D.Double(x + leaning, y);
		ur = new Point2D.Double(x + leaning + width, y);
		af.transform(ll, ll);
		af.transform(ul, ul);
		af.transform(ur, ur);
		double nx, ny, nheight, nwidth, nleaning;
		nx = ll.x;
		ny = ul.y;
		// For x 0, y 0, width 10, height 5 and leaning 2 scaled by 2, the corners become (0,10),
		// (4,0) and (24,0), giving leaning 4, width 20 and height 10.
		nleaning = ul.x - ll.x;
		nwidth = ur.x - ul.x;
		// The height is measured against the average of the two top y values, so a transform that
		// tilts the top edge still yields a single height.
		nheight = ll.y - (ul.y + ur.y) / 2.0;
		return new LeaningRectangle(nx, ny, nwidth, nheight, nleaning);
	}
	public boolean isEmpty()
	{
		// The slant is ignored: a box is empty when either side is zero.
		return width == 0 || height == 0;
	}
}
