package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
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

	/** A file that is no PDF: the title tells the error, the listeners hear of no load, no page is shown. */
	@Test
	public void aFileThatIsNoPDFIsToldAsAnError() {
		final String[] title = { null };
		final int[] loaded = { 0 };
		JDFView view = new JDFView(new PDFFilesController() {
			public void setTitle(String t) {
				title[0] = t;
			}

			public void nextFile() {
			}

			public void prevFile() {
			}
		}, null);
		view.addPDFViewListener(new AbstractPDFView.PDFViewListener() {
			public void pdfLoaded() {
				loaded[0]++;
			}

			public void pdfRendered() {
			}

			public void zoomChanged(double zoom) {
			}
		});
		view.showPDF("examples/pdf/simple/simple.tex", 1);
		assertEquals("examples/pdf/simple/simple.tex(ERROR)", title[0]);
		assertEquals(0, loaded[0]);
		assertEquals(0, view.getCurrentPageNumber());
	}

	/**
	 * The page is centred in the view and scaled down: the matrices and the shape conversion map
	 * as the point and rectangle conversions do.
	 */
	@Test
	public void theMatricesAndShapesMapAsThePointsAndRectangles() {
		JDFView view = view();
		view.showPDF(THREE_PAGES_LETTER, 1);
		view.updateBoundingBoxes();
		assertTrue(view.component_pagebounds.getX() > 0);

		Point2D p = new Point2D.Double(120, 200);
		Point2D expected = view.toPDFCoords(p, 1);
		Point2D mapped = view.toPDFMatrix(1).transform(p, null);
		assertEquals(expected.getX(), mapped.getX(), 0.01);
		assertEquals(expected.getY(), mapped.getY(), 0.01);
		Point2D back = view.toComponentMatrix(1).transform(expected, null);
		assertEquals(p.getX(), back.getX(), 0.01);
		assertEquals(p.getY(), back.getY(), 0.01);

		Rectangle2D r = new Rectangle2D.Double(120, 200, 50, 20);
		Rectangle2D shape = AbstractPDFView.transform_shape(r, view.component_pagebounds, view.pdf_pagebounds).getBounds2D();
		Rectangle2D rect = view.toPDFCoords(r, 1);
		assertEquals(rect.getX(), shape.getX(), 0.01);
		assertEquals(rect.getY(), shape.getY(), 0.01);
		assertEquals(rect.getWidth(), shape.getWidth(), 0.01);
	}
}
