package fr.sydemex.codeglimpse.util.pdf.gui;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;

import fr.sydemex.codeglimpse.animators.InspectionObject;
import fr.sydemex.codeglimpse.util.pdf.PDFFileOpener;
import fr.sydemex.codeglimpse.util.pdf.PDFOutlineExtractor;
import fr.sydemex.codeglimpse.util.pdf.PDFTextLines;
import fr.sydemex.codeglimpse.util.synctex.SynctexEditorQueryResult;
import fr.sydemex.codeglimpse.util.synctex.SynctexEngine;
import fr.sydemex.codeglimpse.util.synctex.SynctexQueryResult;
import fr.sydemex.codeglimpse.util.synctex.SynctexViewerQueryResult;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * This class adds some useful features to PDF views: PDF coordinates to
 * component coordinates translation, a mouse focus (square around the mouse
 * cursor), loading/showing of pdf files, highlighting of text lines, drawing
 * of synctex boxes, and mouse panning and zooming. It is an abstract class :
 * you just have to implement some missing methods, and this class will handle
 * the remaining stuff.
 * 
 */
public abstract class AbstractPDFView extends JPanel implements ImageObserver,
		MouseListener, MouseMotionListener, KeyListener, ComponentListener, FocusListener {

	private static final long serialVersionUID = 1789073745458983837L;

	public static final double MIN_ZOOM = 0.05;
	public static final double MAX_ZOOM = 3.5;

	protected PDFFilesController pdfFilesController = null;

	protected JSources sourcestext;

	protected String currentDocumentPath;

	protected int numPages;

	protected fr.sydemex.codeglimpse.util.pdf.PDFTextLines.TextLine highlighted_line = null;
	protected Point2D selecStart = null;
	protected Point2D selecEnd = null;

	private PDFOutlineExtractor extractor = new PDFOutlineExtractor();
	protected PDFTextLines textlines = null;
	protected LinkedList<SynctexQueryResult> synctexBoxes = new LinkedList<SynctexQueryResult>();
	protected boolean highlightsActivated = false;

	protected Rectangle2D foundBounds = null;
	protected int foundBoundsPage = 0;
	protected Vector<PDFTextLines.TextCharacter> foundCharacters = new Vector<PDFTextLines.TextCharacter>();

	protected Stroke boxesStroke = new BasicStroke(2.0f);
	protected Color boxesColor = new Color(0.8f, 0.0f, 0.0f,
			0.8f);
	protected Color linecolor = new Color(0, 0, 0, 0.1f);

	protected LinkedList<PDFViewListener> listeners = new LinkedList<PDFViewListener>();

	public static interface PDFViewListener {
		/** event occuring when one or more pdf are loaded/reloaded */
		public void pdfLoaded();

		/** event occuring when one or more pdf are rendered/re-rendered */
		public void pdfRendered();

		/**
		 * This event occurs on every zoom change, and gives to the listeners
		 * the current new zoom
		 */
		public void zoomChanged(double zoom);

	}

	private double zoom = 1.0;
	private Hashtable<String, PDFFont> extractedFonts;

	/**
	 * Size of the square kept around the mouse cursor
	 */
	private int mouseFocusSize = 10;
	/**
	 * This rectangle is centered on the mouse cursor.
	 */
	protected Rectangle mouseFocus = new Rectangle(0, 0, mouseFocusSize, mouseFocusSize);

	private enum DRAG_STATE { NONE, PAN, ZOOM };
	private DRAG_STATE dragState = DRAG_STATE.NONE;

	/** This property is used to do mouse dragging (pan and zoom) */
	private Point prevDrag = null;
	private Point firstPress = null;
	private Point firstPressOnScreen = null;

	// **************************INITIALIZATIONS****************//

	/**
	 * Constructor : just initialize the components of the view, and instances'
	 * variables
	 * 
	 * @param pdfFilesController
	 * @param sourcestext
	 */
	protected AbstractPDFView(PDFFilesController pdfFilesController, JSources sourcestext) {

		this.pdfFilesController = pdfFilesController;

		this.sourcestext = sourcestext;

		// Internal properties initialization
		numPages = 0;
		currentDocumentPath = "";
		textlines = null;
		

		this.addComponentListener(this);
		this.addKeyListener(this);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addFocusListener(this);
		this.setFocusable(true);

		this.setPreferredSize(new Dimension(800, 600));
	}

	public void setHighlightsActivated(boolean activated) {
		this.highlightsActivated = activated;
	}

	public boolean getHighlightsActivated() {
		return highlightsActivated;		
	}

	// **************************DRAWING STUFF********************//

	/**
	 * Si tout ce passe bien, alors toutes les délégations et poludations sont
	 * finies, et c'est directement cette fonction qui va faire dessiner le pdf
	 * dans ce JPDFPanel. Cette fonction appelle drawPDF(), qui est abstraite
	 * et redéfinie dans les sous-classes.
	 * 
	 */

	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		// 1. Commence par blanchir le panel
		super.paint(g);

		// 2. Definit les hints de rendus (qualité)
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// 3. Garde une copie de la transformation appliquee
		AffineTransform originalTransform = g2d.getTransform();

		// 4. Appelle la fonction de dessin, redéfinie monsieur !
		try {
			this.drawPDF(g2d, zoom);
			// Informe en suite les listeners que l'on vient de render pour eux
			// !
			for (PDFViewListener pdfvl : listeners) {
				pdfvl.pdfRendered();
			}
		} catch (PDFRenderingException e) {
			e.printStackTrace();
		}

		// Must run before the overlays below, since they are placed with toComponentCoords.
		updateBoundingBoxes();

		// 5. Dessine la ligne surlignee, si il y en a une
		if (highlighted_line != null) {
			g.setColor(linecolor);

			Rectangle2D lineRect = toComponentCoords(highlighted_line
					.getBounds(), highlighted_line.getPage());

			// Clips the highlight to the horizontal selection. With a line at x=100, width 300 and
			// a selection from 150 to 250, xStart=150 and width=min(300-50, 100)=100. A selection
			// from 50 to 250 gives xStart=100 and width=min(300, 200)=200.
			if (selecStart != null && selecEnd != null) {
				double xStart = Math.max(lineRect.getX(), Math.min(selecStart
						.getX(), selecEnd.getX()));
				double width = Math.abs(selecStart.getX() - selecEnd.getX());

				lineRect.setFrame(xStart, lineRect.getY(), Math.min(lineRect
						.getWidth()
						- (xStart - lineRect.getX()), width), lineRect
						.getHeight());
			}

			g2d.fill(lineRect);
		}

		// 6. Draw Synctex boxes
		if (synctexBoxes.isEmpty() == false) {
			g2d.setColor(boxesColor);
			g2d.setStroke(boxesStroke);

			for (SynctexQueryResult node : synctexBoxes) {
				SynctexNode sNode = node.getNode();
				// The box is built with its top at nodeBoxVisibleV minus the height, so V is its
				// bottom edge.
				Rectangle2D nodePDFRect = new Rectangle2D.Double(sNode
						.nodeBoxVisibleH(), sNode.nodeBoxVisibleV()
						- sNode.nodeBoxVisibleHeight(), sNode
						.nodeBoxVisibleWidth(), sNode.nodeBoxVisibleHeight());
				Rectangle2D nodeComponentRect = toComponentCoords(nodePDFRect,
						sNode.getPage());
				g2d.draw(nodeComponentRect);
			}
		}

		if (foundBounds != null) {
			g.setColor(Color.BLUE);
			g2d.draw(toComponentCoords(foundBounds, foundBoundsPage));
		}

		// The transform is restored before the border is drawn, so the border is not drawn under
		// any transform left by drawPDF.
		g2d.setTransform(originalTransform);

		// 7. Dessine les bordures
		super.paintBorder(g);

	}

	// **************************PDF OPENING STUFF********************//
	/**
	 * Adds a PDFViewListener to the list of listeners : this listener will be
	 * passed the pdf view events,; and will consume with handle them
	 * 
	 * @param listener
	 *            the listener to add to the list of listeners
	 */

	public void addPDFViewListener(PDFViewListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the pdfviewlistener from the current listeners.
	 * 
	 * @param listener
	 */
	public void removePDFViewListener(PDFViewListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes all the listeners
	 */
	public void removeAllPDFViewListener() {
		listeners.clear();
	}
	
	/**
	 * Method used to common all kind of PDFView about the number of
	 * pages of the current pdf.
	 * 
	 * @return the number of page of the current loaded pdf. If no pdf is loaded
	 *         at the moment, has to return 0.
	 */
	public int getNumPages() {
		return numPages;
	}

	public void setZoom(double zoom) {

		// Written as a negated range test so that NaN, which fails both comparisons, is rejected
		// along with values outside MIN_ZOOM..MAX_ZOOM.
		if (!(zoom >= MIN_ZOOM && zoom <= MAX_ZOOM))
			return;

		this.zoom = zoom;

		// The subclass is told the new zoom before the repaint, so the next drawPDF uses it.
		doSetZoom(this.zoom);

		this.repaint();

		// Informe en suite les listeners que l'on vient de modifier le zoom
		// !
		for (PDFViewListener pdfvl : listeners) {
			pdfvl.zoomChanged(this.zoom);
		}

	}

	public double getZoom() {
		return this.zoom;
	}

	/**
	 * Method used to load a pdf from its file (which path is given as-is).
	 * Note that it does only the pdf loading, with this function : so the pdf
	 * won't be drawn ! (you'll need to call repaint() )
	 * 
	 * @param pdfFilePath
	 *            the path of the pdf to load
	 */
	public void loadPDF(String pdfFilePath) throws PDFLoadingException {
		loadPDF(pdfFilePath, false);
	}

	/**
	 * Method used to load a pdf from its file (which path is given as-is).
	 * Note that it does only the pdf loading, with this function : so the pdf
	 * won't be drawn ! (you'll need to call repaint() )
	 * 
	 * @param pdfFilePath
	 *            the path of the pdf to load
	 * @param force
	 *            : if true, will do the loading even if this file was already
	 *            loaded previously
	 */
	public void loadPDF(String pdfFilePath, boolean force)
			throws PDFLoadingException {
		// 1. Do not reloads the same file (unless forced to)
		if (pdfFilePath.equals(currentDocumentPath) == false || force == true) {
			// Erase Synctex boxes
			this.synctexBoxes.clear();
			this.highlighted_line = null;

			// Note : maybe it will be better to put it in the finally() ?
			// (but, the thing is that if closing/exited/... pdf view, after
			// an event thrown the reset of the var shall be done here !?)
			this.currentDocumentPath = "";
			this.numPages = 0;
			this.textlines = null;

			try {
				this.numPages = doLoadPDF(pdfFilePath);
				this.currentDocumentPath = pdfFilePath;

				this.extractAllPDFFonts();
			} catch (Exception ex) {

				if (pdfFilesController != null) {
					pdfFilesController.setTitle(pdfFilePath + "(ERROR)");
				}

				ex.printStackTrace();
				throw new PDFLoadingException(pdfFilePath);
			}

			// 2. Registers the SyncTeX file beside the pdf under the pdf path, the key the
			// queries use; a pdf without one loads all the same
			try {
				SynctexEngine.initSynctexScanner(pdfFilePath, pdfFilePath);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}

			// 3. Charge les strings dans le Text Lines (
			extractor.load(pdfFilePath);

			this.textlines = extractor.getTextLines();

			extractor.close();

			// Enlarges each line box by 3.5 and shifts it up by 0.5 in PDF units, so a pointer
			// slightly off the glyphs still hits the line.
			// A pdf whose text cannot be extracted gives no text lines.
			if (textlines != null) {
				textlines.growAllBounds(3.5f);
				textlines.translateAllBounds(0, -0.5f);
			}

			if (pdfFilesController != null) {
				pdfFilesController.setTitle(pdfFilePath + "   (" + numPages + " pages)");
			}

			for (PDFViewListener pdfvl : listeners) {
				pdfvl.pdfLoaded();
			}
		}
	}
	
	/**
	 * Returns null for an unknown name. It is only usable after a load has run extractAllPDFFonts,
	 * since the table is created there.
	 */
	protected PDFFont getFont(String fontName)
	{
		return this.extractedFonts.get(fontName);
	}
	
	/**
	 * Rebuilds the font table on every load, so fonts from a previous document never remain.
	 * Failures only leave the table partly filled.
	 */
	private void extractAllPDFFonts()
	{
		HashMap<String ,PDFObject> defaultRes = new HashMap<String, PDFObject>();
		
		this.extractedFonts = new Hashtable<String, PDFFont>();
		
		try {
			PDFFile file = PDFFileOpener.open(currentDocumentPath, true);
			if (file != null)
			{
				extractPDFFonts(file.getRoot().getDictRef("Pages"), defaultRes);
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the page tree depth first. Resources are inherited from parent nodes, and local
	 * entries override inherited ones because they are put last. Fonts are keyed by their base
	 * font name, so a later font with the same name replaces an earlier one.
	 */
	private void extractPDFFonts(PDFObject node, Map<String ,PDFObject> resolvedInheritedResources) throws IOException
	{
		// Sets up the inheritable resource map
		PDFObject res = node.getDictRef("Resources");
		
		if (res != null) {
			HashMap<String ,PDFObject> ndb = new HashMap<String, PDFObject>();
			ndb.putAll(resolvedInheritedResources);
			Map<String ,PDFObject> localRes = res.getDictionary();
			ndb.putAll(localRes);
			
			if (localRes.containsKey("Font")) {
				PDFObject dict = localRes.get("Font");
				for (Iterator<String> kIT = dict.getDictKeys(); kIT.hasNext();)
				{
					PDFObject fobj = dict.getDictRef(kIT.next());
					
					try {
						// Each font is resolved with the merged resources. A failing font is
						// logged and skipped, so one bad font does not stop the walk.
						PDFFont font = PDFFont.getFont(fobj, ndb);
						this.extractedFonts.put(font.getBaseFont(), font);						
						
						fobj.getDictRef("Encoding");
					} catch (Exception ex) {
						System.out.println("Error finding font from " + fobj);
						ex.printStackTrace();
					}
				}
			}
			
			if (localRes.containsKey("XObject")) {
				PDFObject dict = localRes.get("XObject");
				for (Iterator<String> kIT = dict.getDictKeys(); kIT.hasNext();)
				{
					PDFObject fobj = dict.getDictRef(kIT.next());
					// XObjects are walked with an empty inherited map, so only their own Resources
					// count.
					extractPDFFonts(fobj, new HashMap<String, PDFObject>());
				}
			}

			// Children below this node inherit the merged map, not only the parent's.
			resolvedInheritedResources = ndb;
		}
		
		PDFObject kids = node.getDictRef("Kids");
		if (kids != null) {
			PDFObject[] kida = kids.getArray();
			
			for (int z = 0; z < kida.length; z++) {
				extractPDFFonts(kida[z], resolvedInheritedResources);
			}
		}
	}

	

	/**
	 * Looks up the glyphs for a character, falling back to the glyphs of fallbackCharacter. A glyph
	 * whose bounds are all zero counts as empty. If every glyph is empty, the fallback list
	 * replaces the result. If only some are, the fallback glyphs are appended to the list returned
	 * by the font. Returns null if both lookups throw.
	 */
	protected List<PDFGlyph> getCorrectGlyphs(PDFFont font, String character, String fallbackCharacter)
	{
		List<PDFGlyph> glyphs = null;
		
		try
		{
			glyphs = font.getGlyphs(character);
			
			if (glyphs != null && glyphs.isEmpty() == false)
			{
				boolean hasEmpty = false;
				boolean allEmpty = true;
				
				for (PDFGlyph g : glyphs)
				{
					Rectangle2D rect = g.getShape().getBounds();
					if (rect.getX() == 0 && rect.getY() == 0 && rect.getWidth() == 0 && rect.getHeight() == 0)
					{
						hasEmpty = true;
					}
					else
					{
						allEmpty = false;
					}
				}
				
				if (allEmpty)
				{					
						glyphs = font.getGlyphs(fallbackCharacter);					
				}
				else if (hasEmpty)
				{
					glyphs.addAll(font.getGlyphs(fallbackCharacter));
				}									
			}
			else
			{
				glyphs = font.getGlyphs(fallbackCharacter);
			}
		}
		catch (Exception ex)
		{
			try 
			{
			glyphs = font.getGlyphs(fallbackCharacter);
			}
			catch (Exception exx)
			{
				
			}
		}
		
		return glyphs;
	}
	
	/**
	 * Loads the given pdf file and repaints the view.
	 * 
	 * @param pdffile
	 *            the new pdf file path, given to it as-is
	 */
	public void showPDF(String pdffile) {
		showPDF(pdffile, false);
	}

	public void showPDF(String pdffile, boolean forceReload)
	{
		// 1. Loads the new pdf
		try {
			this.loadPDF(pdffile, forceReload);
			// 2. Do the drawing
			this.repaint();
		} catch (PDFLoadingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This function is used to dump the content of the PDF as plain text.
	 * 
	 * @return the text inside the PDF as plain text (no font,...)
	 */
	public String getPlainText() {
		if (textlines == null)
			return "";
		return textlines.getPlainText();
	}

	/**
	 * @param occurence
	 * @return the special text of the text lines for the given index, or null
	 *         if no text lines are loaded
	 */
	public String getSpecialText(int occurence) {

		if (textlines == null)
			return null;

		return textlines.getSpecialText(occurence);
	}

	/**
	 * Appelle le service updateBoundingBox() des pdfboundingbox, et qui
	 * transformera toutes les coordonées des box du pdf en coordonees
	 * composants : indispensable pour :<br>
	 * - le surlignage des mots<br>
	 * - les synctex box !
	 */
	public abstract void updateBoundingBoxes();

	/**
	 * It has to load the pdf in the PDFView implementation (this function has
	 * to be implemented for each kind of PDFView). this function should return
	 * the count of pages contained in the loaded pdf (or 0 if no pdf was
	 * loaded).<br>
	 * Throws an Exception if problem during run. NOTE only the loading is
	 * needed, drawing will be done by another service, thus neither view, data,
	 * or variable issues will be necessary while dealing with the loading :
	 * <br>
	 * - the current property (textLine, ....) will be reseted by the superclass
	 * dealing with pdf loading.
	 * 
	 * @param pdfFilePath
	 *            the absolute path of the pdf to load, given to it as is
	 * @return the page numbers (or 0 if no file was loaded)
	 */
	protected abstract int doLoadPDF(String pdfFilePath)
			throws PDFLoadingException;

	/**
	 * Returns the currently loaded glyphs from the page as an array-list of
	 * {@link InspectionObject} . Note that the glyphs has to be NON-NORMALIZED
	 * (relative to the current page, as usual), to avoid weaknolution
	 * approximating...
	 * 
	 * @return the glyphs that represent the page, or null if no page was
	 *         loaded.
	 */
	public abstract ArrayList<InspectionObject> getGlyphs();

	// ----------------------------PDF DRAWING---------------------//
	/**
	 * Called by the jpdfview while drawing its previously-set pdf. This method
	 * should takes a graphics2d with an antialising, a pq rendering,... and
	 * should draw the pdf for this graphics2d, in this panel, with no applied
	 * scale factor.
	 * 
	 * @param g2d
	 *            the g2d graphics to use in order to draw
	 * @param scale
	 *            the zoom of 1.0 (normal), 0.5 (half), ...
	 * @throws PDFRenderingException pdf couldn't be rendered
	 */
	protected abstract void drawPDF(Graphics2D g2d, double scale)
			throws PDFRenderingException;

	/**
	 * Set the newZoom for the real pdf viewer embedded in this class. This zoom
	 * will be used in further pdf drawing (drawing the pdf at the given zoom)
	 * 
	 * @param newZoom
	 */
	protected abstract void doSetZoom(double newZoom);

	/**
	 * Calculates the page index of the currently shown page at this point of
	 * the component. That points will be uniquely a x,y point (however, you
	 * wish), and this method will do the link between this pont and the page
	 * shown at this point. NOTE that if the pdf is loaded and rendered,
	 * component's dimensions can not be zero, unless this method can still have
	 * to be functional.
	 * 
	 * @param p
	 *            the point of the component
	 * @return the page index (0->1st pdf page), of the given point, or -1 if no
	 *         pdf loaded or this point doesn't correspond to any pdf page. NOTE
	 *         that the pdf page is different from your own page view preference
	 *         (single page, continuous,...) provided you're using a
	 *         Panel-AdjustingPageStrategy !!! (due to the fact that a page can
	 *         be voluntarly ignored for some purpose, if and only if a
	 *         scrollpanestrategy tells that this page won't be shown thus it'll
	 *         be not shown at its given point)
	 */
	protected abstract int getPageAt(Point2D p);

	/**
	 * Cette fonction s'occupe du surlignage du texte. Partant d'un point et
	 * d'une page :<br>
	 * - converti ce point de coordonnees composant en coordonnes logiques pdf
	 * (toPDFCoords()), si il ne l'est pas deja<br>
	 * - cherche la ligne de texte a ce point, et la surligne.
	 * 
	 * @param po
	 *            le point
	 * @param isPDF
	 *            vrai si le point est deja en coordonnees pdf
	 * @param page
	 *            la page du point
	 */
	public void updateHighlight(Point2D po, boolean isPDF, int page) {
		// 1. Ne fait rien si aucune ligne de texte n'est chargee.
		if (this.textlines == null)
			return;

		// 3a. Si ce point est dans une page...
		if (getComponentPageBounds(page) != null
				&& getPDFPageBounds(page) != null) {
			// 4. Convertit le point de coordonnes composants en coordonnes du
			// pdf (si il ne l'est pas !)
			Point2D pdfpoint = po;
			if (isPDF == false) {
				pdfpoint = toPDFCoords(po, page);
			}

			// 5. Tente d'extraire la ligne, avec la page et le point pdf precis
			// auquel elle est
			PDFTextLines.TextLine line = textlines.getLine(page, pdfpoint);

			// 6a. Fait acte de rafraichissement de l'image si et seulement si
			// cette ligne est differente de la ligne en cours
			if (line != highlighted_line) {

				// 6b. Retracera automatiquement la ligne prcedente, qui ne sera
				// plus dans l'ecran !
				repaint(highlighted_line);

				// 6c. Ne fera pas repaint sur tt le component ! elle ne fera
				// qu'appeler
				// le services de javax.swing de updateComponent()...)
				repaint(line);

				// 6d. Correspond a rendre la ligne, d'abord tracee, en
				// surlignee
				highlighted_line = line;
			}

		}

		return;
	}

	/**
	 * Returns false when no text lines are loaded.
	 */
	protected boolean overALine(Point2D po, int page) {
		// Convertit le point de coordonnes composants en coordonnes du pdf (si
		// il ne l'est pas !)
		Point2D pdfpoint = this.toPDFCoords(po, page);

		return textlines != null && this.textlines.getLine(page, pdfpoint) != null;
	}

	/**
	 * Redessine la ligne donnée. En fait, ça fera : - appel à repaint(rect) or
	 * la partie (rien si la ligne est null). Ne renvoie rien
	 * 
	 * @param l
	 *            la ligne à redessiner
	 */
	private void repaint(PDFTextLines.TextLine l) {
		if (l == null)
			return;

		Rectangle2D r = this.toComponentCoords(l.getBounds(), l.getPage());

		// Casting truncates, so the area is grown by one pixel on the left and top and by three on
		// width and height to cover the full line.
		repaint((int) r.getX() - 1, (int) r.getY() - 1,
				(int) r.getWidth() + 3, (int) r.getHeight() + 3);

	}

	// ------------------- MULTIPAGE TRANSFORMATIONS -------------- //



	/**
	 * NOTE : this has to encloses the Insets Rectangle, defined by getInsets()
	 * 
	 * @param pageindex
	 * @return the clipping Rectangle2D of the page, in component coordinates,
	 *         or null if the page is not visible on the screen
	 */
	protected abstract Rectangle2D getComponentPageBounds(int pageindex);

	// ------------------- PDF//PAGE - RELATIVE PART -------------- //

	// -------------- MAIN METHOD HERE -------------------- //

	/**
	 * Returns the cached bounding rectangle of the current pdf, depending on
	 * the current viewed pdf page-type (note that this one can be selected by
	 * the user !)
	 * 
	 * @return the clipping Rectangle
	 */
	protected abstract Rectangle2D getPDFPageBounds(int page);

	// -------------------- TRANSFORMATIONS -------------------- //

	/**
	 * This transformations only positions the coordinates, from component
	 * coordinates to PDF coords
	 * 
	 * 
	 * @param r
	 *            the rect in component coords to transform in PDF coords
	 * @return
	 */
	protected abstract Rectangle2D toPDFCoords(Rectangle2D r, int page);

	protected abstract Rectangle2D toComponentCoords(Rectangle2D r, int page);

	protected abstract Shape toComponentCoords(Shape r, int page);

	protected abstract Point2D toPDFCoords(Point2D p, int page);

	protected abstract Point2D toComponentCoords(Point2D p, int page);

	protected abstract float toComponentX(float pdfX, int page);

	protected abstract float toComponentY(float pdfY, int page);

	/**
	 * Returns the tranformation needed to convert a point in pdf coordinates
	 * relative to the given page in the component coordinates
	 * 
	 * @param pdfPageNumber
	 * @return
	 */
	public abstract AffineTransform toComponentMatrix(int pdfPageNumber);

	/**
	 * Returns the tranformation needed to convert a point in component
	 * coordinates to the pdf coordinates relative to the given page
	 * 
	 * @param pdfPageNumber
	 * @return
	 */
	public abstract AffineTransform toPDFMatrix(int pdfPageNumber);

	// -------------- PDF TRANSFORMATION -------------------- //
	protected Point2D zoom(Point2D pdfPoint) {
		return new Point2D.Double(pdfPoint.getX() / zoom, pdfPoint.getY()
				/ zoom);
	}

	/**
	 * Defines the synctex boxes that have to be drawn in transparency in the
	 * jPdfEngine when we draw from the editor to the viewer.
	 * 
	 * @param synctexResults
	 */
	public void setSynctexBoxes(LinkedList<SynctexViewerQueryResult> synctexResults) {
		this.synctexBoxes.clear();
		this.synctexBoxes.addAll(synctexResults);
		this.repaint();
	}

	// ------------------- SYNCTEXT STUFF -------------- //
	/**
	 * This is used to see what is inside the synctex box that contains the
	 * current position of the viewer, and to show the matching source.
	 * 
	 * @param positionStart
	 *            the start position of the selection, in component coords
	 * @param positionEnd
	 *            the end position of the selection, in component coords
	 * @param page
	 *            the page of the selection
	 */
	protected void synchronizeEditor(Point2D positionStart, Point2D positionEnd, int page) {
		this.synctexBoxes.clear();

		// 0. Find Synctex box for the given position form the viewer to the
		// editor
		Point2D posPDF = this.toPDFCoords(positionStart, page);

		// editorQuery takes integer PDF coordinates, so the position is rounded. For example,
		// 120.6 becomes 121.
		int x = (int) Math.round(posPDF.getX());
		int y = (int) Math.round(posPDF.getY());
		
		LinkedList<SynctexEditorQueryResult> queryResults = SynctexEngine
				.editorQuery(this.currentDocumentPath, page, x, y);

		// Somehow the position may not be inside any synctex boxes.
		if (queryResults != null) {
			
			this.synctexBoxes.addAll(queryResults);
			this.repaint();

			SynctexEditorQueryResult res = queryResults.getFirst();

			int selectionStart = 0;
			int selectionEnd = 0;
			
			if (positionStart != positionEnd)
			{
				String lineText = null;
				
				if (this.sourcestext != null)
				{
					lineText = this.sourcestext.getLineText(this.currentDocumentPath, res.getLatexFileName(), res.getLine());
				}
				
				double startX2d = Math.min(positionStart.getX(), positionEnd.getX());
				float startX = (float)startX2d;
				float width = (float)Math.abs(positionStart.getX() - positionEnd.getX());
				
				double startY2d = Math.min(positionStart.getY(), positionEnd.getY());
				float startY = (float)startY2d;
				// The height is at least 1, so a purely horizontal drag still covers a strip of
				// text.
				float height = (float)Math.max(Math.abs(positionStart.getY() - positionEnd.getY()), 1.0d);
				
				this.foundBounds = new Rectangle2D.Double();				
				
				String sel1 = this.textlines.getTextInArea(page, toPDFCoords(new Rectangle2D.Float(startX, startY, width, height), page), this.foundBounds, this.foundCharacters);
				
				// An all-zero rectangle means getTextInArea found no text, so no found box is
				// drawn.
				if (this.foundBounds.getX() == 0 && this.foundBounds.getY() == 0 && this.foundBounds.getWidth() == 0 && this.foundBounds.getHeight() == 0)
				{
					this.foundBounds = null;
					this.foundBoundsPage = 0;
				}
				else
				{
					this.foundBoundsPage = page;
				}
				
				// Accents are merged before the text is searched for in the source line with
				// indexOf.
				sel1 = this.fixAccents(sel1);
				
				if (lineText != null && sel1 != null && lineText.equals("") == false && sel1.equals("") == false)
				{
					// If the text is not found, both offsets stay 0. selectionEnd is only set on a
					// match, as start plus length; for example, a match at 12 of a five-character
					// string gives 12..17.
					selectionStart = lineText.indexOf(sel1);
					
					if (selectionStart == -1)
					{
						selectionStart = 0;
					}
					else
					{
						selectionEnd = selectionStart + sel1.length();
					}
					
				}
			}
									
			
			if (this.sourcestext != null)
			{
				this.sourcestext.goToSource(this.currentDocumentPath, res.getLatexFileName(), res.getLine(), selectionStart, selectionEnd);
			}
			
		}

		// Takes keyboard focus back after the editor jump, so the arrow keys still reach
		// keyPressed.
		this.grabFocus();
	}
	
	/**
	 * Folds a letter followed by a spacing accent into one accented letter, so "e´te" becomes
	 * "éte" and "i^le" becomes "île". An accent at index 0, or after a letter with no combined
	 * form, is kept as is. A null or empty input is returned unchanged.
	 */
	protected String fixAccents(String orig)
	{
		if (orig == null || orig.length() == 0)
		{
			return orig;
		}
		
		String newStr = "";
		for (int i=0;i<orig.length();i++)
		{
			// an accent is merged into the preceding letter when possible
			if (i > 0 && isAccent(orig.charAt(i)))
			{
				char n = combine(orig.charAt(i-1),orig.charAt(i));
				
				if (n != orig.charAt(i-1))
				{
					// Replaces the letter just appended, which is orig.charAt(i-1), by its
					// combined form.
					newStr = newStr.substring(0, newStr.length()-1) + n;	
				}
				else
				{
					newStr += orig.charAt(i);
				}
			}
			else
			{
				newStr += orig.charAt(i);
			}
		}
		
		return newStr;
	}
	
	/**
	 * Returns first unchanged when no precomposed letter exists for the pair. fixAccents relies on
	 * this to keep the accent as a separate character, so for example 'o' with '`' gives back 'o'.
	 */
	private char combine(char first, char second)
	{
		switch (first)
		{
		case 'a':
		{
			switch (second)
			{
				case '`':
					return 'à';
				case '\u00B4':
					return 'á';
				case '^':
					return 'â';
			}
		}
			
		case 'e':
		{
			switch (second)
			{
				case '^':
					return 'ê';
				case '`':
					return 'è';
				case '\u00B4':
					return 'é';
			}
		}			
			
		case 'o':
		{
			switch (second)
			{
				case '^':
					return 'ô';
			}
		}
			
		case 'i':
		{
			switch (second)
			{
				case '^':
					return 'î';
			}
		}
		}
		
		return first;
	}
	
	private boolean isAccent(char c)
	{
		// Only these three characters are merged by fixAccents; any other character passes through
		// unchanged.
		return c == '\u00B4' || c == '^' || c == '`';
	}
	
	// ---------------------- COMPONENT METHODS ---------------------//
	@Override
	public void componentHidden(ComponentEvent e) {

	}

	@Override
	public void componentMoved(ComponentEvent e) {

	}

	@Override
	public void componentShown(ComponentEvent e) {

	}

	@Override
	public void componentResized(ComponentEvent e) {

	}

	@Override
	public void focusGained(FocusEvent e) {

	}

	@Override
	public void focusLost(FocusEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		updateMouseFocus(e.getPoint());
	}

	/**
	 * Keeps a square centred on p. With size 10 at (50,50) the frame is (45,45,10,10).
	 */
	private void updateMouseFocus(Point p)
	{
		mouseFocus.setFrame(p.x - mouseFocusSize / 2, p.y - mouseFocusSize / 2,
				mouseFocusSize, mouseFocusSize);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		foundBounds = null;
		
		// With highlights on, a click over a text line jumps to the source and drops any
		// selection. Otherwise the screen position is kept as the pan origin. The drag state is
		// PAN in both cases.
		if (e.getButton() == MouseEvent.BUTTON1) {
			Point p = e.getPoint();
			if (highlightsActivated && this.overALine(p, getPageAt(p)))
			{
				updateHighlight(p, false, getPageAt(p));
				synchronizeEditor(p, p, getPageAt(p));
				selecStart = null;
				selecEnd = null;
				repaint();
			}
			else
			{
				// A press away from the text drops the finished selection.
				selecStart = null;
				selecEnd = null;
				prevDrag = e.getLocationOnScreen();				
			}
			
			dragState = DRAG_STATE.PAN;
		} 
		else if (e.getButton() == MouseEvent.BUTTON3 || e.getButton() == MouseEvent.BUTTON2) {
			prevDrag = e.getLocationOnScreen();
			
			firstPress = e.getPoint();
			firstPressOnScreen = e.getLocationOnScreen();
			
			dragState = DRAG_STATE.ZOOM;
		}
		else
		{
			dragState = DRAG_STATE.NONE;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// A selection is finished on release and synchronized using the page under its end point.
		if (highlightsActivated && selecStart != null)
		{
			selecEnd = e.getPoint();
			repaint();
			
			synchronizeEditor(selecStart, selecEnd, getPageAt(selecEnd));
		}

		prevDrag = null;
		firstPress = null;
		dragState = DRAG_STATE.NONE;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		updateMouseFocus(e.getPoint());
		Point p = e.getPoint();
		
		if (highlightsActivated)
		{
			// A selection starts only when a line is highlighted. The first drag event sets both
			// ends to the same point.
			if (selecStart == null)
			{
				if (highlighted_line != null)
				{
					synctexBoxes.clear();
					selecStart = p;
					selecEnd = p;
					repaint();
				}
			}
			else
			{
				selecEnd = p;
				repaint();
			}
		}
		else
		{
		
			Point currentLoc = e.getLocationOnScreen();
			
			if (dragState == DRAG_STATE.PAN) {
				if (prevDrag != null) {
					if (getParent() instanceof JViewport) {
						JViewport jv = (JViewport) getParent();
	
						Rectangle r = jv.getVisibleRect();
						Rectangle viewBounds = jv.getViewRect();
	
						// The screen-space delta is divided by the visible-to-view ratio before
						// scrolling. The view moves against the drag so the content follows the
						// pointer.
						double diffX = currentLoc.getX() - prevDrag.getX();
						double diffY = currentLoc.getY() - prevDrag.getY();
	
						// TODO: These ratios seem to change according of the size of
						// the ScrollPane. Check the formulae!!
						double ratioX = r.width / viewBounds.getWidth();
						double ratioY = r.height / viewBounds.getHeight();
	
						diffX /= ratioX;
						diffY /= ratioY;
	
						jv.scrollRectToVisible(new Rectangle((int) Math.ceil(r.x
								- diffX), (int) Math.ceil(r.y - diffY), r.width, r.height));
					}
				}
			}
			else if (dragState == DRAG_STATE.ZOOM)
			{
				if (firstPress == null)
				{
					firstPress = e.getPoint();
					firstPressOnScreen = e.getLocationOnScreen();
				}
				
				if (prevDrag != null) {
					double diff = 1;
					// Only the direction of horizontal motion counts. Each drag event changes the
					// zoom by 0.05, and setZoom ignores steps that leave MIN_ZOOM..MAX_ZOOM.
					if (currentLoc.getX() >= prevDrag.getX()) {
						diff = 1;
					} else {
						diff = -1;
					}
	
					Dimension prevDim = this.getPreferredSize();
					this.setZoom(zoom + 0.05 * diff);
	
					if (getParent() instanceof JViewport) {
						JViewport jv = (JViewport) getParent();
	
						Dimension newDim = getPreferredSize();
						double ratioX = newDim.getWidth() / prevDim.getWidth();
						double ratioY = newDim.getHeight() / prevDim.getHeight();
						
						// Shifts the panel so the press point stays under the pointer. With
						// firstPress.x=200 and a width ratio of 1.1, the offset is
						// round(220)-200=20, so the panel moves 20 pixels left.
						int diffXZOOM = (int)Math.round(firstPress.x * ratioX) - firstPress.x;
						int diffYZOOM = (int)Math.round(firstPress.y * ratioY) - firstPress.y;
						
						Point prevLoc = this.getLocation();
						this.setLocation(prevLoc.x - diffXZOOM, prevLoc.y - diffYZOOM);
						
						jv.doLayout();						
					}
				}
				
			}
	
			// The origin is updated on every event, so each step is measured from the previous
			// event.
			prevDrag = currentLoc;
			
		}

	}

	@Override
	public void mouseMoved(MouseEvent e) {
		updateMouseFocus(e.getPoint());
		Point p = e.getPoint();
		if (highlightsActivated)
		{
			if (this.overALine(p, getPageAt(p))) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
			else
			{
				if (getParent() instanceof JViewport)
				{
					this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				else
				{
					this.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
		else
		{
			if (getParent() instanceof JViewport) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
			
	}

	@Override
	/**
	 * Permet la navigation entre les différents fichiers PDF avec les fléches haut et bas du clavier
	 * L'appui sur la fleche haut affiche le fichier précédent
	 * L'appui sur la fleche bas affiche le fichier suivant
	 */
	public void keyPressed(KeyEvent e) {
		// Up and down arrows ask the controller for the previous or next file. They do nothing
		// without a controller.
		if(e.getKeyCode() == KeyEvent.VK_UP && pdfFilesController!=null)
		{
			pdfFilesController.prevFile();
		}
		if(e.getKeyCode() == KeyEvent.VK_DOWN && pdfFilesController!=null)
		{
			pdfFilesController.nextFile();
		}
		
		
	}

	public Rectangle getFocus() {
		return mouseFocus;
	}
	
	/**
	 * Shifts the rectangle by the panel insets. For example, insets left 5 and top 3 move (10,10)
	 * to (5,7). The size is unchanged.
	 */
	public Rectangle2D removeInsets(Rectangle2D r)
	{
		Insets defaultInsets = new Insets(0,0,0,0);
		
		Insets in = this.getInsets();
		
		return new Rectangle2D.Double(r.getX() - in.left - defaultInsets.left, r
				.getY()
				- in.top - defaultInsets.top, r.getWidth(), r.getHeight());
	}

	/**
	 * The given x value will be transformed in the corresponding x value, which
	 * belongs to the toRect "x" space, relatively to the fromRect frame (and
	 * thus, with the same units)
	 * 
	 * @param x
	 * @param fromRect
	 * @param toRect
	 * @return
	 */
	protected static float transform_x(double x, Rectangle2D fromRect, Rectangle2D toRect) {
		// Maps x linearly between frames, and a null frame leaves x unchanged. From x=0, width 612
		// to x=10, width 306, the value 100 maps to 100*0.5+10=60.
		if (fromRect == null || toRect == null)
			return (float) x;

		return (float) (((x - fromRect.getX()) * (toRect.getWidth() / fromRect
				.getWidth())) + toRect.getX());
	}

	protected static float transform_y(double y, Rectangle2D fromRect, Rectangle2D toRect) {
		if (fromRect == null || toRect == null)
			return (float) y;

		return (float) (((y - fromRect.getY()) * (toRect.getHeight() / fromRect
				.getHeight())) + toRect.getY());
	}

	/**
	 * Transforms the given coordinates, in the fromBounds frame, in the
	 * corresponding coords in the toBounds frame (not needed to be normalized,
	 * this will be automatic !)
	 * 
	 * @param p
	 * @param fromBounds
	 * @param toBounds
	 * @return
	 */
	protected static Point2D transform_point(Point2D p, Rectangle2D fromBounds,
			Rectangle2D toBounds) {

		return new Point2D.Double(transform_x(p.getX(), fromBounds, toBounds),
				transform_y(p.getY(), fromBounds, toBounds));
	}

	/**
	 * Transforms the fromBounds-relative rectangle into the corresponding
	 * rectangle relative to the toBounds frame, scaling its size accordingly.
	 * 
	 * @param p
	 * @param fromBounds
	 * @param toBounds
	 * @return
	 */
	protected static Rectangle2D transform_rect(Rectangle2D p,
			Rectangle2D fromBounds, Rectangle2D toBounds) {
		if (fromBounds == null || toBounds == null)
			return p;

		return new Rectangle2D.Double(transform_x(p.getX(), fromBounds,
				toBounds), transform_y(p.getY(), fromBounds, toBounds), p
				.getWidth()
				* (toBounds.getWidth() / fromBounds.getWidth()), p.getHeight()
				* (toBounds.getHeight() / fromBounds.getHeight()));
	}

	protected static Shape transform_shape(Shape shape, Rectangle2D fromBounds,
			Rectangle2D toBounds) {
		if (fromBounds == null || toBounds == null)
			return shape;

		return transformMatrix(fromBounds, toBounds).createTransformedShape(shape);
	}

	protected static AffineTransform transformMatrix(Rectangle2D fromBounds,
			Rectangle2D toBounds) {
		if (fromBounds == null || toBounds == null)
			return new AffineTransform();

		// The result maps p to (p - from) * scale + to, as transform_x and transform_y do.
		AffineTransform m = AffineTransform.getTranslateInstance(toBounds
				.getX(), toBounds.getY());

		m.scale(toBounds.getWidth() / fromBounds.getWidth(), toBounds
				.getHeight()
				/ fromBounds.getHeight());
		m.translate(-fromBounds.getX(), -fromBounds.getY());

		return m;
	}
	
	
	

	// TODO: make this class reunited in only one hashtable !
	public static class LogicalBoundsCache extends java.util.HashMap<LogicalBoundsKey, LogicalBoundsAndShape> {

		private static final long serialVersionUID = 1L;

		/**
		 * A single map shared by all views in the process.
		 */
		private static LogicalBoundsCache instance = new LogicalBoundsCache();

		/**
		 * On a miss, an entry for the same character and font at another size is scaled into the
		 * requested size and cached. A base of size 10 requested at 15 scales by 1.5. Returns null
		 * when no size is cached, in which case the caller has to supply one with
		 * cacheLogicalBounds.
		 */
		public static LogicalBoundsAndShape getLogicalBounds(String character,
				String font, int size) {
			LogicalBoundsKey g = new LogicalBoundsKey(character, font, size);
			LogicalBoundsAndShape lb = instance.get(g);

			if (lb == null) {
				// 1// Look if a key with the same character and font has been
				// set, with another expected character size : if it already
				// exists, no need to generate the shape...
				LogicalBoundsKey baseKey = null;
				// Size is part of the hash, so finding a match at any size needs a linear scan of
				// the keys.
				for (LogicalBoundsKey k : instance.keySet()) {
					if (k.equalsIgnoreSize(g)) {
						baseKey = k;
						break;
					}
				}

				if (baseKey != null) {
					// Calculate the ratio between the current character size
					// and the given character in argument
					LogicalBoundsAndShape baseBounds = instance.get(baseKey);

					AffineTransform m = AffineTransform.getScaleInstance(
							(float) size / (float) baseKey.size, (float) size
									/ (float) baseKey.size);

					lb = new LogicalBoundsAndShape(
							m
									.createTransformedShape(
											baseBounds.getLogicalBounds())
									.getBounds2D(), m.createTransformedShape(baseBounds.getShape()));

					instance.put(g, lb);
				}
			}

			return lb;
		}

		public static void cacheLogicalBounds(String character, String font,
				int size, LogicalBoundsAndShape bounds) {
			instance.put(new LogicalBoundsKey(character, font, size), bounds);
		}
	}

	public static class LogicalBoundsAndShape {
		private java.awt.geom.Rectangle2D logicalBounds;
		private java.awt.Shape shape;

		public LogicalBoundsAndShape(java.awt.geom.Rectangle2D logicalBounds,
				java.awt.Shape shape) {
			this.logicalBounds = logicalBounds;
			this.shape = shape;
		}

		public java.awt.geom.Rectangle2D getLogicalBounds() {
			return logicalBounds;
		}

		public Shape getShape() {
			return shape;
		}
	}

	public static class LogicalBoundsKey {
		private String character = "";
		private String font = "";
		private int size = 1;

		public LogicalBoundsKey(String character, String font, int size) {
			super();
			this.character = character;
			this.font = font;
			this.size = size;
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal keys always get the same hash.
			return character.hashCode() + font.hashCode() + size;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LogicalBoundsKey == false)
				return false;

			LogicalBoundsKey k = (LogicalBoundsKey) obj;

			return k.character.equals(character) && k.font.equals(font)
					&& k.size == size;
		}

		public boolean equalsIgnoreSize(Object obj) {
			if (obj instanceof LogicalBoundsKey == false)
				return false;

			LogicalBoundsKey k = (LogicalBoundsKey) obj;

			return k.character.equals(character) && k.font.equals(font);
		}
	}

	/**
	 * These are inner classes, so an instance can only be created through an enclosing view.
	 */
	public class PDFRenderingException extends Exception {
		private static final long serialVersionUID = 8775984393460944330L;
	}

	public class PDFLoadingException extends Exception {
		private static final long serialVersionUID = -4435966694968720121L;
		private String filename = "";

		public PDFLoadingException(String filename) {
			this.filename = filename;
		}

		public String getMessage() {
			return "Error while loading the pdf file: " + filename;
		}

	}
	
}
