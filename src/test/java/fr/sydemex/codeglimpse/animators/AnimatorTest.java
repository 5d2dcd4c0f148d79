package fr.sydemex.codeglimpse.animators;

import static org.junit.Assert.assertEquals;

import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.AWTFont;
import fr.sydemex.codeglimpse.mapping.IndexMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The paragraphs an animator builds from the inspected characters of both views and their mapping.
 */
public class AnimatorTest {

	/**
	 * "a b" mapped character by character onto a rendering whose blank was not inspected (no
	 * glyph): the blank stays out, and the paragraph holds "a" and "b".
	 */
	@Test
	public void aBlankMappedOntoACharacterWithoutGlyphStaysOutOfTheParagraph() {
		TextComponentAnimator animator = new TextComponentAnimator();
		animator.codeview = animator.renderedview = new Object();
		animator.codeText = animator.renderedText = "a b";
		animator.codeObjects = glyphs(0);
		animator.renderedObjects = glyphs(100);
		animator.renderedObjects.set(1, null);
		animator.indexMap = new IndexMap(10);
		for (int i = 0; i < 3; i++)
			animator.indexMap.map(i, i);
		animator.paragraphBuildingTask.run();
		assertEquals(1, animator.paragraphs0.size());
		assertEquals(2, animator.paragraphs1.get(0).objects.size());
	}

	private static ArrayList<InspectionObject> glyphs(int y) {
		AWTFont font = new AWTFont("SansSerif", Font.PLAIN, 12);
		return new ArrayList<InspectionObject>(Arrays.asList(new Glyph("a", new Rectangle(0, y, 7, 14), font, Color.black),
				new Glyph(" ", new Rectangle(7, y, 4, 14), font, Color.black), new Glyph("b", new Rectangle(11, y, 7, 14), font, Color.black)));
	}
}
