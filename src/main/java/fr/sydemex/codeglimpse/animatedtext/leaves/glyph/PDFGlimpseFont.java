/*
 * Adapts a PDFRenderer PDFFont, together with a PDFBox TextPosition, to GeneralFont. Size is
 * modelled as a uniform scale relative to the original size from the text position, which is 12
 * when there is none; getInstance builds a copy whose scale is the requested size divided by that
 * original size. getShape draws nothing: it looks up bounds and shape in
 * AbstractPDFView.LogicalBoundsCache by text, base font and rounded scaled size, and uses empty
 * rectangles on a miss. Equality depends on the base font and the original size.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;

import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.pdfbox.util.TextPosition;

public class PDFGlimpseFont implements GeneralFont
{
	private PDFFont			font;
	private AffineTransform	componentMatrix;
	private TextPosition	textPosition;
	private AffineTransform sizeScale = null;
	private float	origSize;

	public PDFGlimpseFont(PDFFont font, AffineTransform componentMatrix, TextPosition textPosition)
	{
		this.font = font;
		this.componentMatrix = componentMatrix;
		this.textPosition = textPosition;
		// The public constructor starts at identity scale; only the private sized constructor
		// replaces it.
		this.sizeScale = AffineTransform.getScaleInstance(1, 1);
		this.origSize = 12;
		if (textPosition != null)
		{
			this.origSize = textPosition.getFontSize();
		}
	}
	
	private PDFGlimpseFont(PDFFont font, AffineTransform componentMatrix, TextPosition textPosition, float size)
	{
		this(font, componentMatrix, textPosition);
		// With an original size of 10, getInstance(15) gives a scale of 1.5 on both axes, and
		// getShape then asks the cache for size round(1.5 × 10) = 15.
		this.sizeScale = AffineTransform.getScaleInstance(size / origSize, size / origSize);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof PDFGlimpseFont))
		{
			return false;
		}
		PDFGlimpseFont f = (PDFGlimpseFont) o;
		// Because getInstance keeps the same text position, and so the same original size, a
		// resized instance still compares equal to the font it came from.
		return f.font.getBaseFont().equals(font.getBaseFont()) && f.origSize == origSize;
	}
	
	@Override
	public boolean equalsIgnoreSize(GeneralFont font)
	{
		if(!(font instanceof PDFGlimpseFont))
		{
			return false;
		}
		PDFGlimpseFont f = (PDFGlimpseFont) font;
		return f.font.getBaseFont().equals(this.font.getBaseFont());
	}
	
	@Override
	public int hashCodeIgnoreSize()
	{
		return font.hashCode();
	}
	
	public GeneralFont getInstance(int size)
	{
		return new PDFGlimpseFont(font, componentMatrix, textPosition, size);
	}

	public GlyphMetrics getShape(Graphics2D g, String s)
	{
		// Bounds and shape come from the cache, looked up by text, base font and scaled size
		AbstractPDFView.LogicalBoundsAndShape bounds = AbstractPDFView.LogicalBoundsCache.getLogicalBounds(s, font.getBaseFont(), (int) Math.round(sizeScale.getScaleX()*origSize));
		// On a cache miss both the bounds and the shape are empty rectangles, so the metrics carry
		// zero-size bounds rather than null.
		if(bounds == null) bounds = new AbstractPDFView.LogicalBoundsAndShape(new Rectangle2D.Double(), new Rectangle2D.Double());
		// A shear of 0 makes the slanted visual box equal to the shape's upright bounds.
		return new GlyphMetrics(bounds.getLogicalBounds(), bounds.getShape(), 0.0);
	}

	/**
	 * Fetches glyphs for s and falls back to ch when none come back or when every glyph has empty
	 * bounds. When only some glyphs are empty, ch's glyphs are appended to the list.
	 */
	private List<PDFGlyph> getCorrectGlyphs(PDFFont font, String s, String ch)
	{
		List<PDFGlyph> glyphs = null;
		try
		{
			glyphs = font.getGlyphs(s);
			if (glyphs == null || glyphs.isEmpty())
			{
				glyphs = font.getGlyphs(ch);
			}
			else
			{
				boolean hasBadGlyph = false;
				boolean allBadGlyph = true;
				for (PDFGlyph g : glyphs)
				{
					Rectangle2D b = g.getShape().getBounds();
					// A glyph counts as bad when the integer bounds of its shape are all zero.
					if (b.getX() == 0 && b.getY() == 0 && b.getWidth() == 0 && b.getHeight() == 0)
					{
						hasBadGlyph = true;
					}
					else
					{
						allBadGlyph = false;
					}
				}
				if (allBadGlyph)
				{
					glyphs = font.getGlyphs(ch);
				}
				else if (hasBadGlyph)
				{
					glyphs.addAll(font.getGlyphs(ch));
				}
			}
		}
		catch(Exception e)
		{
			// Any failure retries with ch. If that also throws, the result is whatever glyphs held,
			// which may be null.
			try
			{
				glyphs = font.getGlyphs(ch);
			}
			catch(Exception e1)
			{
			}
		}
		return glyphs;
	}
}
