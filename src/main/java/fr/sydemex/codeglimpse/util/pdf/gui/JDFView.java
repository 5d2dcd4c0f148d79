package fr.sydemex.codeglimpse.util.pdf.gui;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;

import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.PDFGlimpseFont;
import fr.sydemex.codeglimpse.animators.InspectionObject;
import fr.sydemex.codeglimpse.util.GUIUtils;
import fr.sydemex.codeglimpse.util.pdf.PDFTextLines;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;

import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.TextPosition;

/**
 * Page view that loads files with PDFRenderer (com.sun.pdfview) but places each character from
 * PDFBox text positions, so glyph outlines can be filled directly instead of rendering the whole
 * page.
 */
public class JDFView extends PagePanel
{

	private static final long serialVersionUID = -3742441642310141223L;

	private PDFFile pdffile = null;
	private PDFPage pdfpage = null;

	private Color ovText = Color.BLACK;
	
	private boolean fullSunRendering = false;
	/**
	 * The preferred size is kept unzoomed here so that each zoom change scales from the same base.
	 */
	private int origPrefWidth = this.getPreferredSize().width;
	private int origPrefHeight = this.getPreferredSize().height;

	
	public JDFView(PDFFilesController pdfFilesController, JSources synctex_sourcesManager, boolean useSunRendering)
	{
		super(pdfFilesController, synctex_sourcesManager);
		
		fullSunRendering = useSunRendering;
	}
	
	public JDFView(PDFFilesController pdfFilesController, JSources synctex_sourcesManager)
	{
		this(pdfFilesController, synctex_sourcesManager, false);
	}
	
	public void setFullSunRendering(boolean bool)
	{
		// Repaints only on an actual change of mode.
		if (bool == fullSunRendering)
			return;
		
		fullSunRendering = bool;
		repaint();
	}
	
	@Override
	public void showPage(int pnum)
	{
		// Requires a loaded pdffile; the page is stored before the overload clears highlights and
		// synctex boxes.
		pdfpage = pdffile.getPage(pnum);
		
		showPage(pdfpage);
	}
	
