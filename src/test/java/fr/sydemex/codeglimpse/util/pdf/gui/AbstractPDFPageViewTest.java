package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * Loading and page selection of the page views, on JDFView.
 */
public class AbstractPDFPageViewTest {

	private static final String TWO_PAGES_A4 = "examples/pdf/complex/IConSwStates.pdf";
	private static final String THREE_PAGES_LETTER = "src/test/resources/fr/sydemex/codeglimpse/util/pdf/lines.pdf";

	private static JDFView view() {
		JDFView view = new JDFView(null, null);
		view.setSize(400, 500);
		return view;
	}

	@Test
	public void loadingTellsTheListenersThePDFIsLoaded() {
		final int[] loaded = { 0 };
		JDFView view = view();
		view.addPDFViewListener(new AbstractPDFView.PDFViewListener() {
			public void pdfLoaded() {
				loaded[0]++;
			}

			public void pdfRendered() {
			}

			public void zoomChanged(double zoom) {
			}
		});
		view.showPDF(TWO_PAGES_A4, 1);
		assertEquals(1, loaded[0]);
	}

	@Test
	public void pageMinusOneShowsTheLastPageOfTheNewFile() {
		JDFView expected = view();
		expected.showPDF(THREE_PAGES_LETTER, 3);
		expected.updateBoundingBoxes();

		JDFView view = view();
		view.showPDF(TWO_PAGES_A4, 1);
		view.showPDF(THREE_PAGES_LETTER, -1);
		assertEquals(3, view.getCurrentPageNumber());
		// The page shown is the letter page, not the A4 page of the previous file.
		view.updateBoundingBoxes();
		Rectangle2D bounds = view.getPageBounds();
		assertEquals(expected.getPageBounds(), bounds);
	}
}
