/*
 * Holds the measured geometry of a string: its logical bounds, its visual bounds, an italic shear,
 * and a LeaningRectangle that encloses the glyphs as a slanted box. The constructors that take a
 * Shape derive the visual bounds from the shape's bounds and, when the shear is nonzero, shear the
 * shape to find the slanted box; the others take bounds directly.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class GlyphMetrics
{
	Rectangle2D	logicalBounds;
	Rectangle2D	visualBounds;
	double		italicShear;
	LeaningRectangle leaningVisualBounds;
	Shape shape;
	/**
	 * Set only by the Shape-and-Image constructor; no getter reads it.
	 */
	Image image;

	public GlyphMetrics(Rectangle2D logicalBounds, Rectangle2D visualBounds, LeaningRectangle leaningVisualBounds, double italicShear)
	{
		this.logicalBounds = logicalBounds;
		this.visualBounds = visualBounds;
		this.leaningVisualBounds = leaningVisualBounds;
		this.italicShear = italicShear;
		// Both bounds-only constructors leave shape null, so getShape returns null for metrics
		// built this way.
		this.shape = null;
	}
	public GlyphMetrics(Rectangle2D logicalBounds, Rectangle2D visualBounds)
	{
		this.logicalBounds = logicalBounds;
		this.visualBounds = visualBounds;
		this.leaningVisualBounds = new LeaningRectangle(visualBounds);
		this.italicShear = 0.0;
		this.shape = null;
	}
	public GlyphMetrics(Rectangle2D logicalBounds, Shape shape, Image image, double italicShear)
	{
		this.logicalBounds = logicalBounds;
		this.shape = shape;
		this.italicShear = italicShear;
		this.image = image;
		this.visualBounds = shape.getBounds2D();
		// With zero shear the slanted box is just the upright visual bounds, with leaning 0.
		if (italicShear == 0.0)
			this.leaningVisualBounds = new LeaningRectangle(visualBounds);
		else
		{
			// AffineTransform applies the last concatenated step first, so points are moved by the
			// second translate, then sheared horizontally, then moved by the first translate.
			AffineTransform af = new AffineTransform();
			Rectangle2D visualBounds = shape.getBounds2D();
			af.translate(-visualBounds.getX(), -(visualBounds.getY() + visualBounds.getHeight()));
			af.shear(italicShear, 0.0);
			double d = (visualBounds.getY() + visualBounds.getHeight()) * italicShear;
			af.translate(visualBounds.getX() - 2.0 * d, visualBounds.getY() + visualBounds.getHeight());
			Shape s = af.createTransformedShape(shape);
			// getBounds gives integer bounds, and this constructor sets leaning to 0 until the
			// next line overwrites it.
			this.leaningVisualBounds = new LeaningRectangle(s.getBounds());
			// The horizontal slant is the box height times the shear, rounded; a height of 20 with
			// shear 0.21 gives 4.2, stored as 4.
			this.leaningVisualBounds.leaning = (int) Math.round(this.leaningVisualBounds.height * italicShear);
		}
	}
	public GlyphMetrics(Rectangle2D logicalBounds, Shape shape, double italicShear)
	{
		// Leaves the image null.
		this(logicalBounds, shape, null, italicShear);
	}
	public Rectangle2D getLogicalBounds()
	{
		return logicalBounds;
	}
	public Rectangle2D getVisualBounds()
	{
		return visualBounds;
	}
	public double getItalicShear()
	{
		return italicShear;
	}
	public LeaningRectangle getLeaningVisualBounds()
	{
		return leaningVisualBounds;
	}
	public Shape getShape()
	{
		return shape;
	}
}
