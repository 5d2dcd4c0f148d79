package fr.sydemex.codeglimpse.uistdemos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

/**
 * The UIST LaTeX editor loads each example with its options (wp, cp, fs), compiles it and shows
 * its PDF.
 */
public class LatexEditorDemoTest {

	/**
	 * The job: choosing "Equation 2" (wp=no, cp=yes, fs=20) shows its compiled equation and applies
	 * the row's options.
	 */
	@Test
	public void exampleIsCompiledAndItsOptionsApplied() throws Exception {
		final LatexEditorDemo demo = new LatexEditorDemo();
		demo.setSize(Constants.LATEX_UIST_DEMO_SIZE);
		demo.setVisible(true);
		// The editor starts its scheduler on its first paint, which Xvfb does not always ask for
		// when a window opens where another one was closed.
		demo.repaint();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					demo.setExample(2);
				}
			});
			final AbstractPDFView pdf = (AbstractPDFView) demo.getRenderedComponent();
			Callable<Boolean> shown = () -> pdf.getPlainText().contains("r=0");
			for (int i = 0; i < 600 && !shown.call(); i++)
				Thread.sleep(100);
			assertTrue(shown.call());
			assertTrue(demo.getCodeComponent().getText().contains("\\int_{r=0}^R"));

			StyledDocument doc = (StyledDocument) demo.getCodeComponent().getDocument();
			assertEquals(20, StyleConstants.getFontSize(doc.getCharacterElement(0).getAttributes()));
			assertTrue(((JCheckBoxMenuItem) demo.getJMenuBar().getMenu(1).getItem(4)).isSelected());
			assertFalse(((JCheckBoxMenuItem) demo.getJMenuBar().getMenu(1).getItem(6)).isSelected());
		} finally {
			demo.compiler.stopCompilerThread();
			demo.getScheduler().stop(true);
			demo.dispose();
		}
	}
}
