package fr.sydemex.codeglimpse.util.pdf.gui;

import com.sun.pdfview.Flag;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;

import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.Rect;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.PDFGlimpseFont;
import fr.sydemex.codeglimpse.animators.InspectionObject;
import fr.sydemex.codeglimpse.util.pdf.PDFFileOpener;
import fr.sydemex.codeglimpse.util.pdf.PDFTextLines;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.TextPosition;

//TODO supprimer la dépendance à JSources !
public class JDFMultiPageView extends AbstractPDFView {
	
	// ///////////////////////////////////////
	//
	// Inner Class for the PDF page images
	//
	// ///////////////////////////////////////	
	
	protected class PDFPageImage implements ImageObserver {
	
		/** The image representing the current view of the PDF */
		private Image  image;
	
		/** the transform to convert from pdf to screen space */
		private AffineTransform xForm;
	
		/** the clipping rectangle in pdf space */
		private Rectangle2D  clip;
	
		/** the previous clip, for checking stopping */
		private Rectangle2D  prevClip;
	
		/** the size of the previous image */
		private Dimension  prevSize;
	
		/** A flag to tell when the image is done loading */
		private Flag flag = new Flag();
	
		private Rectangle2D component_pagebounds = null;
		private Rectangle2D pdf_pagebounds = null;
		private PDFPage page = null;
	
		private int pageNumber = 0;
		
		private int offx = 0;
		private int offy = 0;
		
		
		public PDFPageImage(PDFPage page, int pageNumber) {
			this.page = page;
			this.pageNumber = pageNumber;
		}
	
		public int getPageNumber() {
			return pageNumber;
		}

		/***************************************************************************************
		 * Util
		 ***************************************************************************************/
	
		public Rectangle2D getComponentPageBounds() {
			return component_pagebounds;
		}
	
		public Rectangle2D getPDFPageBounds() {
			return pdf_pagebounds;
		}
	
		public void updateBoundingBoxes() {
			// Bounds stay unset until an image size has been computed, so page bounds exist only
			// after a prePaint or a draw.
			if (getCurSize() == null)
				return;
			Dimension size = getCurSize();
			// Component bounds use the fitted image size at the last offsets, not the requested
			// slot size.
			component_pagebounds = new Rectangle2D.Float(offx, offy, size.width, size.height);
			pdf_pagebounds = page.getBBox();
		}
	
		public void prePaint(int offx, int offy, Dimension size) {
			this.offx = offx;
			this.offy = offy;
			if (image == null) {
				if (page != null) {
					updateImage(null, size, null, true);
				}
			} else {
				// An image fits when one side equals the requested size and the other is no
				// larger, i.e. an aspect-preserving fit. Anything else is rendered again.
				int curWidth = image.getWidth(null);
				int curHeight = image.getHeight(null);
	
				// TODO controler si le rapport aspect est respecte ?
				if (!((curWidth == size.width && curHeight <= size.height) || (curHeight == size.height && curWidth <= size.width))) {
					if (page != null) {
						updateImage(null, size, null, true);
					}
				}
			}
		}
	
