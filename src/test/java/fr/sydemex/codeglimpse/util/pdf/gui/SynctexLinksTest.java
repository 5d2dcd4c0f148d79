package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A PDF window on examples/pdf/simple with the highlights turned on: the point (189,434) of page 1
 * lies on words of source line 29, and source line 33 is spread over two lines of the page.
 */
public class SynctexLinksTest {

	/** Opens simple.pdf in a PDF window with the highlights turned on. */
	private static JPDFWindow open() throws Exception {
		final JPDFWindow[] window = new JPDFWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new JPDFWindow(new String[] { "examples/pdf/simple/simple.pdf" });
			window[0].pdfview.setHighlightsActivated(true);
		});
		return window[0];
	}

	private static void mouse(AbstractPDFView view, int id, Point2D pdfPoint) {
		Point2D p = view.toComponentCoords(pdfPoint, 1);
		view.dispatchEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1, false,
				MouseEvent.BUTTON1));
	}

	/**
	 * A click on a PDF line opens the source tab at its line with the SyncTeX boxes drawn, and a
	 * click on a source line highlights its boxes in the PDF.
	 */
	@Test
	public void pdfClickOpensTheSourceLineAndSourceClickMarksThePDF() throws Exception {
		final JPDFWindow window = open();
		try {
			SwingUtilities.invokeAndWait(() -> {
				AbstractPDFView view = window.pdfview;
				mouse(view, MouseEvent.MOUSE_PRESSED, new Point2D.Double(189, 434));

				JSourceTextArea area = window.texts.sourceAreas.get("./simple.tex");
				try {
					assertEquals(29 - 1, area.getLineOfOffset(area.getCaretPosition()));
					assertEquals(29, view.synctexBoxes.getFirst().getNode().getLine());

					area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
					area.setCaretPosition(area.getLineStartOffset(33 - 1));
				} catch (javax.swing.text.BadLocationException e) {
					throw new AssertionError(e);
				}
				assertEquals(2, view.synctexBoxes.size());
				assertEquals(33, view.synctexBoxes.getFirst().getNode().getLine());
				assertNotNull(view.highlighted_line);
			});
		} finally {
			window.dispose();
		}
	}

	/**
	 * A drag along words of line 29 selects their columns in the source; a click in the top margin
	 * afterwards leaves that selection as it is.
	 */
	@Test
	public void aClickAwayFromTheTextAfterASelectionLeavesTheSource() throws Exception {
		final JPDFWindow window = open();
		try {
			SwingUtilities.invokeAndWait(() -> {
				AbstractPDFView view = window.pdfview;
				mouse(view, MouseEvent.MOUSE_PRESSED, new Point2D.Double(189, 434));
				mouse(view, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(189, 434));
				mouse(view, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(240, 434));
				mouse(view, MouseEvent.MOUSE_RELEASED, new Point2D.Double(240, 434));
				JSourceTextArea area = window.texts.sourceAreas.get("./simple.tex");
				int start = area.getSelectionStart();
				int end = area.getSelectionEnd();
				assertNotEquals(start, end);

				mouse(view, MouseEvent.MOUSE_PRESSED, new Point2D.Double(300, 60));
				mouse(view, MouseEvent.MOUSE_RELEASED, new Point2D.Double(300, 60));
				assertEquals(start, area.getSelectionStart());
				assertEquals(end, area.getSelectionEnd());
			});
		} finally {
			window.dispose();
		}
	}

	/** The last line of a source without a final newline is read and marked whole. */
	@Test
	public void theLastSourceLineIsReadToItsEnd() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JSourceTextArea area = new JSourceTextArea("simple.pdf", "simple.tex");
			area.setText("ab\ncd");
			assertEquals("ab", area.getLineText(0));
			assertEquals("cd", area.getLineText(1));
			area.highlightLine(1);
			assertEquals("cd", area.getSelectedText());
		});
	}

	/**
	 * A PDF named without a folder, whose source is not found: the source tab opens empty, and its
	 * line is empty.
	 */
	@Test
	public void aSourceNotFoundBesideAPDFNamedWithoutAFolderOpensAnEmptyTab() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JSources texts = new JSources();
			texts.goToSource("simple.pdf", "./missing.tex", 1, 0, 0);
			assertEquals(1, texts.getTabCount());
			assertEquals("", texts.sourceAreas.get("./missing.tex").getText());
			assertEquals("", texts.getLineText("simple.pdf", "./other.tex", 1));
			assertEquals(2, texts.getTabCount());
		});
	}
}
