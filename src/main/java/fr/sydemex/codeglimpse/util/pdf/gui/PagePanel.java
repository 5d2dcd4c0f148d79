package fr.sydemex.codeglimpse.util.pdf.gui;

import com.sun.pdfview.PDFPage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

/**
 * A page view that renders one PDFRenderer page into an image fitted and centred in the panel.
 */
public abstract class PagePanel extends AbstractPDFPageView {

	private static final long serialVersionUID = 2164793567915437291L;

	/** The page being shown */
	private PDFPage currentPage = null;

	/** The image of the page being rendered */
	private Image currentImage = null;

	/** The transform from image space back to PDF space */
	protected AffineTransform currentXform = null;

	/** The part of the page to show, in PDF space, or null for the whole page */
	protected Rectangle2D clip = null;

	/** The clip of the last image */
	protected Rectangle2D prevClip = null;

	/** The size of the last image */
	protected Dimension prevSize = null;

	/** The size of currentImage, which subclasses do not change */
	private Dimension imageSize = null;

	/** Where the image was last drawn, for the partial repaints */
	private int offx = 0;
	private int offy = 0;

	public PagePanel(PDFFilesController pdfFilesController, JSources sources) {
		super(pdfFilesController, sources);
	}

	/**
	 * Shows a page: its image is rendered for the current panel size and the panel repainted.
	 */
	public synchronized void showPage(PDFPage page) {
		// The render of the previous image is no longer wanted.
		if (currentPage != null && prevSize != null) {
			currentPage.stop(prevSize.width, prevSize.height, prevClip);
		}
		currentPage = page;
		renderImage();
		repaint();
	}

	/**
	 * Asks PDFRenderer for an image of the current page fitting in the panel; the image arrives
	 * through imageUpdate. Nothing is asked while the panel has no size.
	 */
	private void renderImage() {
		if (currentPage == null) {
			currentImage = null;
			clip = null;
			currentXform = null;
			return;
		}
		Dimension size = getSize();
		if (size.width + size.height == 0) {
			return;
		}
		Rectangle2D useClip = clip;
		if (clip != null && currentXform != null) {
			useClip = currentXform.createTransformedShape(clip).getBounds2D();
		}
		Dimension pageSize = currentPage.getUnstretchedSize(size.width, size.height, useClip);
		currentImage = currentPage.getImage(pageSize.width, pageSize.height, useClip, this);
		// Kept inverted, so that it maps image space back to PDF space.
		currentXform = currentPage.getInitialTransform(pageSize.width, pageSize.height, useClip);
		try {
			currentXform = currentXform.createInverse();
		}
		catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		prevClip = useClip;
		prevSize = pageSize;
		imageSize = pageSize;
	}

	/**
	 * Returns the size of the last image, or null before any.
	 */
	public Dimension getCurSize() {
		return prevSize;
	}

	/**
	 * Draws the page image centred in the panel, rendering it again when the panel size no longer
	 * fits it.
	 */
	@Override
	protected void drawPDF(Graphics2D g, double zoom) throws PDFRenderingException {
		if (currentPage == null) {
			return;
		}
		Dimension size = getSize();
		// A fitted image touches two sides of the panel and stays inside the other two.
		if (currentImage == null
				|| !((imageSize.width == size.width && imageSize.height <= size.height) || (imageSize.height == size.height && imageSize.width <= size.width))) {
			renderImage();
		}
		if (currentImage == null) {
			return;
		}
		offx = (size.width - imageSize.width) / 2;
		offy = (size.height - imageSize.height) / 2;
		g.drawImage(currentImage, offx, offy, this);
	}

	/**
	 * Repaints the part of the image that arrived, or all of it once complete; returns false when
	 * no more updates are needed.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & ImageObserver.SOMEBITS) != 0) {
			repaint(x + offx, y + offy, width, height);
		}
		else if ((infoflags & ImageObserver.ALLBITS) != 0) {
			repaint();
		}
		return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
	}

	/**
	 * Returns the bounds of the page in the panel.
	 */
	@Override
	public Rectangle2D getPageBounds() {
		return new Rectangle(component_pagebounds.getBounds());
	}
}