		public void draw(Graphics2D g2d, int offx, int offy, Dimension size, Color background) {
	
			this.offx = offx;
			this.offy = offy;
	
			if (g2d == null)
				return;
	
			// Might need to erase the old image...
			if (background != null) {
				g2d.setColor(background);
			}
			// Clears the page area. With a null background the current graphics colour is used.
			g2d.fillRect(this.offx, this.offy, (int) Math.round(size.getWidth()), (int) Math.round(size.getHeight()));
	
			if (image == null) {
				if (page != null) {
					updateImage(g2d, size, background, false);
				}
				return;
			}
	
			int width = image.getWidth(null);
			int height = image.getHeight(null);
	
			// This is the same fit test as in prePaint. The shadow is painted before the image so
			// that the image covers the overlap.
			if ((width == size.width && height <= size.height) || (height == size.height && width <= size.width)) {
				// Ombre
				g2d.setStroke(SHADOW_STROKE);
				g2d.setColor(LIGHT_SHADOW_COLOR);
				g2d.drawLine(this.offx - 1, this.offy, this.offx - 1, this.offy + height);
				g2d.drawLine(this.offx + width + 1, this.offy, this.offx + width + 1, this.offy + height);
				g2d.fillRoundRect(this.offx + width - 1, this.offy, SHADOW_X + 1, height + SHADOW_Y, 10, 10);
				g2d.fillRoundRect(this.offx - SHADOW_X, this.offy, SHADOW_X + 1, height + SHADOW_Y, 10, 10);
				g2d.setColor(DARK_SHADOW_COLOR);
				g2d.drawLine(this.offx, this.offy + height + 1, this.offx + width, this.offy + height + 1);
				g2d.fillRoundRect(this.offx - SHADOW_X / 2, this.offy + height - 1, width + SHADOW_X, SHADOW_Y + 1, 10, 10);
	
				// Dessin de l'image generee
				g2d.drawImage(image, this.offx, this.offy, this);
			} else {
				// update l'image en vue d'en generer une nouvelle ajustee a la taille
				// d'affichage
				if (page != null) {
					updateImage(g2d, size, background, false);
				}
				// Affiche un X rouge
				g2d.setColor(Color.red);
				// Until a fitted image arrives, a red cross marks the stale page.
				g2d.drawLine(this.offx, this.offy, this.offx + (int) Math.round(size.getWidth()), this.offy + (int) Math.round(size.getHeight()));
				g2d.drawLine(this.offx, this.offy + (int) Math.round(size.getHeight()), this.offx + (int) Math.round(size.getWidth()), this.offy);
			}
		}
	
		public PDFPage getPage() {
			return this.page;
		}
	
		public Dimension getCurSize() {
			return this.prevSize;
		}
	
		/**
		 * get the previously shown clip Note: do not modify the return value of this
		 */
		public Rectangle2D getCurClip() {
			return this.prevClip;
		}
	
		/***************************************************************************************
		 * Private
		 ***************************************************************************************/
	
		/**
		 * update the page image from the page. sets the prevSize and prevClip
		 * variables based on the current image size and clip.
		 */
		private synchronized void updateImage(Graphics2D g, Dimension size, Color background, boolean flush) {
			if (this.page != null && this.prevSize != null) {
				// Stops the render still running for the previous size and clip before asking for
				// a new one.
				this.page.stop(this.prevSize.width, this.prevSize.height, this.prevClip);
			}
			if (this.page == null) {
				this.image = null;
				this.clip = null;
				this.xForm = null;
			} else {
				this.flag.clear();
	
				// create a new image
				if ((size.width + size.height) == 0)
					return;
	
				Rectangle2D clip = this.clip;
	
				if (this.clip != null && this.xForm != null) {
					clip = this.xForm.createTransformedShape(this.clip).getBounds2D();
				}
	
				// Size of the page image fitting in the requested size
				Dimension origSize = page.getUnstretchedSize(size.width, size.height, clip);
	
				PDFPageImage observer = this;
				if (flush) {
					// passing null indicates that this is a non-final request.
					observer = null;
				}
	
				this.image = this.page.getImage(origSize.width, origSize.height, clip, observer);
	
				this.xForm = this.page.getInitialTransform(origSize.width, origSize.height, clip);
	
				// Creates the transform to convert back from image space to pdf space
				try {
					// The transform is stored inverted, so xForm maps image space back to PDF
					// space.
					this.xForm = this.xForm.createInverse();
				} catch (NoninvertibleTransformException nite) {
					System.out.println("Error inverting page transform!");
					nite.printStackTrace();
				}
	
				this.prevClip = clip;
				// prevSize is the fitted size, not the requested one; updateBoundingBoxes and the
				// next stop call both use it.
				this.prevSize = origSize;
			}
			
			// Redraws with the new image. g is null when called from prePaint, and draw then only
			// records the offsets.
			this.draw(g, offx, offy, size, background);
		}
	
		/**
		 * wait for the image to finish loading.
		 */
		public void waitForPage() {
			this.flag.waitForFlag();
		}
	
		/**
		 * This is the callback given to the image We watch here for ALLBITS, ABORT
		 * and ERROR, and mark the flag then.
		 */
		@Override
		public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
	
