/*
 * Defines how a font is compared with and without its size, derived at a new size, and used to
 * measure a string into GlyphMetrics.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import java.awt.Graphics2D;

public interface GeneralFont
{
	public abstract boolean equals(Object o);
	
	public abstract boolean equalsIgnoreSize(GeneralFont font);
	
	public abstract int hashCodeIgnoreSize();
	
	public abstract GeneralFont getInstance(int size);
	
	public abstract GlyphMetrics getShape(Graphics2D g, String s);
}
