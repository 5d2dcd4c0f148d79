/*
 * Tests a window that compares two PDFs side by side. Keys typed where the focus is turn the pages
 * of both views in step, and move on to the next or previous file at either end. The title shows
 * the path and the page count. A second test saves a copy of lines.pdf with page 1 turned 90 or
 * 270 degrees, paints it off screen in a JPDFPanel and counts the dark pixels. Keys are sent
 * through JPDFWindowTest.type, which waits for a focus owner and then for the event queue to
 * handle the key.
 */
package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

public class JPDFCompareWindowTest {

	/**
	 * Both views must show the same page, and the title must read as the path, three spaces, then
	 * current/total pages.
	 */
	private static void assertPages(JPDFCompareWindow w, String title, int page) {
		assertEquals(title, w.getTitle());
		assertEquals(page, w.pdfviews[0].getCurrentPageNumber());
		assertEquals(page, w.pdfviews[1].getCurrentPageNumber());
	}

	/** Up and Down, typed where the focus is, turn the pages of both views together, then the files. */
	@Test
	public void upAndDownChangePagesThenFiles() throws Exception {
		// The window is built on the event thread, and the one-slot array carries it out of the
		// lambda.
		final JPDFCompareWindow[] window = new JPDFCompareWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new JPDFCompareWindow(new String[] { "examples/pdf/complex/IConSwStates.pdf",
				"examples/pdf/verysimple/verysimple.pdf" }));
		JPDFCompareWindow w = window[0];
		try {
			assertPages(w, "examples/pdf/complex/IConSwStates.pdf   1/2", 1);
			JPDFWindowTest.type(w, KeyEvent.VK_DOWN);
			assertPages(w, "examples/pdf/complex/IConSwStates.pdf   2/2", 2);
			JPDFWindowTest.type(w, KeyEvent.VK_DOWN);
			assertPages(w, "examples/pdf/verysimple/verysimple.pdf   1/1", 1);

			// Back to the previous file, on its last page; then the glyph view takes the focus.
			JPDFWindowTest.type(w, KeyEvent.VK_UP);
			assertPages(w, "examples/pdf/complex/IConSwStates.pdf   2/2", 2);
			SwingUtilities.invokeAndWait(() -> w.pdfviews[1].dispatchEvent(new MouseEvent(w.pdfviews[1], MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false)));
			// Gives the entered event time to take effect before the next key is typed.
			Thread.sleep(300);
			JPDFWindowTest.type(w, KeyEvent.VK_UP);
			assertPages(w, "examples/pdf/complex/IConSwStates.pdf   1/2", 1);
		}
		finally {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}

	/** The PDFBox view draws the text of a page turned a quarter either way inside the panel. */
	@Test
	public void pagesTurnedAQuarterAreDrawnInThePanel() throws Exception {
		for (final int rotation : new int[] { 90, 270 }) {
			final File pdf = File.createTempFile("turned", ".pdf");
			pdf.deleteOnExit();
			// Only the saved temporary copy is turned, so lines.pdf on disk stays as it was.
			PDDocument document = PDDocument.load(new File("src/test/resources/fr/sydemex/codeglimpse/util/pdf/lines.pdf"));
			((PDPage) document.getDocumentCatalog().getAllPages().get(0)).setRotation(rotation);
			document.save(pdf.getPath());
			document.close();

			final int[] dark = { 0 };
			SwingUtilities.invokeAndWait(() -> {
				try {
					JPDFPanel panel = new JPDFPanel(null, null);
					panel.setSize(1000, 800);
					panel.showPDF(pdf.getPath(), 1);
					BufferedImage image = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					panel.paint(g);
					g.dispose();
					// A pixel counts as dark when its low (blue) byte is below 200, so a white
					// background counts as zero.
					for (int x = 0; x < image.getWidth(); x++)
						for (int y = 0; y < image.getHeight(); y++)
							if ((image.getRGB(x, y) & 0xff) < 200)
								dark[0]++;
				}
				catch (java.io.IOException e) {
					// The lambda cannot throw a checked exception, so the error is rethrown as a
					// test failure.
					throw new AssertionError(e);
				}
			});
			assertTrue(rotation + ": " + dark[0], dark[0] > 20);
		}
	}
}
