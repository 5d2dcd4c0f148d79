package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Measuring text with an AWT font, as the animated-text programs and the editors do for each glyph.
 */
public class AWTFontTest {

	/**
	 * The visual bounds of a string cover all its glyphs, and measuring leaves the caller's colour
	 * as it was.
	 */
	@Test
	public void shapeCoversTheWholeStringAndKeepsTheColour() {
		AWTFont font = new AWTFont("SansSerif", Font.PLAIN, 30);
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setColor(Color.red);
		double one = font.getShape(g, "a").getVisualBounds().getWidth();
		double two = font.getShape(g, "aa").getVisualBounds().getWidth();
		assertTrue(one + " " + two, two > 1.5 * one);
		assertEquals(Color.red, g.getColor());
	}
}
