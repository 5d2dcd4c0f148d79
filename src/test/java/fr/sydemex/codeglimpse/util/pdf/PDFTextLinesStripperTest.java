package fr.sydemex.codeglimpse.util.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text-line rules the PDF views rest on, on lines.pdf (made by pdflatex from lines.tex beside
 * it): page 1 holds the lines "ab cd" and "ef", page 2 the word "fine", page 3 a 40 x 24 pt image.
 */
public class PDFTextLinesStripperTest {

	private static PDFTextLines lines;

	@BeforeClass
	public static void extract() throws Exception {
		PDDocument document = PDDocument.load(new File(PDFTextLinesStripperTest.class.getResource("lines.pdf").toURI()));
		lines = new PDFTextLinesStripper().getTextLines(document);
		// The views read the lines once the document is closed.
		document.close();
	}

	@Test
	public void aTwoLinePageGivesTwoLinesWithTheirCharactersInOrder() {
		ArrayList<PDFTextLines.TextLine> page = lines.getLinesForPage(1);
		assertEquals(2, page.size());
		PDFTextLines.TextLine first = page.get(0);
		assertEquals("ab cd", first.getText());
		PDFTextLines.TextCharacter[] c = first.getCharacters();
		assertEquals(5, c.length);
		assertEquals("a", c[0].getCharacter());
		// The word gap is a character without text, between the two words.
		assertNull(c[2].getCharacter());
		assertTrue(c[0].getBounds().getX() < c[1].getBounds().getX());
		assertTrue(c[1].getBounds().getMaxX() <= c[3].getBounds().getX());
		assertEquals("ef", page.get(1).getText());
		// y grows downward, and the font outlives the document.
		assertTrue(first.getBounds().getMaxY() < page.get(1).getBounds().getY());
		assertTrue(first.getFont().getBaseFont().endsWith("CMR10"));
		assertEquals("ab cd\nef", lines.getPlainText(1));
	}

	@Test
	public void aLigatureGivesSingleCharacters() {
		PDFTextLines.TextCharacter[] c = lines.getLinesForPage(2).get(0).getCharacters();
		// "fine" is drawn as the glyphs "fi", "n" and "e".
		assertEquals(3, c.length);
		assertEquals("fi", c[0].getCharacter());
		for (PDFTextLines.TextCharacter ch : c) {
			assertEquals(1, ch.getOrigCharacter().length());
		}
		assertEquals("ne", c[1].getOrigCharacter() + c[2].getOrigCharacter());
	}

	@Test
	public void anImageGivesAnImageLine() {
		PDFTextLines.TextLine image = lines.getLinesForPage(3).get(0);
		assertEquals(PDFTextLines.IMG_TAG, image.getText());
		assertTrue(image.isSpecialObject());
		assertEquals(0, image.getCharacters().length);
		assertEquals(40, image.getBounds().getWidth(), 0.01);
		assertEquals(24, image.getBounds().getHeight(), 0.01);
		// At the top of the page, with y growing downward.
		assertTrue(image.getBounds().getY() < 396);
		assertEquals("#", lines.getPlainText(3));
	}
}
