package fr.sydemex.codeglimpse.util.pdf.gui;

import fr.sydemex.codeglimpse.animators.InspectionObject;
import fr.sydemex.codeglimpse.util.pdf.BufferedPageDrawer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * PDFBox page view that fits the page to the panel, draws through a back buffer and offers no
 * glyph inspection.
 */
public class JPDFPanel extends AbstractPDFPageView
{
	private static final long serialVersionUID = 6230439576104062025L;

	//The main PDFBox objects
	private PDDocument currentDocument;
	private PDPage currentPage;
	private List pages;
	
	private BufferedPageDrawer drawer = null;
	
	//Info about the current drawing scale
	private Dimension drawDimension = null;
	private float drawScale = 1;
	
	// Resizing System
	private boolean needUpdate = false;
	/**
	 * True while resizing; a red placeholder cross is drawn instead of the page until the timer
	 * fires.
	 */
	private boolean notDraw = false;
	private Timer resizeTimer;
	
	public JPDFPanel(PDFFilesController pdfFilesController, JSources synctex_sourcesManager) throws IOException
	{	
		super(pdfFilesController, synctex_sourcesManager);
		
		//Instantiate the backbuffer
		drawer = new BufferedPageDrawer();
		
		currentDocument = null;
		pages = null;
		currentPage = null;
		
		this.setBackground(Color.WHITE);
		
		// With no page yet, the scale is 1 and the dimension is the current panel size.
		adaptDrawingScale();
		
		/*
		 * This Timer handles the smooth-resizing 
		 * Whilst the user drags the window, only a placeholder is drawn;
		 * When the timer fires, needUpdate is set to true and the page is drawn again.
		 */
		resizeTimer = new Timer(500, new ActionListener()	//500 ms
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				notDraw = false;
				resizeTimer.stop();
				needUpdate = true;
				repaint();
			}
        });
		
	}

	@Override
	public ArrayList<InspectionObject> getGlyphs()
	{
		return new ArrayList<InspectionObject>();
	}

	@Override
	public int doLoadPDF(String filename) throws PDFLoadingException
	{
	    try
	    {
	    	// The previous document is closed before the next one is loaded.
	    	if(this.currentDocument != null) this.currentDocument.close();
	    	this.currentDocument = null;
	    	this.currentPage = null;
	    	
	        this.currentDocument = PDDocument.load(filename);

	    	this.pages = this.currentDocument.getDocumentCatalog().getAllPages();
	    	
			// A null page list counts as zero pages.
			if(this.pages == null) return 0;
			
	    	return pages.size();
		}
		catch (IOException e)
		{
			e.printStackTrace();

			this.currentDocument = null;
			this.pages = null;
	    	this.currentPage = null;
		    
			throw new PDFLoadingException(filename);
		}
	    
	}

	@Override
	public void showPage(int pgnum)
	{
		if(this.numPages == 0)
		{
			// With no pages, page 1 with a null page is shown, which draws the placeholder cross.
			this.currentPageNumber = 1;

			showPage((PDPage)null);
			return;
		}
		
		synctexBoxes.clear();
		highlighted_line = null;
		
		// Page numbers are 1-based: 1 to numPages is kept, -1 means the last page, and anything
		// else falls back to 1, e.g. 7 of 5 gives 1.
		this.currentPageNumber = 1;
		
		if(pgnum-1 >= 0 && pgnum-1 < this.numPages)
			this.currentPageNumber = pgnum;
		else if(pgnum == -1)
			this.currentPageNumber = this.numPages;

		PDPage p = (PDPage)pages.get(this.currentPageNumber-1);
		
		showPage(p);
	}

	/**
	 * Show the PDPage in the page viewer component.
	 *
	 * @param page the PDPage to show
	 */
	private void showPage(PDPage page)
	{
		// An identity check: the same PDPage object skips the title update and the redraw.
		if(this.currentPage == page)	return; //Don't try to render the same page twice!!!!!!!!!!
		
		this.currentPage = page;
		adaptDrawingScale();
		 
		// Tells the drawer to rebuild its buffer instead of reusing it.
		needUpdate = true;
		
		if(pdfFilesController != null) pdfFilesController.setTitle(currentDocumentPath + "   " + currentPageNumber + "/" + numPages);
		
		repaint();
	}
	
	/**
	 * Compute the drawing dimensions and scale based on the current page and the size of the panel we're drawing into
	 */
	private void adaptDrawingScale()
	{
		if(currentPage == null)
		{
			drawDimension = new Dimension(this.getWidth(), this.getHeight());
			drawScale = 1;
			return;
		}			
		
		this.drawDimension = this.currentPage.findMediaBox().createDimension();
		// At 90 or 270 degrees width and height are swapped; upright, 612x792 in an 800x600 panel
		// gives min(1.31, 0.76) = 0.76.
		int rot = this.currentPage.findRotation();

		this.drawScale = 1;

		//Calculate the scale to apply, so that the page fits exactly in the viewer:
		if(rot == 90 || rot == 270)	//Check rotation to ensure that the PDF page is right according to his rotation
			this.drawScale = Math.min((float)this.getWidth()/(float)this.drawDimension.height, (float)this.getHeight()/this.drawDimension.width);
		else
			this.drawScale = Math.min((float)this.getWidth()/(float)this.drawDimension.width, (float)this.getHeight()/(float)this.drawDimension.height);
	}

	@Override
	public void drawPDF(Graphics2D g, double zoom)
	{
		try {

			//If no page is given, render a simple cross on a white rectangle representing the page
			if(currentPage == null)
			{
			    // Centres the scaled page, with the offset rounded to whole pixels.
			    g.translate((float)Math.round((this.getWidth() - this.drawScale*(float)this.drawDimension.width)/2),
			    		(float)Math.round((this.getHeight() - this.drawScale*(float)this.drawDimension.height)/2));
				g.scale(this.drawScale, this.drawScale);
				
				g.setColor(Color.RED);
				g.drawLine(1, 1, this.drawDimension.width-1, this.drawDimension.height-1);
				g.drawLine(this.drawDimension.width-1, 1, 1, this.drawDimension.height-1);
				g.drawRect(1, 1, this.drawDimension.width-2, this.drawDimension.height-2);
			}
			else	//Draw the PDF page
			{
				int rot = this.currentPage.findRotation();

				//Perform some transformations in order to have a good page rendering (principally for the rotation of a page)
				if(rot == 90 || rot == 270)	//Check rotation to ensure that the PDF page is right according to his rotation
				{
				    g.translate((float)Math.round((this.getWidth() - this.drawScale*(float)this.drawDimension.height)/2),
				    		(float)Math.round((this.getHeight() - this.drawScale*(float)this.drawDimension.width)/2));
					g.scale(this.drawScale, this.drawScale);
					// After scaling, shifting right by the page height keeps a 90 degree rotation
					// about the origin inside the centred area, and shifting down by the page width
					// a 270 degree one.
					g.translate(rot == 90 ? this.drawDimension.height : 0, rot == 270 ? this.drawDimension.width : 0);
				    g.rotate(Math.toRadians(rot));
				}
				else
				{
				    g.translate((float)Math.round((this.getWidth() - this.drawScale*(float)this.drawDimension.width)/2),
				    		(float)Math.round((this.getHeight() - this.drawScale*(float)this.drawDimension.height)/2));
					g.scale(this.drawScale, this.drawScale);
				}
				
				//Case in which the window is smoothly resized
				if(notDraw)
				{
					g.setColor(Color.RED);
					g.drawLine(1, 1, this.drawDimension.width-1, this.drawDimension.height-1);
					g.drawLine(this.drawDimension.width-1, 1, 1, this.drawDimension.height-1);
					g.drawRect(1, 1, this.drawDimension.width-2, this.drawDimension.height-2);
				}
				else	//Case in which the page is completely resized
				{
					// Draw the background
					g.setColor(this.getBackground());
					g.fillRect(0, 0, this.drawDimension.width, this.drawDimension.height);
					
					//Draw the page
					drawer.drawPage(g, currentPage, drawDimension, needUpdate);
					// Later repaints reuse the buffer until the page or size changes.
					needUpdate = false;
				}

			}
			
		} catch (IOException e) {	e.printStackTrace();	}
	}

	@Override
	public Rectangle2D getPageBounds()
	{
		// Relies on updateBoundingBoxes having run; getBounds rounds outward to whole pixels.
		return new Rectangle(component_pagebounds.getBounds());
	}

	@Override
	public void updateBoundingBoxes()
	{
		if(currentPage == null) return;
		
		int rot = this.currentPage.findRotation();

		if(rot == 90 || rot == 270)	//Check rotation to ensure that the PDF page is right according to his rotation
		{
				int x = Math.round((this.getWidth() - this.drawScale*(float)this.drawDimension.height)/2);
				int y = Math.round((this.getHeight() - this.drawScale*(float)this.drawDimension.width)/2);
				// When rotated, the on-screen width is the scaled page height.
				this.component_pagebounds = new Rectangle2D.Float(x, y, this.drawScale*(float)this.drawDimension.height, this.drawScale*(float)this.drawDimension.width);
		}
		else
		{
			int x = Math.round((this.getWidth() - this.drawScale*(float)this.drawDimension.width)/2);
			int y = Math.round((this.getHeight() - this.drawScale*(float)this.drawDimension.height)/2);
			this.component_pagebounds = new Rectangle2D.Float(x, y, this.drawScale*(float)this.drawDimension.width, this.drawDimension.height*this.drawScale);
		}

		//Set the PDF page Bounds
		this.pdf_pagebounds = new Rectangle2D.Float(0, 0, this.drawDimension.width, this.drawDimension.height);
	}

	/**
	 * Zoom is ignored here; the page always fits the panel.
	 */
	@Override
	protected void doSetZoom(double value) {
		
	}

	@Override
	protected int getPageAt(Point2D p) 
	{
		return currentPageNumber;
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		notDraw = true;
		
		// The scale is recomputed at once so the placeholder matches the new size.
		adaptDrawingScale();

		resizeTimer.start();
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
		// Takes focus so that key listeners work without a click.
		this.requestFocus();
	}
}
