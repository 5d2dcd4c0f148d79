/*
 * Paints an optionally rounded rectangle as a leaf, filling it and stroking its border with colors
 * whose alpha is scaled by the caller's alpha. Every constructor passes its values through the
 * setters, so the border stroke is always built from the thickness given. The rectangle that paint
 * draws is the one passed in, not the stored bounds; the stored bounds are only reported by
 * getBounds and moved by translate.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

public class Rect extends BasicLeaf {
	
	private Rectangle2D bounds;
	private Color fillColor;
	private Color borderColor;
	private int borderThickness;
	private Stroke stroke;
	/**
	 * Zero draws a plain rectangle; any other value is used as both the arc width and the arc
	 * height of the corners.
	 */
	private int rounded = 0;
	
	public Rect(Rectangle2D bounds, Color fillColor, Color borderColor, int borderThickness,
			int rounded) {
		setBounds(bounds);
		setFillColor(fillColor);
		setBorderColor(borderColor);
		setBorderThickness(borderThickness);
		setRounded(rounded);
	}

	public Rect(Rectangle2D bounds, Color fillColor, Color borderColor, int borderThickness) {
		this(bounds, fillColor, borderColor, borderThickness, 0);
	}
	
	@Override
	public Rectangle2D getBounds() {
		return bounds;
	}

	@Override
	public void translate(double dx, double dy) {
		// Mutates the stored Rectangle2D in place, so any other holder of that same object sees
		// the move.
		bounds.setRect(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
	}

	public void setBounds(Rectangle2D bounds) {
		this.bounds = bounds;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public void setBorderThickness(int borderThickness) {
		this.borderThickness = borderThickness;
		// The stroke is rebuilt on every thickness change so paint always strokes with the current
		// thickness; a thickness of 3 gives a 3-unit-wide BasicStroke.
		stroke = new BasicStroke(borderThickness);
	}
	
	@Override
	public void paint(Graphics2D g, Rectangle2D rect, double alpha, double quality) {
		// Antialiasing
		Object savedAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		// Antialiasing is forced on only at quality 0.2 or above, and the restore below uses the
		// same test, so the saved hint is put back only when it was changed.
		if(quality >= 0.2) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		// Shape
		RectangularShape s;
		// With rounded 0 the caller's rectangle is filled directly; with rounded 8 a
		// RoundRectangle2D of the same box gets corner arcs 8 wide and 8 high.
		if(rounded == 0) {
			s = rect;
		}
		else {
			s = new RoundRectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), rounded, rounded);
		}
		
		// Fill
		if(fillColor != null) {
			// The fill color goes through GUIUtils.multiplyAlpha with the caller's alpha before
			// filling; a null fill color skips the fill entirely.
			g.setColor(GUIUtils.multiplyAlpha(fillColor, (float)alpha));
			g.fill(s);
		}
		
		// Border
		if(borderColor != null && stroke != null) {
			// The border is drawn only when both a border color and a stroke exist, and it uses
			// the same shape as the fill.
			g.setColor(GUIUtils.multiplyAlpha(borderColor, (float)alpha));
			g.setStroke(stroke);
			g.draw(s);
		}
		
		// Antialiasing
		if(quality >= 0.2) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
		}
	}

	public int getRounded() {
		return rounded;
	}

	public void setRounded(int rounded) {
		this.rounded = rounded;
	}

	@Override
	public Color getAverageColor() {
		// Reports the fill color, which is null for a border-only rectangle.
		return fillColor;
	}
	
}
