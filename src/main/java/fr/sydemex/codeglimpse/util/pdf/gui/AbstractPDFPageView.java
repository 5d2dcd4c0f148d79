package fr.sydemex.codeglimpse.util.pdf.gui;

import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 
 * Un composant d'affichage graphique pour un document PDF, avec support pour la navigation par page.
 *
 */
public abstract class AbstractPDFPageView extends AbstractPDFView {

	private static final long serialVersionUID = -3640276496836261949L;
	protected Rectangle2D component_pagebounds = null;
	protected Rectangle2D pdf_pagebounds = null;	
	protected int currentPageNumber=1;

	protected AbstractPDFPageView(PDFFilesController controller,JSources sources) {
		super(controller,sources);
	}




	// PDF LOADING AND DISPLAY %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%

	@Override
	public void showPDF(final String path){
		// Default behaviour : go to the first page
		showPDF(path,1);
	}

	/**
	 * Displays a new PDF file and moves to the specified page in that document.
	 * @param path The pdf file path.
	 * @param pageNumber The document page to display or -1 for the last page.
	 */
	public void showPDF(final String path,int pageNumber){
		try {
			loadPDF(path);
			// Page selection
			if(pageNumber==-1){
				pageNumber = numPages;
			}
			if(pageNumber>=1 && pageNumber<=numPages){
				showPage(pageNumber);
				
			}
			this.currentPageNumber = pageNumber;

			if(pdfFilesController!=null){
				// Title format, e.g. "a.pdf   3/12".
				pdfFilesController.setTitle(path+"   "+currentPageNumber+"/"+numPages);
			}
		} catch (PDFLoadingException e) {
			e.printStackTrace();	
			// Zero marks a failed load; since it is not above 1, the up key then goes to the
			// previous file.
			this.currentPageNumber =0;
		}
	}


	/**
	 * Needs to be called after loading the pdf document to place the current page on the screen, once the appropriate paint userSpace has been set.
	 */
	public abstract void showPage(int pageNumber);
	
	
	/**
	 * Returns the page bounds for the currently displayed page.
	 */
	public abstract Rectangle2D getPageBounds() ;

	
	/**
	 * Returns the number of the currently displayed page
	 */
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}




	// TRANSFORMS %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	

	/**
	 * Returns the plain text of the currently displayed page.
	 */
	@Override
	public String getPlainText(){
		// With no text lines loaded, the result is an empty string, never null.
		if(textlines==null) return "";
		return textlines.getPlainText(currentPageNumber);
	}

	/**
	 * The page argument is ignored: only the displayed page has bounds, so every conversion below
	 * maps through the current page.
	 */
	@Override
	protected Rectangle2D getComponentPageBounds(int page) {
		return component_pagebounds;
	}

	@Override
	protected Rectangle2D getPDFPageBounds(int page) {
		return pdf_pagebounds;
	}

	/**
	 * Component space to PDF space; the methods that go the other way swap the two rectangles.
	 */
	@Override
	protected Rectangle2D toPDFCoords(final Rectangle2D r,int page) {
		return transform_rect(r,component_pagebounds,pdf_pagebounds);
	}

	@Override
	protected Rectangle2D toComponentCoords(final Rectangle2D r,int page) {
		return transform_rect(r,pdf_pagebounds,component_pagebounds);
	}

	@Override
	protected Shape toComponentCoords(Shape s,int page){
		return transform_shape(s, pdf_pagebounds, component_pagebounds);
	}

	@Override
	protected Point2D toPDFCoords(final Point2D p,int page){
		return transform_point(p,component_pagebounds,pdf_pagebounds);
	}

	@Override
	protected Point2D toComponentCoords(final Point2D p,int page){
		return transform_point(p, pdf_pagebounds,component_pagebounds);
	}

	@Override
	protected float toComponentX(float x,int page){
		return transform_x(x, pdf_pagebounds, component_pagebounds);
	}

	@Override
	protected float toComponentY(float y,int page){
		return transform_y(y, pdf_pagebounds, component_pagebounds);
	}
	
	@Override
	public AffineTransform toComponentMatrix(int page) {
		return transformMatrix(pdf_pagebounds, component_pagebounds);
	}

	@Override
	public AffineTransform toPDFMatrix(int page) {
		return transformMatrix(component_pagebounds,pdf_pagebounds);
	}


	@Override
	public void keyPressed(final KeyEvent e) {
		// This is cleared on every key press, including keys not handled below.
		foundBounds=null;

		// On the first page, up leaves the document for the previous file instead of staying put.
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			if(currentPageNumber>1){
				showPDF(currentDocumentPath, currentPageNumber-1);
			}else {
				if(pdfFilesController!=null) pdfFilesController.prevFile();
			}
		}

		// On the last page, down moves on to the next file.
		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			if(currentPageNumber<numPages){
				showPDF(currentDocumentPath, currentPageNumber+1);
			}else {
				if(pdfFilesController!=null) pdfFilesController.nextFile();
			}
		}

	}

}
