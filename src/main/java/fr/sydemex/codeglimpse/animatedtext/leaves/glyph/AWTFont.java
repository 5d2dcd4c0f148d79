/*
 * Adapts an AWT Font to GeneralFont. Equality and hashing work on name and style, with or without
 * size, and getInstance makes a new font of another size with the same name and style. getShape
 * measures a string by setting this font on the Graphics2D, building a glyph vector, and turning
 * its outline and logical bounds into GlyphMetrics. pushGraphicsAttributes saves text
 * antialiasing, font and color into instance fields and popGraphicsAttributes restores them, so
 * the two calls must be paired and a push cannot nest on the same instance.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public class AWTFont extends Font implements GeneralFont
{
	public AWTFont(String name, int style, int size)
	{
		super(name, style, size);
	}

	public AWTFont(Font font)
	{
		// Only the name, style and size are carried over from the given font.
		super(font.getName(), font.getStyle(), font.getSize());
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof AWTFont))
		{
			return false;
		}
		AWTFont f = (AWTFont) o;
		// Two fonts are equal only when name, style and point size all match.
		return getName().equals(f.getName()) && getStyle() == f.getStyle() && getSize() == f.getSize();
	}
	
	@Override
	public boolean equalsIgnoreSize(GeneralFont font)
	{
		if(!(font instanceof AWTFont))
		{
			return false;
		}
		AWTFont f = (AWTFont) font;
		return getName().equals(f.getName()) && getStyle() == f.getStyle();
	}
	
	@Override
	public int hashCodeIgnoreSize()
	{
		// Built from the same two attributes that equalsIgnoreSize compares, so fonts that are
		// equal ignoring size get the same value.
		return getName().hashCode() + getStyle();
	}
	
	public GeneralFont getInstance(int size)
	{
		return new AWTFont(getName(), getStyle(), size);
	}

	public double getItalicShear()
	{
		// Italic fonts report a fixed shear of 0.21 and all others 0; getShape passes this value
		// into GlyphMetrics.
		return isItalic()?0.21:0.0;
	}

	/**
	 * Filled by pushGraphicsAttributes and read back by popGraphicsAttributes.
	 */
	Object	savedTextAntialiasing;
	Font	savedFont;
	Color	savedColor;

	private void pushGraphicsAttributes(Graphics2D g)
	{
		savedTextAntialiasing = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		savedFont = g.getFont();
		savedColor = g.getColor();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.black);
		g.setFont(this);
	}

	private void popGraphicsAttributes(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedTextAntialiasing);
		g.setFont(savedFont);
		g.setColor(savedColor);
	}

	public GlyphMetrics getShape(Graphics2D g, String s)
	{
		pushGraphicsAttributes(g);
		// The metrics are read only after this font has been set on g, so the render context
		// reflects g's transform and the antialiasing hint set by the push.
		FontMetrics fm = g.getFontMetrics();
		FontRenderContext frc = fm.getFontRenderContext();
		Font f = fm.getFont();
		GlyphVector gv = f.createGlyphVector(frc, s);
		// The outline is taken with the glyph vector placed at (0,0), so the shape's coordinates
		// are relative to the start of the baseline.
		Shape visualBounds = gv.getOutline(0, 0);
		Rectangle2D logicalBounds = gv.getLogicalBounds();
		GlyphMetrics result = new GlyphMetrics(logicalBounds, visualBounds, getItalicShear());
		popGraphicsAttributes(g);
		return result;
	}
}