	@Override
	public ArrayList<InspectionObject> getGlyphs()
	{
		// Builds one Glyph per character, an extra " " for each empty character and a "\n" at
		// every line end, and caches each one's logical bounds and shape.
		ArrayList<InspectionObject>  glyphs_list = new ArrayList<InspectionObject>();
		
		this.getInsets();
		
		// For each lines, for each character in each line...
		for(PDFTextLines.TextLine t_line: this.textlines.getLinesForPage(currentPageNumber))
		{
			Rectangle2D temp_rect = null;
			TextPosition temp_position = null;
			
			for(PDFTextLines.TextCharacter t_char: t_line.getCharacters())
			{
				// Empty characters reuse the bounds and text position of the last drawn character
				// in this line, so the space sits where that character was; before any, their own.
				if(t_char.getCharacter() == null || t_char.getCharacter().isEmpty())
				{
					if(temp_rect == null)
					{
						temp_rect = t_char.getBounds();
						temp_position = t_char.getTextPosition();
					}
					// We had a character that was rendered as null (such as a space) but that we need in order to track the rendering
					Glyph glyph = new Glyph(" ", removeInsets(toComponentCoords(temp_rect, currentPageNumber)),
							new PDFGlimpseFont(this.getFont(t_line.getFont().getBaseFont()), this.toComponentMatrix(currentPageNumber), temp_position), Color.BLACK);
					glyphs_list.add(glyph);
					
					// Remove the insets from the rectangle
					Rectangle2D scale_temp_rect = toComponentCoords(temp_rect, currentPageNumber);
					// Translating by minus the origin makes the cached bounds glyph-local, e.g.
					// (120, 40, 6, 10) becomes (0, 0, 6, 10).
					AffineTransform transform = AffineTransform.getTranslateInstance(-scale_temp_rect.getX(), -scale_temp_rect.getY());
					Rectangle2D tempRect = transform.createTransformedShape(scale_temp_rect).getBounds2D();	//Save the logical bounds given by the PDFBox algorithm
					
					LogicalBoundsAndShape boundsAndShape = new LogicalBoundsAndShape(tempRect, new Rectangle2D.Double());	//Simple rectangle for now as the only usefull bounds are the bounding box
					// The cache key is character, font base name and size rounded to whole points,
					// e.g. 9.6 pt is stored under 10.
					LogicalBoundsCache.cacheLogicalBounds(" ", t_line.getFont().getBaseFont(), Math.round(temp_position.getFontSizeInPt()), boundsAndShape);

					continue;
				}
				
				try
				{
	                PDFFont f = this.getFont(t_char.getFont().getBaseFont());

	                if(f == null)
	                {
	                	System.out.println("Font not found: " + t_char.getFont().getBaseFont());
	                	continue;
	                }

	                Area glyph_shapes = new Area();
	                
	                List<PDFGlyph> glyphs = getCorrectGlyphs(f, t_char.getOrigCharacter(), t_char.getCharacter());
	                
	                if(glyphs == null || glyphs.isEmpty())
	                {
	                	System.out.println("No glyphs for: " + t_char.getCharacter());
	                	// One character without glyphs abandons the whole page, and null is
	                	// returned instead of a partial list.
	                	return null;
	                }
	                
	                for(PDFGlyph g: glyphs)
	                {
		                final Shape glyphShape = g.getShape();
		                Rectangle2D tempBounds = glyphShape.getBounds();
		                // All-zero bounds are only reported; the empty shape is still added.
		                if(tempBounds.getX() == 0 && tempBounds.getY() == 0 && tempBounds.getWidth() == 0 && tempBounds.getHeight() == 0)
		                	System.out.println("***Empty Shape!!! Ch: " + t_char.getOrigCharacter() + " (" + t_char.getCharacter() + 
		                			") Font: " + f.getBaseFont());
		                
		                AffineTransform page_at = this.toComponentMatrix(currentPageNumber);
		                Matrix m = t_char.getTextPosition().getTextPos().copy();
		                
		                float tx = toComponentX(m.getXPosition(), currentPageNumber);
		                // PDF y grows upward from the page bottom, so it is subtracted from the
		                // page height, e.g. 792 - 700 = 92 from the top.
		                float ty = toComponentY(pdfpage.getHeight() - m.getYPosition(), currentPageNumber);  // WARNING: flip for Y axis.
		                
		                // Clearing the translation entries leaves only scale, shear and rotation;
		                // the position is applied afterwards through tx and ty, in component
		                // units.
		                m.setValue(2, 0, 0);
		                m.setValue(2, 1, 0);
		                // Negating the off-diagonal terms mirrors the text matrix for the flipped
		                // y axis; a pure scale matrix is unchanged.
		                m.setValue(0, 1, -1 * m.getValue(0, 1));
		                m.setValue(1, 0, -1 * m.getValue(1, 0));
		                
		                AffineTransform at2 = m.createAffineTransform();
		                
		                // The order matters: flip the outline, scale by the page-to-component
		                // factors, apply the text matrix, then translate. Translating earlier
		                // would let the scale move the position.
		                AffineTransform origYFlipTrans = new AffineTransform(1,0,0,-1,0,0);
		                Shape tempShape = origYFlipTrans.createTransformedShape(glyphShape);	//Flip the shape on the Y axis
		                // Only the scale factors of the page transform are used; its translation
		                // is replaced by tx and ty.
		                tempShape = AffineTransform.getScaleInstance(page_at.getScaleX(), page_at.getScaleY()).createTransformedShape(tempShape);
		                tempShape = at2.createTransformedShape(tempShape);
		                
		                tempShape = AffineTransform.getTranslateInstance(tx, ty).createTransformedShape(tempShape);
		                
		                glyph_shapes.add(new Area(tempShape));
	                }
	                	
                    // Remembered for later empty characters and for the end-of-line glyph.
                    temp_rect = t_char.getBounds();
                    temp_position = t_char.getTextPosition();
                    
	                Glyph glyph = new Glyph(t_char.getOrigCharacter(), removeInsets(toComponentCoords(t_char.getBounds(), currentPageNumber)), 
	                		new PDFGlimpseFont(f, this.toComponentMatrix(currentPageNumber), t_char.getTextPosition()), Color.BLACK);
	                glyphs_list.add(glyph);
	                
	                //Remove the insets from the bounds and shape (scaling and resizing is already done)
	                Rectangle2D scale_temp_rect = toComponentCoords(t_char.getBounds(), currentPageNumber);
	                AffineTransform transform = AffineTransform.getTranslateInstance(-scale_temp_rect.getX(), -scale_temp_rect.getY());
	                Rectangle2D tempRect = transform.createTransformedShape(scale_temp_rect).getBounds2D();	//Save the logical bounds given by the PDFBox algorithm
	                // The shape is shifted by the same offset as the bounds, so both share the
	                // glyph-local origin.
	                Shape tempShape = transform.createTransformedShape(glyph_shapes);
	                LogicalBoundsAndShape boundsAndShape = new LogicalBoundsAndShape(tempRect, tempShape);

	            	LogicalBoundsCache.cacheLogicalBounds(t_char.getOrigCharacter(), t_char.getFont().getBaseFont(), Math.round(t_char.getFontSizeInPt()), boundsAndShape);

				}
				catch(Exception e)
				{
					// A failure on one character is printed and the loop goes on; that character
					// gets no Glyph and no cache entry.
					e.printStackTrace();
				}
			}
			
			// A line with nothing drawn, such as an image, gets no end-of-line glyph.
			if(temp_rect == null)
				continue;
			// Doesn't render new lines for now
			Glyph glyph = new Glyph("\n", removeInsets(toComponentCoords(temp_rect, currentPageNumber)),
					new PDFGlimpseFont(this.getFont(t_line.getFont().getBaseFont()), this.toComponentMatrix(currentPageNumber), temp_position), Color.BLACK);
			// The "\n" glyph takes the bounds and text position of the line's last drawn
			// character.
			glyphs_list.add(glyph);
			
			// Remove the insets from the rectangle
			Rectangle2D scale_temp_rect = toComponentCoords(temp_rect, currentPageNumber);
			AffineTransform transform = AffineTransform.getTranslateInstance(-scale_temp_rect.getX(), -scale_temp_rect.getY());
			Rectangle2D tempRect = transform.createTransformedShape(scale_temp_rect).getBounds2D();	//Save the logical bounds given by the PDFBox algorithm
			
			LogicalBoundsAndShape boundsAndShape = new LogicalBoundsAndShape(tempRect, new Rectangle2D.Double());	//Simple rectangle for now as the only usefull bounds is the bounding box
			LogicalBoundsCache.cacheLogicalBounds("\n", t_line.getFont().getBaseFont(), Math.round(temp_position.getFontSizeInPt()), boundsAndShape);
		}
		
		return glyphs_list;
	}
	
