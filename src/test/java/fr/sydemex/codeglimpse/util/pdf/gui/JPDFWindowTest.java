package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JPDFWindowTest {

	@Test
	public void zoomsAndStepsThroughTheFiles() throws Exception {
		final JPDFWindow[] window = new JPDFWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new JPDFWindow(new String[] { "examples/pdf/verysimple/verysimple.pdf",
						"examples/pdf/complex/IConSwStates.pdf" });
			}
		});
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JPDFWindow w = window[0];
					assertEquals("examples/pdf/verysimple/verysimple.pdf   (1 pages)", w.getTitle());
					assertTrue(w.pdfview.getPlainText().startsWith("1 Hello\nThis is a very simple document."));

					Dimension before = w.pdfview.getPreferredSize();
					w.pdfview.setZoom(w.pdfview.getZoom() + 0.1);
					assertTrue(w.pdfview.getPreferredSize().height > before.height);

					w.nextFile();
					assertEquals("examples/pdf/complex/IConSwStates.pdf   (2 pages)", w.getTitle());
					w.nextFile();
					assertEquals("examples/pdf/complex/IConSwStates.pdf   (2 pages)", w.getTitle());
					w.prevFile();
					assertEquals("examples/pdf/verysimple/verysimple.pdf   (1 pages)", w.getTitle());
				}
			});
		}
		finally {
			window[0].dispose();
		}
	}
}