			// Partial pixels repaint only their own region, shifted by the page's offset in the
			// component.
			if ((infoflags & ImageObserver.SOMEBITS) != 0) {
				// we can draw more of the image.
				JDFMultiPageView.this.repaint(x + this.offx, y + this.offy, width, height);
			} else if ((infoflags & ImageObserver.ALLBITS) != 0) {
				// we can draw the whole image
				JDFMultiPageView.this.repaint();
			}
	
			// Returning false ends further callbacks once the image is complete, aborted or
			// failed. Setting the flag releases waitForPage.
			if ((infoflags & ImageObserver.ALLBITS) != 0 || (infoflags & ImageObserver.ABORT) != 0 || (infoflags & ImageObserver.ERROR) != 0) {
				this.flag.set();
				return false;
			} else {
				return true;
			}
		}
	}
	// ///////////////////////////////////////
	//
	// Class
	//
	// ///////////////////////////////////////	

	private static int DEFAULT_WIDTH      = 500;
	private static int DEFAULT_PAGE_HEIGHT = 500;
	private static int SHADOW_X = 3;
	private static int SHADOW_Y = 3;
	private static Color LIGHT_SHADOW_COLOR = new Color(0, 0, 0, 15);
	private static Color DARK_SHADOW_COLOR = new Color(0, 0, 0, 100);
	private static Stroke SHADOW_STROKE = new BasicStroke(2.0f);

	private static final long serialVersionUID = 93148816576892499L;

	private PDFFile pdffile = null;

	private Hashtable<PDFPage,PDFPageImage> pagesImages = new Hashtable<PDFPage,PDFPageImage>();
	
	
	// Gap 
	private int vgap = 10;
	private int hgap = 10;

	// Page height options
	private boolean fixedPageHeight = false;
	private int  pageHeight = DEFAULT_PAGE_HEIGHT; 

	// Autoset size
	private boolean autoSize = false;
	
	// ///////////////////////////////////////
	//
	// Constructor
	//
	// ///////////////////////////////////////	

	public JDFMultiPageView(PDFFilesController pdf_file_controller, JSources sources_view) {
		super(pdf_file_controller, sources_view);
		setBackground(Color.WHITE);
	}

	// ///////////////////////////////////////
	//
	// Public
	//
	// ///////////////////////////////////////	

	/**
	 * Calcule la taille du composant.
	 * 
	 * Lorsque autoSize est a vrai, la hauteur de chaque page est :
	 *  h_i = pageHeight * zoom 
	 */
	public void setAutosize(boolean autoSize) {

		this.autoSize = autoSize;

		if (pdffile == null)
			return;

		if (this.autoSize) {

			// The total height is n pages of pageHeight*zoom plus n+2 gaps, and never less than
			// one page and two gaps. E.g. 3 pages, pageHeight 500, zoom 1, vgap 10: 10 + 3*510 +
			// 10 = 1550.
			int height = (int)Math.round(Math.max(
					vgap + pdffile.getNumPages() * (pageHeight*getZoom() + vgap) + vgap,
					pageHeight*getZoom() + 2*vgap));

			int width = DEFAULT_WIDTH;

			// Calcul de la largeur.
			// On calcule avant le ratio largeur/hauteur de toutes les pages
			// Puis on deduit width*ratio = h' - (gaps)
			float num_i = 0;
			float den_i = 0;
			int num_page = pdffile.getNumPages();

			for (int i=0;i<num_page;++i) {
				num_i += (pdffile.getPage(i+1)).getHeight();
				den_i = Math.max(den_i, (pdffile.getPage(i+1)).getWidth());
			}						
			// The width follows the widest page at the scale the height allows. With three 612 x
			// 792 pages: (1550 - 40) / 2376 * 612 ≈ 389.
			width = Math.round((height - (num_page+1)*vgap)/num_i*den_i);

			Dimension d = new Dimension(width,height);

			setPreferredSize(d);
			setSize(d);
			repaint();
			revalidate();
		}
	}
	
	public void setFixedPageHeight(boolean fixed_height) {
		if (fixedPageHeight != fixed_height) {
			fixedPageHeight = fixed_height;
			repaint();
		}
	}
	
	public void setFixedPageHeight(int page_height) {	
			// The fixed flag is set even if setPageHeight rejects the height. No repaint happens
			// here unless setAutosize resizes.
			fixedPageHeight = true;
			setPageHeight(page_height);
	}
	
	public boolean isFixedPageHeight() {
		return fixedPageHeight;
	}
	
	public void setPageHeight(int height_in_pixels) {
		// A height outside 20..8000, or equal to the current one, is ignored silently. A change
		// reflows the component only when autoSize is on.
		if (height_in_pixels>=20 && height_in_pixels<=8000 && pageHeight != height_in_pixels) {
				pageHeight = height_in_pixels;
				setAutosize(autoSize);
		}
	}
	




	// ///////////////////////////////////////
	//
	// Implementation
	//
	// ///////////////////////////////////////

	
	
	@Override
	public ArrayList<InspectionObject> getGlyphs() {
		
		ArrayList<InspectionObject> glyphs = new ArrayList<InspectionObject>();
		if (pdffile == null) 
			return glyphs;
		
		// Layout and bounds are refreshed first so that every coordinate conversion below uses the
		// current page offsets and image sizes.
		prePaint();
		updateBoundingBoxes();
		
		for (int k=0; k<pdffile.getNumPages(); k++) {
			if (getGlyphs(k+1) != null) {
				glyphs.addAll(getGlyphs(k+1));
			}
		}

		return glyphs;
	}
	
	private ArrayList<InspectionObject> getGlyphs(int pageNumber) {
	
		ArrayList<InspectionObject> glyphs = new ArrayList<InspectionObject>();
		if (this.textlines == null) 
			return glyphs;

		java.awt.geom.Rectangle2D last_r_glyph = null;
		List<PDFGlyph> g;			
		TextPosition last_t_position = null;
		
		for (PDFTextLines.TextLine tl : textlines.getLinesForPage(pageNumber)) {

			if (tl.isSpecialObject()) {
				
				glyphs.add( new Rect(
						removeInsets(toComponentCoords(tl.getBounds(), pageNumber)), 
						Color.LIGHT_GRAY, Color.DARK_GRAY  , 1  ));
				
				glyphs.add( new Rect(
						removeInsets(toComponentCoords(tl.getBounds(), pageNumber)), 
						Color.LIGHT_GRAY, Color.DARK_GRAY  	, 1));
			}
			else if (tl.getCharacters() == null) {
				// A line without per-character data becomes one glyph holding the whole text, with
				// an empty rectangle as its bounds.
				glyphs.add( new Glyph( tl.getText(),
									removeInsets(toComponentCoords(new Rectangle(),pageNumber)),
									new PDFGlimpseFont(getFont(tl.getFont().getBaseFont()), toComponentMatrix(pageNumber), null),
									Color.BLACK) );
			} else {
				
				for (PDFTextLines.TextCharacter tc : tl.getCharacters()) {
					
					if (tc.getCharacter() == null || tc.getCharacter().isEmpty()) {
						
						// An empty character becomes a space placed at the previous shaped
						// character's bounds and text position, or its own before any. It is cached
						// with an empty shape.
						if (last_r_glyph == null) {
							last_r_glyph = tc.getBounds();
							last_t_position = tc.getTextPosition();
						}
						glyphs.add( new Glyph( " ",
								removeInsets(toComponentCoords(last_r_glyph,pageNumber)),
								new PDFGlimpseFont(getFont(tl.getFont().getBaseFont()), toComponentMatrix(pageNumber), last_t_position),
								Color.BLACK) );
						
						Rectangle2D glyph_bbox = toComponentCoords(last_r_glyph,pageNumber); 
						AffineTransform abs_bbox_t = AffineTransform.getTranslateInstance(-glyph_bbox.getX(), -glyph_bbox.getY());
						glyph_bbox =  abs_bbox_t.createTransformedShape( glyph_bbox ).getBounds2D();
						LogicalBoundsCache.cacheLogicalBounds(" ", tl.getFont().getBaseFont(), Math.round(last_t_position.getFontSizeInPt()),
								new LogicalBoundsAndShape(glyph_bbox , new Rectangle2D.Double()));
						continue;
					}
					
					try {
						PDFFont f = getFont(tc.getFont().getBaseFont());
						if (f != null) {
		
							Area shape = new Area();
							g = getCorrectGlyphs(f, tc.getOrigCharacter(), tc.getCharacter());
							
							if (g == null || g.isEmpty() ) {
								glyphs.add( new Glyph( tc.getCharacter(),
													removeInsets(toComponentCoords(new Rectangle(),pageNumber)),
													new PDFGlimpseFont(getFont(tl.getFont().getBaseFont()), toComponentMatrix(pageNumber), last_t_position),
													Color.BLACK) );
							}
							else {
								for (PDFGlyph gif : g) {
									Shape gs = gif.getShape();
		
									Rectangle2D dir_bbox = gs.getBounds();
									if ( dir_bbox.getX() == 0 && dir_bbox.getY() == 0 && dir_bbox.getWidth() == 0 && dir_bbox.getHeight() == 0 ) {
										// aucun contour trouve pour ce glyphe
									}
		
									// Matrice passage pdf -> etendue composant
									AffineTransform zoomtransform = toComponentMatrix(pageNumber);		
									// Matrice de transformation du texte tel qu'il apparait dans le PDF
									Matrix m = tc.getTextPosition().getTextPos().copy();
									// On inverse le y du texte moins du bas du composant (texte en haut de la page <-> y negatif)
									// le glyph est reprÃ©sentÃ© comme en haut de la page
									// dans un second temps, l'inversion entre les deux espaces de reference
									// ramenera ce texte en bas de page, puis bas de composant, bref son sens original
									float component_x = toComponentX(m.getXPosition(), pageNumber);
									// PDF y grows upward from the page bottom, so the text
									// position is measured from the top edge before conversion;
									// e.g. y = 700 on a 792-high page gives 92.
									float component_y = toComponentY(this.pdffile.getPage(pageNumber).getHeight() - m.getYPosition(), pageNumber);
									// On retire la translation du texte, puisqu'elle a ete recuperee avant
									m.setValue(2, 0, 0f);
									m.setValue(2, 1, 0f);
									//ici on retire l'inversion
									m.setValue(0, 1, -1 * m.getValue(0, 1));
									m.setValue(1, 0, -1 * m.getValue(1, 0));	   
		
		
		
									// Matrice equivalent a la transformation de la matrice texte
									AffineTransform pdftextTranform =  m.createAffineTransform();								
		
		
									//multiplication inverse partie par partie!
									AffineTransform flip = AffineTransform.getScaleInstance(1f, -1f);							
		
									// Glyph outlines are y-up, so flipping first puts them in
									// y-down space. The order matters: flip, zoom scale, text
									// matrix, then translation.
									Shape sp = flip.createTransformedShape(gs);
									// on applique l'etendue ici, afin de recuperer le signe de l'etendue en X
									AffineTransform zoomT = AffineTransform.getScaleInstance( zoomtransform.getScaleX(), zoomtransform.getScaleY() );
									sp = zoomT.createTransformedShape(sp);						
		
									sp = pdftextTranform.createTransformedShape(sp);
		
									sp = AffineTransform.getTranslateInstance(component_x,  component_y).createTransformedShape(sp);
		
		
									shape.add(new java.awt.geom.Area(sp));							
		
		
								}
								// These advance only when the character produced glyph outlines,
								// so spaces and line ends reuse the last character that did.
								last_r_glyph = tc.getBounds();
								last_t_position = tc.getTextPosition();
								glyphs.add( new Glyph( tc.getOrigCharacter(),
													removeInsets(toComponentCoords(tc.getBounds(),pageNumber)),
													new PDFGlimpseFont(f, toComponentMatrix(pageNumber), tc.getTextPosition()),
													Color.BLACK) );
								
								Rectangle2D glyph_bbox = toComponentCoords(tc.getBounds(),pageNumber); 
								AffineTransform abs_bbox_t = AffineTransform.getTranslateInstance(-glyph_bbox.getX(), -glyph_bbox.getY());
			
								glyph_bbox =  abs_bbox_t.createTransformedShape( glyph_bbox ).getBounds2D();
								// The shape is shifted by the same offset as the box, so it is
								// stored relative to the box's top-left corner and the box itself
								// sits at (0, 0).
								Shape glyph_shape = abs_bbox_t.createTransformedShape( shape );
								LogicalBoundsAndShape bounds_shape = new LogicalBoundsAndShape(glyph_bbox , glyph_shape);
								// The cache key is the character, the base font name and the font
								// size rounded to whole points, so sizes such as 9.6 and 10.4
								// share an entry.
								LogicalBoundsCache.cacheLogicalBounds(tc.getOrigCharacter(), tc.getFont().getBaseFont(), Math.round(tc.getFontSizeInPt()), bounds_shape);
		
							}
						}
	
					} catch (Exception e) {
						// A character that throws is logged and skipped, and the rest of the line
						// still goes through.
						e.printStackTrace();
					}
				}
				
				// Each line ends with a newline glyph that shares the last shaped character's
				// bounds. It is cached like a space, with an empty shape. Before any, there is none.
				if (last_r_glyph == null)
					continue;
				glyphs.add( new Glyph( "\n",
									removeInsets(toComponentCoords(last_r_glyph,pageNumber)),
									new PDFGlimpseFont(getFont(tl.getFont().getBaseFont()), toComponentMatrix(pageNumber), last_t_position),
									Color.BLACK) );
				Rectangle2D glyph_bbox = toComponentCoords(last_r_glyph,pageNumber); 
				AffineTransform abs_bbox_t = AffineTransform.getTranslateInstance(-glyph_bbox.getX(), -glyph_bbox.getY());
				glyph_bbox =  abs_bbox_t.createTransformedShape( glyph_bbox ).getBounds2D();
				LogicalBoundsCache.cacheLogicalBounds("\n", tl.getFont().getBaseFont(), Math.round(last_t_position.getFontSizeInPt()),
						new LogicalBoundsAndShape(glyph_bbox , new Rectangle2D.Double()));
			}
		}
		return glyphs;
	}		
		

	// ///////////////////////////////////////
	//
	// AbstractPDFView
	//
	// ///////////////////////////////////////	

	@Override
	protected void doSetZoom(double zoom) {
		// The zoom argument is not used directly; setAutosize reads getZoom() and resizes.
		this.setAutosize( true /*auto resize*/ );
	}

	@Override
	protected int getPageAt(java.awt.geom.Point2D point) {
		PDFPageImage page = pageAt(point);
		// 0 means no page contains the point, since real page numbers start at 1.
		if (page == null)
			return 0;
		return page.getPageNumber();
	}

	@Override
	protected int doLoadPDF(String filename) throws PDFLoadingException {	

		// The old page images are dropped before opening, so a failed load leaves the view empty
		// with pdffile null.
		this.pagesImages.clear();

		pdffile = null;

		try {
			pdffile = PDFFileOpener.open(filename, true);
		} catch (Exception e) {
			e.printStackTrace();
			pdffile = null;
			throw new PDFLoadingException(filename);
		}

		highlighted_line = null;

		if (pdffile != null) {
			// Lookups elsewhere go through pdffile.getPage(n), so they match an entry only when
			// that returns a key equal to the one stored here. Page numbers are 1-based.
			for (int k=0; k<pdffile.getNumPages(); k++) {
				// put this page in the page image table
				this.pagesImages.put(pdffile.getPage(k+1),new PDFPageImage(pdffile.getPage(k+1),k+1));
			}

			this.setAutosize( autoSize /*auto resize*/ );
		}
		return (pdffile == null ? 0 : pdffile.getNumPages());
	}

	private void prePaint() {
		
		if (pdffile == null)
			return;
		
		if (!fixedPageHeight) {

			float scale = 0f;

			float sum_i = 0f;

			// Calcul la hauteur modifiee de chaque page : SUM_i h'_i = h - (n+1)*gap
			for (int i=0;i<pdffile.getNumPages();++i) {	
				sum_i += pdffile.getPage(i+1).getHeight();	
			}

			// This is one scale factor shared by all pages, so each page keeps its aspect ratio
			// and the pages plus n+1 gaps fill the component height. E.g. with height 1550, 3
			// pages of 792 pt and vgap 10: (1550 - 40) / 2376 ≈ 0.636, so each page is about 503
			// px high.
			scale = (getHeight() - (pdffile.getNumPages()+1)*vgap)/sum_i;

			//  Calcul la hauteur et largeur modifiee de chaque page a partir du rapport
			// h'/h (id. w'/w) dont chaque border est egal (donc h'_i = a * h_i) 

			// Prepare each page
			int yi = vgap;
			for (int i=0;i<pdffile.getNumPages();++i) {

				PDFPage pi = pdffile.getPage(i+1); 
				PDFPageImage pdfpage = pagesImages.get(pi);
				Dimension new_size = null;
				if(pdfpage != null) {
					new_size = new Dimension(getWidth(), Math.round(scale*pi.getHeight()));			
					// The x offset centres the scaled page width in the component. The requested
					// size uses the full component width, so the fitted image ends up limited by
					// its height.
					pdfpage.prePaint((getWidth() - Math.round(scale*pi.getWidth()))/2, yi, new_size);
					yi += new_size.getHeight()+vgap;
				}
			}		 		

		} else {

			// Prepare each page
			int yi = vgap;
			for (int i=0;i<pdffile.getNumPages();++i) {

				PDFPage pi = pdffile.getPage(i+1); 
				PDFPageImage pdfpage = pagesImages.get(pi);
				Dimension new_size = null;
				if(pdfpage != null) {
					new_size = new Dimension(getWidth(), pageHeight);			
					// In fixed mode every page is pageHeight pixels high. An int divided by the
					// float page height gives a float ratio.
					float scale = pageHeight / pdffile.getPage(i+1).getHeight();
					pdfpage.prePaint((getWidth() - Math.round(scale*pi.getWidth()))/2, yi, new_size);
					yi += new_size.getHeight()+vgap;
				}
			}		 		
		}
	}
	
	@Override
	public void drawPDF(java.awt.Graphics2D g2d, double zoom) throws PDFRenderingException {

		if (pdffile == null)
			return;

		if (!fixedPageHeight) {

			float scale = 0f;

			float sum_i = 0f;

			// Calcul la hauteur modifiee de chaque page : SUM_i h'_i = h - (n+1)*gap
			for (int i=0;i<pdffile.getNumPages();++i) {	
				sum_i += pdffile.getPage(i+1).getHeight();	
			}

			// This layout repeats prePaint and must stay identical to it, because the offsets
			// stored by the last call are what updateBoundingBoxes and the imageUpdate repaints
			// use.
			scale = (getHeight() - (pdffile.getNumPages()+1)*vgap)/sum_i;

			//  Calcul la hauteur et largeur modifiee de chaque page a partir du rapport
			// h'/h (id. w'/w) dont chaque border est egal (donc h'_i = a * h_i) 

			// Draw each page
			int yi = vgap;
			for (int i=0;i<pdffile.getNumPages();++i) {

				PDFPage pi = pdffile.getPage(i+1); 
				PDFPageImage pdfpage = pagesImages.get(pi);
				Dimension new_size = null;
				if(pdfpage != null) {
					new_size = new Dimension(getWidth(), Math.round(scale*pi.getHeight()));			
					pdfpage.draw(g2d,  (getWidth() - Math.round(scale*pi.getWidth()))/2, yi, new_size, getBackground());
					yi += new_size.getHeight()+vgap;
				}
			}		 		

		} else {

			// Draw each page
			int yi = vgap;
			for (int i=0;i<pdffile.getNumPages();++i) {

				PDFPage pi = pdffile.getPage(i+1); 
				PDFPageImage pdfpage = pagesImages.get(pi);
				Dimension new_size = null;
				if(pdfpage != null) {
					new_size = new Dimension(getWidth(), pageHeight);			
					double scale = pageHeight / pdffile.getPage(i+1).getHeight();
					int pi_width = (int) Math.round(scale*pi.getWidth());
					pdfpage.draw(g2d, (getWidth() - pi_width)/2, yi, new_size, getBackground());
					yi += new_size.getHeight()+vgap;
				}
			}		 		
		}
	}

	/**
	 * Updates the bounding boxes of every page image.
	 */
	@Override
	public void updateBoundingBoxes() {

		for (PDFPageImage page : pagesImages.values()) {
			page.updateBoundingBoxes();
		}
	}

	
	@Override
	protected Rectangle2D getComponentPageBounds(int page) {
		if (pdffile == null)
			return null;
		PDFPageImage pi = pagesImages.get(pdffile.getPage(page));
		if (pi != null)
			return pi.getComponentPageBounds();
		else
			return null;
	}

	@Override
	protected Rectangle2D getPDFPageBounds(int page) {
		if (pdffile == null)
			return null;
		PDFPageImage pi = pagesImages.get(pdffile.getPage(page));
		if (pi != null)
			return pi.getPDFPageBounds();
		else
			return null;
	}

	/*
	 * ******************************
	 * 
	 *  Conversions 
	 * 
	 * ******************************	 
	 */	

	@Override
	protected Rectangle2D toPDFCoords(Rectangle2D r, int page) {
		// Without a page image the rectangle is returned unchanged.
		PDFPageImage pi = pagesImages.get(pdffile.getPage(page));
		if (pi != null)
			return transform_rect(r, pi.getComponentPageBounds(), pi.getPDFPageBounds());
		else
			return r;
	}

	@Override
	protected Rectangle2D toComponentCoords(Rectangle2D r, int page) {
		PDFPageImage pi = pagesImages.get(pdffile.getPage(page));
		if (pi != null)
			return transform_rect(r, pi.getPDFPageBounds(), pi.getComponentPageBounds());
		else
			return r;
	}

	@Override
	protected Shape toComponentCoords(Shape r, int page) {
		
		PDFPageImage pi = pagesImages.get(pdffile.getPage(page));
		if (pi != null)
			return transform_shape(r, pi.getPDFPageBounds(), pi.getComponentPageBounds());
		else
			return r;
	}
	
	@Override
	protected Point2D toPDFCoords(Point2D p, int page) {
		PDFPageImage pi = this.pagesImages.get( pdffile.getPage(page) );
		if (pi != null)
			return transform_point(p, pi.getComponentPageBounds(), pi.getPDFPageBounds());
		else
			return p;
	}

	@Override
	protected Point2D toComponentCoords(Point2D p, int pageNumber) {
		PDFPageImage pi = this.pagesImages.get( pdffile.getPage(pageNumber) );
		if (pi != null)
			return transform_point(p, pi.getPDFPageBounds(), pi.getComponentPageBounds());
		else 
			return p;
	}

	@Override
	protected float toComponentX(float x, int page) {
		PDFPageImage pi = pagesImages.get( pdffile.getPage(page) );
		if (pi != null)
			return transform_x(x, pi.getPDFPageBounds(), pi.getComponentPageBounds());
		else
			return x;
	}

	@Override
	protected float toComponentY(float y, int page) {

		PDFPageImage pi = pagesImages.get( pdffile.getPage(page) );

		if (pi != null){
			return transform_y(y, pi.getPDFPageBounds(), pi.getComponentPageBounds());
		}
		return y;
	}

	@Override
	public AffineTransform toComponentMatrix(int page) {
		PDFPageImage pi = this.pagesImages.get( pdffile.getPage(page));
		// Falls back to the identity transform when the page has no image entry.
		if (pi != null)
			return transformMatrix(pi.getPDFPageBounds(), pi.getComponentPageBounds());
		else
			return new AffineTransform();
	}

	@Override
	public AffineTransform toPDFMatrix(int page) {
		PDFPageImage pi = this.pagesImages.get( pdffile.getPage(page));
		if (pi != null)
			return transformMatrix(pi.getComponentPageBounds(), pi.getPDFPageBounds());
		else
			return new AffineTransform();
	}



	private PDFPageImage pageAt(Point2D p) {

		// Hashtable iteration order is unspecified, so the first page found whose bounds contain
		// the point wins.
		for (PDFPageImage pi : pagesImages.values()) {
			if (pi.getComponentPageBounds().contains(p)) {
				return pi;
			}
		}
		return null;
	}


}
