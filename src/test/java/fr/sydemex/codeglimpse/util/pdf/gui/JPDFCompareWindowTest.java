package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JPDFCompareWindowTest {

	private static void press(AbstractPDFPageView view, int key) {
		view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	public void upAndDownChangePagesThenFiles() throws Exception {
		final JPDFCompareWindow[] window = new JPDFCompareWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new JPDFCompareWindow(new String[] { "examples/pdf/complex/IConSwStates.pdf",
						"examples/pdf/verysimple/verysimple.pdf" });
			}
		});
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JPDFCompareWindow w = window[0];
					AbstractPDFPageView glyphs = w.pdfviews[1];
					assertEquals("examples/pdf/complex/IConSwStates.pdf   1/2", w.getTitle());

					press(glyphs, KeyEvent.VK_DOWN);
					assertEquals("examples/pdf/complex/IConSwStates.pdf   2/2", w.getTitle());
					press(glyphs, KeyEvent.VK_DOWN);
					assertEquals("examples/pdf/verysimple/verysimple.pdf   1/1", w.getTitle());
					assertEquals(1, w.pdfviews[0].getCurrentPageNumber());

					// Back to the previous file, on its last page, in both views.
					press(glyphs, KeyEvent.VK_UP);
					assertEquals("examples/pdf/complex/IConSwStates.pdf   2/2", w.getTitle());
					assertEquals(2, w.pdfviews[0].getCurrentPageNumber());
					assertEquals(2, glyphs.getCurrentPageNumber());
					press(glyphs, KeyEvent.VK_UP);
					assertEquals("examples/pdf/complex/IConSwStates.pdf   1/2", w.getTitle());
				}
			});
		}
		finally {
			window[0].dispose();
		}
	}
}
