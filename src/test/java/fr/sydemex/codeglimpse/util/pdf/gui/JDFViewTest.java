package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.util.TextPosition;
import org.junit.Test;

import fr.sydemex.codeglimpse.animators.InspectionObject;
import fr.sydemex.codeglimpse.util.pdf.PDFTextLines;

public class JDFViewTest {

	private static final String LINES = "src/test/resources/fr/sydemex/codeglimpse/util/pdf/lines.pdf";

	/** The view on a page of lines.pdf: "ab cd" and "ef" on page 1, an image on page 3. */
	static JDFView view(int page) {
		JDFView view = new JDFView(null, null);
		view.setSize(400, 500);
		view.showPDF(LINES, page);
		view.updateBoundingBoxes();
		return view;
	}

	/** The characters of the glyphs, in order. */
	static String text(ArrayList<InspectionObject> glyphs) {
		StringBuilder text = new StringBuilder();
		for (InspectionObject glyph : glyphs)
			text.append(glyph);
		return text.toString();
	}

	/** A character at the place of c whose text, made at run time, is empty. */
	static PDFTextLines.TextCharacter empty(PDFTextLines.TextCharacter c) {
		TextPosition position = new TextPosition() {
			@Override
			public String getCharacter() {
				return new String("");
			}
		};
		Rectangle2D.Float bounds = new Rectangle2D.Float();
		bounds.setRect(c.getBounds());
		return new PDFTextLines.TextCharacter(c.getPage(), bounds, new PDFTextLines.TextPositionFormat(position, new String(""), 0, null,
				null), c.getFontSize(), c.getFontSizeInPt());
	}

	/** Each character gives a glyph, an empty one a space, and each line ends with a newline glyph. */
	@Test
	public void emptyCharactersGiveSpacesEvenFirstInTheirLine() {
		assertEquals("ab cd\nef\n", text(view(1).getGlyphs()));

		JDFView view = view(1);
		PDFTextLines.TextCharacter[] c = view.textlines.getLinesForPage(1).get(0).getCharacters();
		c[2] = empty(c[2]);
		assertEquals("ab cd\nef\n", text(view.getGlyphs()));
		c[0] = empty(c[0]);
		assertEquals(" b cd\nef\n", text(view.getGlyphs()));
	}

	/** A page with a drawing and no text is painted, and gives no glyphs. */
	@Test
	public void aPageWithoutTextIsPaintedAndGivesNoGlyphs() throws Exception {
		File pdf = File.createTempFile("drawing", ".pdf");
		pdf.deleteOnExit();
		org.apache.pdfbox.pdmodel.PDDocument document = new org.apache.pdfbox.pdmodel.PDDocument();
		org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
		document.addPage(page);
		org.apache.pdfbox.pdmodel.edit.PDPageContentStream drawing = new org.apache.pdfbox.pdmodel.edit.PDPageContentStream(document, page);
		drawing.drawLine(100, 100, 200, 200);
		drawing.close();
		document.save(pdf.getPath());
		document.close();

		JDFView view = new JDFView(null, null);
		view.setSize(400, 500);
		view.showPDF(pdf.getPath(), 1);
		BufferedImage image = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		view.paint(g);
		g.dispose();
		assertEquals(0xffffff, image.getRGB(200, 250) & 0xffffff);
		assertEquals("", text(view.getGlyphs()));
	}

	/** A page that holds only an image has no characters to give. */
	@Test
	public void anImagePageGivesNoGlyphs() {
		assertEquals("", text(view(3).getGlyphs()));
	}

	private static JEditorPane findPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JEditorPane) {
				return (JEditorPane) child;
			}
			if (child instanceof Container) {
				JEditorPane p = findPane((Container) child);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The window opens at the size of the image given, even one that takes a while to read (a
	 * large noisy PNG).
	 */
	@Test
	public void mainShowsTheWholeLocalImageGiven() throws Exception {
		BufferedImage noise = new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < noise.getWidth(); x++)
			for (int y = 0; y < noise.getHeight(); y++)
				noise.setRGB(x, y, random.nextInt());
		File image = File.createTempFile("noise", ".png");
		image.deleteOnExit();
		ImageIO.write(noise, "png", image);

		List<Frame> before = Arrays.asList(Frame.getFrames());
		JDFView.main(new String[] { image.getPath() });
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f) && f.isVisible() && findPane(f) != null) {
				frame = (JFrame) f;
			}
		}
		assertNotNull(frame);
		try {
			assertTrue(findPane(frame).getText().contains(image.toURI().toString()));
			assertTrue(frame.getContentPane().getSize().toString(), frame.getContentPane().getWidth() >= 900 && frame.getContentPane().getHeight() >= 700);
		}
		finally {
			final JFrame shown = frame;
			SwingUtilities.invokeAndWait(() -> shown.dispose());
		}
	}
}
