package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JPDFCompareWindowTest {

	private static void assertPages(JPDFCompareWindow w, String title, int page) {
		assertEquals(title, w.getTitle());
		assertEquals(page, w.pdfviews[0].getCurrentPageNumber());
		assertEquals(page, w.pdfviews[1].getCurrentPageNumber());
	}

	/** Up and Down, typed where the focus is, turn the pages of both views together, then the files. */
	@Test
	public void upAndDownChangePagesThenFiles() throws Exception {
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
			Thread.sleep(300);
			JPDFWindowTest.type(w, KeyEvent.VK_UP);
			assertPages(w, "examples/pdf/complex/IConSwStates.pdf   1/2", 1);
		}
		finally {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}
}
