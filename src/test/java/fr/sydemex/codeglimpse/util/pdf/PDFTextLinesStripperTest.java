package fr.sydemex.codeglimpse.util.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.TextPosition;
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

	/** A query over two characters of a line unites their boxes and leaves each box as it was. */
	@Test
	public void anAreaQueryLeavesTheCharacterBoundsAsTheyWere() {
		PDFTextLines.TextCharacter[] c = lines.getLinesForPage(1).get(0).getCharacters();
		Rectangle2D a = (Rectangle2D) c[0].getBounds().clone();
		Rectangle2D area = a.createUnion(c[1].getBounds());
		Rectangle2D bounds = new Rectangle2D.Double();
		Vector<PDFTextLines.TextCharacter> found = new Vector<PDFTextLines.TextCharacter>();
		assertEquals("ab", lines.getTextInArea(1, area, bounds, found));
		assertEquals(area, bounds);
		assertEquals(a, c[0].getBounds());
	}

	/**
	 * An area as narrow as the "f" of "ef", reaching up over "ab cd" whose letters are wider: only
	 * the "f" is found, and the bounds are its box.
	 */
	@Test
	public void anAreaQueryGivesTheBoundsOfTheMatchedCharactersOnly() {
		ArrayList<PDFTextLines.TextLine> page = lines.getLinesForPage(1);
		Rectangle2D f = page.get(1).getCharacters()[1].getBounds();
		Rectangle2D area = new Rectangle2D.Double(f.getX(), page.get(0).getBounds().getY(), f.getWidth(),
				f.getMaxY() - page.get(0).getBounds().getY());
		Rectangle2D bounds = new Rectangle2D.Double();
		Vector<PDFTextLines.TextCharacter> found = new Vector<PDFTextLines.TextCharacter>();
		assertEquals("f", lines.getTextInArea(1, area, bounds, found));
		assertEquals(f, bounds);
	}

	/**
	 * A line kept as text alone, without characters, counts its whole text in the page offsets and
	 * has no characters to find; a character whose text is empty reads as a space.
	 */
	@Test
	public void aLineWithoutCharactersKeepsTheOffsetsAndTheQueries() {
		PDFTextLines own = new PDFTextLines();
		own.addLine(new PDFTextLines.TextLine("abc", null, 1, new Rectangle2D.Float(0, 0, 30, 10), null));
		own.addLine(new PDFTextLines.TextLine(PDFTextLines.IMG_TAG, null, 1, new Rectangle2D.Float(0, 20, 40, 24),
				new PDFTextLines.TextCharacter[0]));
		TextPosition empty = new TextPosition() {
			@Override
			public String getCharacter() {
				return new String("");
			}
		};
		own.addLine(new PDFTextLines.TextLine("x y", null, 1, new Rectangle2D.Float(0, 50, 30, 10), new PDFTextLines.TextCharacter[] {
				lines.getLinesForPage(1).get(1).getCharacters()[0],
				new PDFTextLines.TextCharacter(1, new Rectangle2D.Float(10, 50, 5, 10), new PDFTextLines.TextPositionFormat(empty,
						new String(""), 0, null, null), 10, 10),
				lines.getLinesForPage(1).get(1).getCharacters()[1] }));
		assertEquals("abc\n#\ne f", own.getPlainText(1));
		assertEquals(PDFTextLines.IMG_TAG, own.getSpecialText(1, 4));

		Rectangle2D bounds = new Rectangle2D.Double();
		Vector<PDFTextLines.TextCharacter> found = new Vector<PDFTextLines.TextCharacter>();
		assertEquals("", own.getTextInArea(1, new Rectangle2D.Float(0, 0, 30, 10), bounds, found));
		assertTrue(found.isEmpty());
	}
}