	@Override
	protected int doLoadPDF(String filename) throws PDFLoadingException
	{
		try {

			File file = new File(filename);
		    RandomAccessFile raf = new RandomAccessFile(file, "r");
		    FileChannel channel = raf.getChannel();
		    // The whole file is mapped read-only and PDFFile reads from that buffer.
		    MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());

		    this.pdffile = new PDFFile(buf);
		    
		}
		catch(Exception e)
		{
			e.printStackTrace();

		    // Both fields are reset so that no page from a previous document outlives a failed
		    // load.
		    this.pdffile = null;
		    this.pdfpage = null;
		    
			throw new PDFLoadingException(filename);
		}
		
		if(this.pdffile != null)
		{
			return this.pdffile.getNumPages();
		}
		
		return 0;
	}

	@Override
	public synchronized void showPage(PDFPage p)
	{
		super.showPage(p);
		
		// Highlight and synctex boxes belong to the previous page and are dropped after the page
		// switch.
		highlighted_line = null;
		synctexBoxes.clear();
	}
	
	@Override
	public void updateBoundingBoxes()
	{
		// Before the first page size is known, the previous bounds are left as they are.
		if(getCurSize() == null) return;
		
		Dimension sizeDim = getCurSize();
		
		// Component Bounds
		int x = (getWidth()-sizeDim.width)/2;
		// Centres the page in the component, e.g. width 800 and page 600 gives x = 100.
		int y = (getHeight()-sizeDim.height)/2;
		component_pagebounds = new Rectangle2D.Float(x, y, sizeDim.width, sizeDim.height);
		
		// PDF Bounds
		pdf_pagebounds = this.pdfpage.getBBox();
	}
	
	@Override
	protected void drawPDF(Graphics2D g, double zoom) throws PDFRenderingException
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		//Only render with full Sun rendering if enabled
		if(fullSunRendering)	super.drawPDF(g, zoom);
		else
		{
			// Based on super.drawPDF(g, zoom) but the glyphs are filled as shapes instead of rendering the document
			if(this.pdfpage == null) return;

			Dimension panesize = this.getSize();

			// Sizes are never negative, so the sum is zero only when both are zero; nothing is
			// drawn then.
			if(panesize.width + panesize.height == 0) return;

			// compute the paint area
			// (the rectangle bounding the area into which the page
			// will be rendered)
			Rectangle2D paint = this.clip;

			if(this.clip != null && currentXform != null) {
				// When both exist, the paint area is the clip's bounds after the current
				// transform.
				paint = currentXform.createTransformedShape(clip).getBounds2D();
			}

			Dimension pagesize =
					this.pdfpage.getUnstretchedSize(panesize.width, 
							panesize.height,
							paint);
			prevClip = paint;
			prevSize = pagesize;

			if(getCurSize() == null) return;

			// Refreshed on every paint so that the shapes use the current component size.
			updateBoundingBoxes();
		    
			// draw the background
			g.setColor(Color.WHITE);
			g.fill(component_pagebounds);

			// set the text color
			g.setColor(ovText);
			// For each lines, for each character in each line...
			for(PDFTextLines.TextLine t_line: this.textlines.getLinesForPage(currentPageNumber))
			{
				for(PDFTextLines.TextCharacter t_char: t_line.getCharacters())
				{
				    // Instead of rendering we put a colored text for overview
					if(t_char.getCharacter() == null || t_char.getCharacter().isEmpty())
						continue;
					
					try
					{
		                PDFFont f = this.getFont(t_char.getFont().getBaseFont());
		                List<PDFGlyph> glyphs = getCorrectGlyphs(f, t_char.getOrigCharacter(), t_char.getCharacter());
		                
		                if(f == null)
		                {
		                	System.out.println("Font not found: " + t_char.getFont().getBaseFont());
		                	continue;
		                }
		                if(glyphs == null || glyphs.isEmpty())
		                {
		                	System.out.println("No glyphs for: " + t_char.getOrigCharacter());
		                	continue;
		                }
		                
		                for(PDFGlyph g2: glyphs)
		                {
		                	final Shape glyphShape = g2.getShape();
			                Rectangle2D tempBounds = glyphShape.getBounds();
			                if(tempBounds.getX() == 0 && tempBounds.getY() == 0 && tempBounds.getWidth() == 0 && tempBounds.getHeight() == 0)
			                	System.out.println("***Empty Shape!!! Ch: " + t_char.getOrigCharacter() + " Font: " + f.getBaseFont());
			                
			                AffineTransform page_at = this.toComponentMatrix(currentPageNumber);
			                Matrix m = t_char.getTextPosition().getTextPos().copy();
			                
			                float tx = toComponentX(m.getXPosition(), currentPageNumber);
			                // Here the flip uses the height of the bounding box that
			                // updateBoundingBoxes just set.
			                float ty = toComponentY((float)pdf_pagebounds.getHeight() - m.getYPosition(), currentPageNumber);  // WARNING: flip for Y axis.
			                
			                m.setValue(2, 0, 0);
			                m.setValue(2, 1, 0);
			                m.setValue(0, 1, -1 * m.getValue(0, 1));
			                m.setValue(1, 0, -1 * m.getValue(1, 0));
			                
			                AffineTransform at2 = m.createAffineTransform();
			                
			                AffineTransform origYFlipTrans = new AffineTransform(1,0,0,-1,0,0);
			                Shape tempShape = origYFlipTrans.createTransformedShape(glyphShape);	//Flip the shape on the Y axis
			                tempShape = AffineTransform.getScaleInstance(page_at.getScaleX(), page_at.getScaleY()).createTransformedShape(tempShape);
			                tempShape = at2.createTransformedShape(tempShape);
			                
			                tempShape = AffineTransform.getTranslateInstance(tx, ty).createTransformedShape(tempShape);
	
			                
			                g.setColor(ovText);
			                g.fill(tempShape);
		                }
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// Unlike getGlyphs, any failure aborts drawing the whole page.
						throw new PDFRenderingException();
					}
				}
			}
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
		// Taking focus on entry lets key listeners receive input without a click.
		this.requestFocus();
		super.mouseEntered(e);
	}
	
	@Override
	public void setPreferredSize(Dimension size)
	{
		origPrefWidth = size.width;
		origPrefHeight = size.height;
		// The stored size is unzoomed; the applied one is scaled, e.g. zoom 1.5 turns 400x600 into
		// 600x900.
		super.setPreferredSize(new Dimension((int)Math.round(getZoom() * size.width), (int)Math.round(getZoom() * size.height)));
		this.revalidate();
	}

	@Override
	protected void doSetZoom(double value) 
	{
		// Passes the stored unzoomed size; passing the current preferred size would compound the
		// zoom.
		this.setPreferredSize(new Dimension(origPrefWidth, origPrefHeight));
	}

	@Override
	protected int getPageAt(Point2D p)
	{
		// Only one page is shown, so every point maps to it.
		return this.currentPageNumber;
	}
	

	/**
	 * Standalone demo window with an HTML editor pane; it does not use this view.
	 */
	public static void main(final String[] args) throws MalformedURLException
	{
		// The first argument, when given, is an image file on this machine shown instead.
		final String src = (args.length > 0) ? new File(args[0]).toURI().toString()
				: "http://www.wiki.example/images/3/3b/Portrait.jpg";
		// The image is read here, before the window is packed, and its size is given to the img
		// tag: the pane loads images in the background, so pack() would otherwise not see it.
		final ImageIcon image = new ImageIcon(new URL(src));
		new JFrame()
		{{
			getContentPane().add(new JEditorPane(){{
				setContentType("text/html");
				setText("<html><img src=\"" + src + "\" width=" + image.getIconWidth() + " height=" + image.getIconHeight() + "></html>");
			}});
			pack();
			setVisible(true);
			GUIUtils.centerOnPrimaryScreen(this);
			setDefaultCloseOperation(EXIT_ON_CLOSE);
		}};
	}

}
