/*
 * Shows one character in two fonts side by side, then overlays translucent copies of both in a
 * third column. In that column they are placed either from their logical bounds or, with the
 * toggle on, from leaning visual bounds that "Fine align" refines. The refinement is a brute-force
 * local search: both glyphs are rendered into ARGB images, and candidate bounds for the second
 * glyph are scored with a pixel-darkness error. Each Glyph caches its outline and bounds in init
 * on its first paint, so its bounds getters return null before then. Arrow keys change the
 * character, recreate both glyphs and reset the cached aligned bounds.
 */
package sandbox;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;


/*
 * Test the alignment of two close characters  
 */



public class CharacterAlignTest_paper 
extends JComponent 
implements GUIUtils.AdvancedKeyListener {
	
	  
	// options / debug 
	public static boolean SHOW_VISUAL_BOUNDS = true; 
	/**
	 * When true, getAlignmentError allocates diffImage for each candidate scored and colors each
	 * pixel by which glyph is darker there.
	 */
	public static boolean SHOW_DIFF_IMAGE = false;
	/**
	 * Read only inside Glyph.init, which runs once per glyph, so a change takes effect only for
	 * glyphs created afterwards (for instance after an arrow key).
	 */
	public static boolean STRAIGHTEN_ITALIC_GLYPHS = true ;
	/**
	 * When true, each search round also tries the current leaning plus and minus the step.
	 */
	public static boolean VARY_SHEAR = false;
	/**
	 * Glyph's constructor rebuilds every font at this size, and paint uses it to space the
	 * columns.
	 */
	public static int FONT_SIZE = 200 ; 
	/**
	 * The search halves this each pass: 8, 4, 2, 1, and then integer division gives 0, which ends
	 * the loop.
	 */
	public static int INITIAL_PIXEL_STEP = 8 ;
	// total error factors 
	//
	// penality on difference of fonts (reduces the impact of very different glyphs)
	public static double HEIGHT_DIFFERENCE_PENALTY = 1.0 ;
	/**
	 * Both penalties are exponents: the error is multiplied by ratio^penalty, with the ratio
	 * folded to be at least 1, and a value of 0 or less skips the factor.
	 */
	public static double ASPECT_RATIO_DIFFERENCE_PENALTY = 1.0 ;
	
	
	/**
	 * Frame size, also used to center the frame on the screen in main.
	 */
	static final int width = 800 ; 
	static final int height = 600 ;  


	 
	/**
	 * INSTANCE VARIABLES
	 */
	
	// characters to display / align
	String character = "u" ; 
	/**
	 * Only the family name and style of these fonts reach Glyph, because its constructor replaces
	 * the size with FONT_SIZE.
	 */
	Font f1 = new Font("monospaced", Font.PLAIN, FONT_SIZE);
	Font f2 = new Font("sansserif" , Font.PLAIN, FONT_SIZE); 
	/**
	 * Replaced with new instances in keyPressedOnce, which discards their cached init data.
	 */
	Glyph ac1 = new Glyph(character, f1); 
	Glyph ac2 = new Glyph(character, f2); 
	
	
	// aligned bounds
	LeaningRectangle alignedBounds1_a = null ; // null means not yet aligned
	/**
	 * keyPressedOnce clears all four fields, and paint refills only the "_a" pair.
	 */
	LeaningRectangle alignedBounds2_a = null ; // null means not yet aligned
	LeaningRectangle alignedBounds1_b = null ; // null means not yet aligned
	LeaningRectangle alignedBounds2_b = null ; // null means not yet aligned
	// diff image 
	BufferedImage diffImage = null;
	
	/**
	 * Set by the "Visual bounds align" toggle; it chooses how paint places the overlay column.
	 */
	boolean vbAlign = false ;
	 
	
	
	
	
	// main method for stand alone code
	// ============================= 
	
	
	public static void main (String[] args) {
		
		// The listeners below capture app, so it is created before the frame and its controls.
		CharacterAlignTest_paper app = new CharacterAlignTest_paper();
		
		JFrame frame = new JFrame(); 
		// The array holds key/description pairs, shown two per line in the Help dialog.
		addShortcutHelp(frame, 
				new String[] {
						
						"‚Üê" , "Previous character" , 
						"‚Üí" , "Next character" 
				});
		JPanel panel = new JPanel();
		panel.add(
				new JCheckBox("Visual bounds") {{
							// The checkbox writes the static flag back and repaints, since
							// Glyph.paint reads the flag on every call.
							setSelected(SHOW_VISUAL_BOUNDS);
							addChangeListener(new ChangeListener(){ public void stateChanged(ChangeEvent e) {
								SHOW_VISUAL_BOUNDS = isSelected(); 
								app.repaint();
							}
				});}}
		);
		// Toggling repaints, and paint then computes the leaning bounds lazily on its first pass
		// in this mode.
		panel.add(new JToggleButton("Visual bounds align"){{addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
			app.vbAlign = isSelected();
			app.repaint();
		}
		});}});
		// Does nothing until the toggle has been painted once, because fineAlign() returns while
		// alignedBounds2_a is null.
		panel.add(new JButton("Fine align"){{addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
			app.fineAlign();
		}
		});}});
		frame.getContentPane().add(panel, BorderLayout.NORTH);
		frame.getContentPane().add(app, BorderLayout.CENTER);
		 
		// Centers the frame: with an 1920x1080 screen it lands at (560, 240).
		Dimension dMonitor = Toolkit.getDefaultToolkit().getScreenSize();		
		frame.setBounds(
				(dMonitor.width  - width) / 2,
				(dMonitor.height - height) / 2,
				width , 
				height
		);	
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);	

		
		
	}
	
	
	
	/**
	 * Registers this component with GUIUtils for the keyPressedOnce and keyRepeated callbacks
	 * below.
	 */
	public CharacterAlignTest_paper() {	 
		
		GUIUtils.addAdvancedKeyListener(null, this, true);	
				
	}
	
	/**
	 * Lays out three columns on one baseline at y = 100 + FONT_SIZE. With FONT_SIZE 200, the
	 * baseline is at y 300 and the columns start at x 20, 260 and 500.
	 */
	public void paint(java.awt.Graphics g1) {
		java.awt.Graphics2D g = ( java.awt.Graphics2D) g1;
		g. setColor (Color.white ); 
		g. fillRect (0, 0, getWidth(), getHeight() ); 

		// Fractional metrics and antialiasing are set on g itself; Glyph.paint also forces
		// antialiasing on for its own drawing and restores the previous hints afterwards.
		g. setRenderingHint ( java.awt.RenderingHints.KEY_FRACTIONALMETRICS , java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g. setRenderingHint ( java.awt.RenderingHints.KEY_TEXT_ANTIALIASING , java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g. setRenderingHint ( java.awt.RenderingHints.KEY_ANTIALIASING  , java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

		
		// The point is the glyph origin on the baseline, because init takes the outline from a
		// GlyphVector laid out at (0, 0).
		java.awt.Point p1 = new java.awt.Point (20             , 100 + FONT_SIZE );
		ac1. paint(g , p1 .x , p1 .y );
		java.awt.Point p2 = new java.awt.Point (20 + ( int) ( FONT_SIZE * 1.2 ) , 100 + FONT_SIZE );
		ac2. paint(g , p2 .x , p2 .y );

		

		// Translucent red and blue, so overlapping ink looks purple and any mismatch shows as pure
		// red or blue.
		java.awt.Color alpha1 = new java.awt.Color(1.0f, 0.0f, 0.0f, 0.5f);
		java.awt.Color alpha2 = new java.awt.Color(0.0f, 0.0f, 1.0f, 0.4f); 
		

		java.awt.Point p3 = new java.awt.Point (20+ ( int) ( FONT_SIZE *1.2 *2) , 100 + FONT_SIZE );
		// These bounds are computed once and then kept, so the result of fineAlign, stored in
		// alignedBounds2_a, survives repaints. ac1 was painted just above, so it is initialized
		// and its getter does not return null.
		if (vbAlign ) {
			if (alignedBounds1_a == null ) {
				alignedBounds1_a = ac1. getLeaningVisualBounds (p3 .x , p3 .y );
			}
			if (alignedBounds2_a == null ) {
				alignedBounds2_a = ac1. getLeaningVisualBounds (p3 .x , p3 .y );
			}
			ac1. paint(g , alignedBounds1_a , alpha1 );
			ac2. paint(g , alignedBounds2_a , alpha2 );
		}
		else { 
			// These locals start null on every call, so both logical bounds are recomputed on each
			// repaint.
			java.awt.geom.Rectangle2D lb1 = null ; 
			java.awt.geom.Rectangle2D lb2 = null ; 
			if (lb1 == null ) {
				lb1 = ac1. getLogicalBounds (p3 .x , p3 .y );
			}
			if (lb2 == null ) {
				lb2 = ac1. getLogicalBounds (p3 .x , p3 .y );
			}
			ac1. paintFromLogicalBounds (g , lb1 , alpha1 );
			ac2. paintFromLogicalBounds (g , lb2 , alpha2 );
		}
	}

 
	
	
	/**
	 * Works on the stored bounds of the third column and repaints with the refined result.
	 */
	public void fineAlign() {
	
		// Only the third column is aligned here; its bounds exist once "Visual bounds align" has
		// been painted.
		if (alignedBounds2_a == null) return;
		alignedBounds2_a  = fineAlign(ac1, ac2, alignedBounds2_a );
		        
        repaint();
        
		
	}
	
	//	brute force local search for best overlap between glpyhs ac1 and ac3
	public LeaningRectangle fineAlign(Glyph ac1, Glyph ac3, LeaningRectangle fixedBounds ) {	

		// Degenerate bounds are returned as a copy without searching; this also keeps the height
		// ratio and the aspect ratio below from dividing by zero.
		if ( (fixedBounds.width == 0) || (fixedBounds.height == 0) ) {
			return new LeaningRectangle(fixedBounds); 
		}


		//
		//		brute force local search
		// 		---------------------
		
		boolean savedSHOW_VISUAL_BOUNDS = SHOW_VISUAL_BOUNDS;
		// The bounds outline is switched off so that Glyph.paint does not draw a rectangle into
		// the offscreen images, where it would count as ink. The flag is restored before the
		// return.
		SHOW_VISUAL_BOUNDS = false;
		// The buffers are four bounding-box widths by two heights. A 100x150 box gives 400x300
		// images, and checkAndAddCandidate drops any candidate that reaches these limits.
		int w = fixedBounds.getBounds().width*4;  // allocation for pixel data
		int h = ( int)fixedBounds.height*2;
		BufferedImage image1 = new BufferedImage (w ,  h , 
				BufferedImage. TYPE_INT_ARGB );
		BufferedImage image2 = new BufferedImage (w ,  h , 
				BufferedImage. TYPE_INT_ARGB );
		// data1 for fixed face bounds in image1
		int[] data1 = getPixelData(ac1, 
				new LeaningRectangle(fixedBounds) , image1);  	
		// Filled on the first candidate that needs rendering; image2 is reused, so its data always
		// shows the bounds last drawn into it.
		int[] data2 = null;
		LeaningRectangle movedBounds = null ; // bounds last rendered into image2
	    
	    // Both tables map a candidate LeaningRectangle to a Double error.
	    Hashtable allErrors = new Hashtable(); // errors of the candidates of previous rounds
	    Hashtable errors = new Hashtable(); // errors of the candidates of the current round
	    // This list and errors are cleared only when the current bounds move, so after a round
	    // breaks, the next smaller step scores the old candidates together with the new ones.
	    ArrayList movedBoundsList = new ArrayList(); ;
	     
	    LeaningRectangle currentBounds = new LeaningRectangle(fixedBounds);  
	    // The moving glyph's own width/height ratio from init; candidates whose shape strays from
	    // it get the aspect penalty.
	    double o2_ratio =  ac3.getAspectRatio();
	    double current_alignError ;
	    long totalTime = System.nanoTime();
	    
	    // Coarse to fine: each pass hill-climbs with the current step, then halves it.
	    int step = INITIAL_PIXEL_STEP;
		
	    while (step > 0) {
		    
		       
		    	
		       // Each round moves currentBounds to the best-scoring neighbour and stops once the
		       // best one equals the current bounds.
		       while (true ) {
		    	   	     
		    		   // Appends up to 8 neighbours, or 10 with VARY_SHEAR, to movedBoundsList.
		    		   getCandidateBoundsList(movedBoundsList, currentBounds , step, w, h);
		    		   
		    		   for (Iterator it = movedBoundsList.iterator(); it.hasNext();) {
		    			   LeaningRectangle candidate = (LeaningRectangle)it.next();
		    			   // If the table already holds this candidate, its stored error is reused
		    			   // and no rendering is done.
		    			   if (allErrors.contains(candidate )) {
		    				   
		    				   errors.put(candidate , allErrors.get(candidate) );
		    			   }
		    			   else {
		    			   
		    				   // render the moved glyph again only when its size or leaning changed
		    				   if ( (movedBounds == null) || !movedBounds.equalsIgnoreTranslation(candidate)) {
		    					   // A pure translation leaves the rendered pixels unchanged,
		    					   // because getPixelData always draws at the image origin;
		    					   // getAlignmentError applies the offset from the candidate's
		    					   // position.
		    					   movedBounds  = new LeaningRectangle(candidate); 
		    					   data2 = getPixelData(ac3, movedBounds , image2);
		    				   } 
		    				   
		    				   // Both images were allocated with width w, so w is the row stride
		    				   // for both pixel arrays.
		    				   current_alignError = getAlignmentError (data1 , w, fixedBounds , data2 , w , candidate );	
		    				   if (HEIGHT_DIFFERENCE_PENALTY > 0) {
		    					   // Example: fixed height 150 against candidate height 120 gives
		    					   // f = 1.25; against 180 it gives 0.833, folded to 1.2. Either
		    					   // way the error is scaled by f^penalty.
		    					   double f = fixedBounds.height / candidate .height ;
		    					   if (f < 1 ) {f =1.0/f; }
		    					   current_alignError *= Math.pow( f, HEIGHT_DIFFERENCE_PENALTY);
		    				   }
		    				   if (ASPECT_RATIO_DIFFERENCE_PENALTY > 0) {	
		    					   // Example: glyph ratio 0.6 and candidate 100/150 = 0.667 give f
		    					   // = 0.9, folded to 1.111.
		    					   double f = o2_ratio / (candidate.width / candidate.height);
		    					   // Prints every aspect factor to standard error while the search
		    					   // runs.
		    					   System.err.println(f);
		    					   if (f < 1 ) {f =1.0/f; }
		    					   current_alignError *= Math.pow(f, ASPECT_RATIO_DIFFERENCE_PENALTY);
		    				   }
		    					 
		    				   // Errors are boxed because Hashtable holds objects;
		    				   // getBestCandidate unboxes them.
		    				   errors.put(candidate , new Double(current_alignError) );
		    			   }
		    		   }
		    		  
		    		   // Picks the candidate with the lowest error; the unchanged center is
		    		   // normally among the candidates.
		    		   LeaningRectangle newBounds = getBestCandidate(errors ); 
		    		
		    		   
		    		   // equals compares all five fields exactly, so even a change in leaning
		    		   // alone counts as a move.
		    		   if (newBounds != null && !newBounds.equals(currentBounds)) {
		    			   
		    			   currentBounds = newBounds; 
		    			   // Scored candidates are kept in allErrors, where later rounds can look
		    			   // them up.
		    			   allErrors. putAll(errors);
		    			   movedBoundsList. clear ();
		    			   errors.clear();
		    			
		    		   } else 
		    		   {
		    			   // No better neighbour at this step size, so the step is halved.
		    			   break; 
		    		   }
		       }
		    	   
		       step = step / 2 ;
		      
		       
		 }
	    
	   
	    System.err.println ("          ");
	    // Elapsed time in milliseconds, from nanoTime divided by 10^6.
	    int time= ( int)( (System.nanoTime()- totalTime )/1000000L);
	    System.err.println ("Local minimum found after " + (time ) + " ms, error = " + 
	    		allErrors.get(currentBounds));
	    
		SHOW_VISUAL_BOUNDS = savedSHOW_VISUAL_BOUNDS;
		
		// Returns a copy, so the caller does not share the object held in the error tables.
		return new LeaningRectangle(currentBounds);
	}  
	// generate a list of candidate positions from a current bounds  
	private static void getCandidateBoundsList(ArrayList alternatives, LeaningRectangle currentBounds, int step, int w,  int h) {
		// center
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width, currentBounds .height, currentBounds .leaning, w, h);
		// wider
		checkAndAddCandidate (alternatives , currentBounds .x-step, currentBounds .y, currentBounds .width+step, currentBounds .height, currentBounds .leaning, w, h);
		// Each size change comes in two forms: one shifts x or y to keep the right or bottom edge
		// in place, and one keeps the left or top edge.
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width+step, currentBounds .height, currentBounds .leaning, w, h);
		// narrower
		checkAndAddCandidate (alternatives , currentBounds .x+step, currentBounds .y, currentBounds .width-step, currentBounds .height, currentBounds .leaning, w, h);
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width-step, currentBounds .height, currentBounds .leaning, w, h);
		// shorter
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y+step, currentBounds .width, currentBounds .height-step, currentBounds .leaning, w, h);
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width, currentBounds .height-step, currentBounds .leaning, w, h);
		// taller
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y-step, currentBounds .width, currentBounds .height+step, currentBounds .leaning, w, h);
		checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width, currentBounds .height+step, currentBounds .leaning, w, h);
		
		// varied leaning
		if (VARY_SHEAR) {
			// Here leaning changes by the step size, in the same pixel units as x and width.
			checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width, currentBounds .height, currentBounds .leaning-step, w, h);
			checkAndAddCandidate (alternatives , currentBounds .x, currentBounds .y, currentBounds .width, currentBounds .height, currentBounds .leaning+step, w, h);
		}
		
	}
	// internal method : check syntax and range before adding as a candidate 
	private static void checkAndAddCandidate(ArrayList alternatives, double x2, double y2, double w2, double h2,
			double leaning, int w, int h) {
		// Only the size is range-checked; a position outside the buffer is allowed because
		// rendering always starts at the image origin.
		if ( (w2 <= 0 )  || (w2 >= w) 
			|| (h2 <= 0 ) || (h2 >= h) ) {
			return;
		}
			
		LeaningRectangle candidate = new LeaningRectangle(x2, y2, w2, h2, leaning);
		// getBounds adds |leaning| to the width, so a large leaning can push an otherwise valid
		// width past the buffer.
		if ( candidate.getBounds().getWidth() >= w) {
			return ; // too wide due to a too large leaning
		}
		alternatives .add(candidate );
	}
	/*
	 * @return the rectangle in the hashtable with minimum error.
	 */
	private static LeaningRectangle getBestCandidate(Hashtable errors) {
		// Starting from Double.MAX_VALUE, an empty table gives null. Ties keep the first key in
		// Hashtable iteration order, and a NaN error is never chosen because NaN < x is false.
		LeaningRectangle bestBounds = null; 
		double bestError = Double.MAX_VALUE ; 
		for (Iterator it = errors.keySet().iterator(); it.hasNext();) {
			LeaningRectangle candidate = (LeaningRectangle) it.next();
			double alignError = ((Double) errors.get(candidate)).doubleValue();
			if (alignError  < bestError) 
			{
				bestError = alignError  ;
				bestBounds = candidate;				
			}
		}
		return bestBounds;  
	}
	
	/**
	 * Clears the whole image, draws the glyph in black fitted to the given bounds and returns the
	 * image's own backing int array, so later draws into the same image change that array.
	 */
	private int[] getPixelData(Glyph fa, LeaningRectangle bounds2, BufferedImage image) {
		java.awt.Rectangle b = bounds2.getBounds ();
		// The size check uses the full bounding box. b2 below places that box at x 0: a leaning of
		// -10 gives x 10, so getBounds starts at 10 - 10 = 0.
		if ( (image.getWidth () < b.width ) ||
			 (image.getHeight () < b.height )) {
			throw new IllegalArgumentException("Buffered image too small");
		}
		// same bounds moved to the image origin
		LeaningRectangle b2 = new LeaningRectangle(
				Math.max(0, -bounds2.leaning ),
				0, 
				bounds2.width, 
				bounds2.height, 
				bounds2.leaning);		
		// clear image with solid white		
		java.awt.Graphics2D g = (java.awt.Graphics2D)image.getGraphics();
		// The image is reused between calls, so old ink must be wiped before drawing.
		g. setColor (Color.white ); 
		g.fillRect(0, 0, image .getWidth (), image .getHeight ());
		// draw character in black		
		fa .paint (g, b2, Color.black);
		// extract pixel data 
		java.awt.image.DataBufferInt dbi = 
			(java.awt.image.DataBufferInt)image.getRaster(). getDataBuffer ();
		// Indexing pixels as x + y*width over packed RGB needs a single int bank, which
		// TYPE_INT_ARGB images provide.
		if ( (dbi .getDataType () != java.awt.image.DataBuffer.TYPE_INT) || 
			 (dbi .getNumBanks () != 1 )) {
			throw new IllegalArgumentException("Incompatible image format");
		}
		int data[] = dbi . getData ();
		return data ;
		
	}

	/**
	 * Walks every pixel of the union of both bounding boxes in page coordinates and reads each
	 * glyph through its own image offset; outside a glyph's box the pixel counts as white. result1
	 * sums the darkness by which the fixed glyph exceeds the moved one, and result2 sums the
	 * reverse. Each sum is divided by the square root of that glyph's total darkness. Example:
	 * totals 400 and 100 with excesses 40 and 10 give 40/20 + 10/10 = 3.
	 */
	private double getAlignmentError(int[] data1, int width1, LeaningRectangle bounds1, int[] data2, int width2,	LeaningRectangle bounds2) {
		double result = 0.0 ; 
		double result1 = 0.0 ; 
		double result2 = 0.0 ; 
		double total1 = 0.0; 
		double total2 = 0.0; 
		
		// The union covers both glyphs wherever the candidate has moved.
		java.awt.Rectangle bboxUnion=new java.awt.Rectangle(bounds1 .getBounds () );
		bboxUnion. add (bounds2 .getBounds () );
		WritableRaster wr = null ;
		// A new diff image is allocated for each call, the size of the union box.
		if (SHOW_DIFF_IMAGE ) {
			diffImage = new BufferedImage (bboxUnion. width , bboxUnion. height , 
									  BufferedImage. TYPE_INT_ARGB );
			wr = diffImage. getRaster ();
		}
		
		
		java.awt.Rectangle b1 = bounds1.getBounds();
		java.awt.Rectangle b2 = bounds2.getBounds();
		// Subtracting a bounds corner maps page coordinates to that glyph's image, which
		// getPixelData drew with its bounding box at (0, 0).
		int tx1 = -b1 .x ;
		int ty1 = -b1 .y ;
		int tx2 = -b2 .x ;
		int ty2 = -b2 .y ;
		for (int x = bboxUnion .x ; x < bboxUnion .x +bboxUnion .width ; x++ ) {
			for (int y = bboxUnion .y ; y < bboxUnion .y +bboxUnion .height ; y++ ) {
					
					// get a,r,g and b values for the pixel in 1st image 
					boolean inside1 = (b1 .contains(x, y) ); 
					boolean insideEither = ( inside1) ||
						(b2 .contains(x, y) ); 
					// Pixels outside both boxes add nothing and are marked dark green in the diff
					// image.
					if (!insideEither) {
						if (SHOW_DIFF_IMAGE) {
							wr .setPixel (x - bboxUnion .x , y - bboxUnion .y , new int[] { 0,  100,  0, 255});
						}
						continue ;
					}
					// data1 for fixed face in image1 ; data2 for moved face in image2 
					int r1=255, r2 = 255 , g1=255, g2 = 255 ,  b1v = 255 , b2v = 255;
					if (inside1) { 
						int dataOffset1 ;
						// Row-major offset with row stride width1.
						dataOffset1 = (x+tx1) + (y+ty1) * width1 ;
						r1 = (data1[dataOffset1 ] >> 16&0xff );
						g1 = (data1[dataOffset1 ] >> 8&0xff );
						b1v = (data1[dataOffset1 ] >> 0 &0xff ); 
					}
					if (b2 .contains(x, y)) {
						int dataOffset2  = (x+tx2) + (y+ty2) * width2  ;
						r2 = (data2[dataOffset2 ] >> 16&0xff );
						g2 = (data2[dataOffset2 ] >> 8&0xff );
						b2v = (data2[dataOffset2 ] >> 0 &0xff );
					}
					// compute gray level
					double level1 = ( 255 - (r1+g1+b1v)/3)/255.0;
					double level2 = ( 255 - (r2+g2+b2v)/3)/255.0;
					
					if (level1 != level2 ) {
						 
						if (level1 > level2) {
							result1 += (level1 - level2);
							
							if (SHOW_DIFF_IMAGE) {
								int r = (int)((level1 - level2)*255.0);
								// Where the fixed glyph is darker, the pixel is tinted red; where
								// the moved glyph is darker, it is tinted blue.
								wr .setPixel (x - bboxUnion .x , y - bboxUnion .y , new int[] { 255, 255-r , 255-r , 255});
							}
						}
						else if (level2 > level1) {
							result2 += (level2 - level1);
							if (SHOW_DIFF_IMAGE) {
								int r = (int)((level2 - level1)*255.0);
								wr .setPixel (x - bboxUnion .x , y - bboxUnion .y , new int[] { 255-r, 255-r , 255, 255});
							}
						}
					}
					// The totals add every pixel in either box, so they measure each glyph's ink
					// over the compared area.
					total1 += level1 ;
					total2 += level2 ;
			}
			
		}
		// Normalizing by the square root of the ink keeps a glyph with more ink from outweighing
		// the other glyph's mismatch.
		result = (result1 / Math.sqrt(total1) + result2 / Math.sqrt(total2));
		return result ;
	}
	
  
	
	public void keyPressedOnce(java.awt.event.KeyEvent  e) {
		char c0 = character.charAt (0 );
		switch (e. getKeyCode ()) {
			
			case java. awt .event.KeyEvent .VK_RIGHT :
				c0 = (char) (c0 + 1); 
				break;
			case java. awt .event.KeyEvent .VK_MINUS:
			case java. awt .event.KeyEvent .VK_EQUALS :
			case java. awt .event.KeyEvent .VK_LEFT :
				c0 = (char) (c0 - 1); 
				break;

		default : 
			return; 

			}
		// The new Glyph objects start uninitialized, and nulling the aligned bounds makes paint
		// recompute them for the new character.
		character = "" + c0 ;
		ac1 = new Glyph(character, f1);
		ac2 = new Glyph(character, f2);
		alignedBounds1_a = null;
		alignedBounds2_a = null;
		alignedBounds1_b = null;
		alignedBounds2_b = null;
		repaint();
	}  
	/**
	 * The listener contract requires these methods; none of them acts on a key.
	 */
	public void keyRepeated(java.awt.event.KeyEvent  e) {
		switch (e. getKeyCode ()) {
		}
	}
	public void keyPressed(java.awt.event.KeyEvent  e) {}
	public void keyReleased(java.awt.event.KeyEvent  e) {}
	public void keyTyped(java.awt.event.KeyEvent  e) {}
	
	
	

	
	/**
	 * STATIC INNER CLASSES
	 */
	
	static class LeaningRectangle {
		
		/**
		 * A parallelogram whose bottom-left corner is (x, y + height). Its top edge is shifted
		 * right by leaning, as the polygon in draw shows: top corners at x + leaning and x +
		 * leaning + width, bottom corners at x and x + width.
		 */
		public LeaningRectangle(double x2, double y2, double w2, double h2,
				double leaning2) {
			this.x = x2; 
			this.y = y2;
			this.width = w2;
			this.height = h2;
			this.leaning = leaning2;
		}
		/**
		 * An axis-aligned rectangle becomes a LeaningRectangle with leaning 0.
		 */
		public LeaningRectangle(java.awt.Rectangle b2) {
			 this.x = b2. x ; 
			 this.y = b2. y ; 
			 this.width = b2. width ; 
			 this.height = b2. height ; 
			 this.leaning = 0.0D; 
		}
		
		public LeaningRectangle( LeaningRectangle b2) {
			 this.x = b2. x ; 
			 this.y = b2. y ; 
			 this.width = b2. width ; 
			 this.height = b2. height ; 
			 this.leaning = b2. leaning ; 
		}

		public double x, y, width, height, leaning;
		/**
		 * Exact double comparison of all five fields; fineAlign relies on it to detect when the
		 * search stops moving.
		 */
		public boolean equals(Object b2) {
			if ( !(b2 instanceof LeaningRectangle) ) {return false; }
			
			LeaningRectangle bounds2 = (LeaningRectangle)b2;
			
			return     (x == (bounds2.x))
					&& (y == (bounds2.y))
				 	&& (width == (bounds2.width)) 
				 	&& (height == (bounds2.height))
					&& (leaning == (bounds2.leaning))
				;
		}
		
		/**
		 * Same size and leaning means the same rendering, which lets fineAlign skip redrawing a
		 * candidate that is only translated.
		 */
		public boolean equalsIgnoreTranslation(LeaningRectangle bounds2) {

			return      (width == (bounds2.width)) 
				 	&& (height == (bounds2.height))
					&& (leaning == (bounds2.leaning))
				;
		}

		/**
		 * The enclosing axis-aligned box, truncated to int. Example: x 10, width 100, leaning -20
		 * gives Rectangle(-10, y, 120, height).
		 */
		public java.awt.Rectangle getBounds() {
			if (leaning > 0) { 
				return new java.awt.Rectangle(
								(int)x, (int)y, (int)(width+leaning), (int)height);		
			}
			else if (leaning < 0) { 
				return new java.awt.Rectangle(
								(int)(x+leaning), (int)y, (int)(width-leaning), (int) height);
			
			}
			else 
				return new java.awt.Rectangle(
						(int)x, (int)y, (int)width,  (int)height);
		}
		/**
		 * Built once from the field values at the first draw and reused on later draws.
		 */
		Polygon polygon = null;
		public void draw(java.awt.Graphics2D  g2) {

			if (polygon  == null) {
				polygon  = new Polygon (
						 		new int[] { (int)(x+leaning),  (int)(x+leaning+width),  (int)(x + width), (int)x},
								new int[] { (int)y ,  (int)y,  (int)(y+height),  (int)(y+height)},  
								4);
				
			}
			g2.draw(polygon);
		}
		/**
		 * Linear blend of all five fields: t = 0 gives b1, t = 1 gives b2, t = 0.5 gives the
		 * midpoint.
		 */
		public static LeaningRectangle interpolate(LeaningRectangle b1,
				LeaningRectangle b2, double t) {
			return new LeaningRectangle(
					b1.x + (b2.x-b1.x) *t, 
					b1.y + (b2.y-b1.y) *t,
					b1.width + (b2.width-b1.width) *t, 
					b1.height + (b2.height-b1.height) *t, 
					b1.leaning + (b2.leaning-b1.leaning) *t);
		}

	}
 
	

	
	/**
	 * One character in one font. Outline and bounds are computed lazily on the first paint or
	 * init, and painting can fit the glyph into any target bounds.
	 */
	static class Glyph {
		
		public Glyph(String c, Font f2) {
			// Exactly one char is required, because the outline, the bounds and paint all work on
			// a single glyph.
			if (c.length() != 1) {
				throw new IllegalArgumentException("The character argument in Glyph constructor is of length "
						+ c.length() + " (should be 1).");
			}
			this.character = c;
			// The size of the given font is discarded; every glyph uses FONT_SIZE.
			this.font      = new Font(f2.getName(), f2.getStyle(), FONT_SIZE);
		}

		// paint method
		public enum PaintMethod { FILLSHAPE, DRAWSTRING };
		/**
		 * Static, so one setting covers every Glyph.
		 */
		static Glyph. PaintMethod paintMethod = PaintMethod. FILLSHAPE ;

		// glyph characteristics  
		String character;
		Font font;
		/**
		 * Until init runs, the bounds getters return null and leaningVisualBounds is null.
		 */
		boolean initialized = false;
		java. awt .Shape shape;
		java. awt .geom .Rectangle2D logicalBounds; // logical bounds, i.e. text rectangle as usually seen by text editors
		java. awt .Rectangle visualBounds; // visual bounds, i.e. pixels colored by the text rendering
		LeaningRectangle leaningVisualBounds; // visual bounds of the shape, leaning for straightened italic glyphs
		// aspect ratio of the text rendering
		double aspectRatio;
		
		
		 
		
		// graphics attributes saved before init or paint and restored afterwards
		private java.awt.geom.AffineTransform savedTransform;
		/**
		 * Only one set of saved attributes exists per glyph, so each push must be followed by its
		 * pop before the next push.
		 */
		private Object savedTextAntialiasing; 
		private Object savedAntialiasing; 
		private java.awt.Font savedFont; 
		private java.awt.Color savedColor;
		private java.awt.Stroke savedStroke; 
		/**
		 * A zero-width stroke, which Java2D draws as the thinnest line the device supports.
		 */
		private static Stroke stroke = new BasicStroke(0);
		
		
		/**
		 * Saves the transform, hints, font, color and stroke, then sets this glyph's font, black,
		 * antialiasing and the thin stroke; the transform is reset only when asked.
		 */
		private void pushGraphicsAttributes(java.awt.Graphics2D g, boolean clearTransform) {
			savedTransform = g.getTransform();
			savedTextAntialiasing = g.getRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING);
			savedAntialiasing     = g.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
			savedFont = g.getFont();
			savedColor = g.getColor();
			savedStroke = g.getStroke();
			// init measures with an identity transform, so the cached bounds are in unscaled glyph
			// units.
			if (clearTransform) {g.setTransform(new java.awt.geom.AffineTransform());}
			g. setRenderingHint (
					java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
					java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g. setRenderingHint (
					java.awt.RenderingHints.KEY_ANTIALIASING,
					java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
			g. setFont ( font );
			g. setColor (java.awt.Color. black );
			g. setStroke (stroke );
		}
		/**
		 * Restores exactly what the last push saved.
		 */
		private void popGraphicsAttributes(java.awt.Graphics2D g) {
			g.setTransform(savedTransform);
			g.setRenderingHint(
					java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
					savedTextAntialiasing);
			g.setRenderingHint(
					java.awt.RenderingHints.KEY_ANTIALIASING,
					savedAntialiasing);
			g.setFont(savedFont);
			g.setColor(savedColor);
			g.setStroke(savedStroke);
		}
		// compute and store character graphic characteristics   
		public void init(java.awt.Graphics2D g) {
			// Runs only once per glyph, so later calls return the cached results.
			if (initialized) {
				return;
			}
			pushGraphicsAttributes(g, true);
			// The outline comes from the glyph at origin (0, 0), so the baseline lies at y 0 and
			// ascenders have negative y.
			java.awt.FontMetrics fm = g. getFontMetrics ();
			java.awt.font.FontRenderContext frc = fm. getFontRenderContext ();
			java.awt.font.GlyphVector gv = fm. getFont ()
										.createGlyphVector(frc, character );
			shape  = gv. getGlyphOutline ( 0 ,  0.0f ,  0.0f );
			logicalBounds = gv. getLogicalBounds ();
			// Pixel bounds of the glyph as rendered at the origin with this render context.
			visualBounds = gv. getGlyphPixelBounds (0, frc,  0.0f ,  0.0f );
			// For italic fonts, moves the shape's bottom-left to the origin, shears by the italic
			// angle and moves it back; the leaning is height × angle, rounded. Example: height 140
			// and angle 0.2 give leaning 28.
			if ((font.isItalic ()) && (STRAIGHTEN_ITALIC_GLYPHS )){
				// straighten italic glyphs
				java. awt .geom .AffineTransform af = new java. awt .geom .AffineTransform();
				java.awt.geom.Rectangle2D b2d = shape .getBounds2D ();
				// move the bottom left corner to the origin
				af. translate ( - b2d. getX (), - (b2d. getY () + b2d. getHeight ()));
				// shear by the italic angle
				double alpha = font.getItalicAngle();
				af. shear (alpha, 0);
				double shift = (b2d. getY () + b2d. getHeight ())*alpha;
				// move back
				af. translate ( b2d. getX () - 2*shift, b2d. getY () + b2d. getHeight ());
				java.awt.Shape newShape  =af. createTransformedShape ( shape );
				// the leaning of the bounds follows the italic angle
				leaningVisualBounds =  new LeaningRectangle(newShape .getBounds() );
				// The leaning is stored as a whole number of pixels.
				leaningVisualBounds.leaning = (int)Math.round(leaningVisualBounds.height*alpha);
			}
			else
			{
				leaningVisualBounds =  new LeaningRectangle(shape .getBounds() );
			}; 
			// Width over height of the leaning bounds, for example 100/140 = 0.714; fineAlign uses
			// it for the aspect penalty.
			aspectRatio =  (leaningVisualBounds.width / leaningVisualBounds.height );
			popGraphicsAttributes(g);
			initialized = true; 
			return;
		}
		public static int getFontSize() {
			return FONT_SIZE;
		}
	 
		/**
		 * The cached pixel bounds shifted to the baseline origin (x0, y0).
		 */
		public java.awt.Rectangle getVisualBounds(int x0, int y0) {
			if (!initialized) {return null;}
			return new java.awt.Rectangle(
					x0 + visualBounds .x , 
					y0 + visualBounds .y , 
					visualBounds .width , 
					visualBounds .height );
		}  
		public LeaningRectangle getLeaningVisualBounds(int x0, int y0) {
			if (!initialized) {return null;}
			return new LeaningRectangle(
					x0 + leaningVisualBounds .x, 
					y0 + leaningVisualBounds .y , 
					leaningVisualBounds .width , 
					leaningVisualBounds .height ,  
					leaningVisualBounds .leaning );
		}  
		/**
		 * The logical box shifted to the origin (x0, y0); null before init.
		 */
		public java.awt.geom.Rectangle2D getLogicalBounds(int x0, int y0) {
			if (!initialized) {return null;}
			return new java.awt.geom.Rectangle2D.Double(
				x0 + logicalBounds .getX (), 
				y0 + logicalBounds .getY (), 
				logicalBounds .getWidth () , 
				logicalBounds .getHeight ()  
			);
		}  
		public double getAspectRatio() {
			return aspectRatio ;
		}

		/**
		 * Maps a target logical box to matching leaning visual bounds by scaling the offsets and
		 * sizes. Example: cached logical width 120 and target width 60 give scaleX 0.5, so a
		 * visual x offset of 10 becomes 5.
		 */
		public LeaningRectangle getLeaningVisualBoundsFromLogicalBounds(java.awt.geom.Rectangle2D glyphBounds) {
			if (!initialized) {return null;}
			double scaleX = glyphBounds.getWidth ()/ logicalBounds .getWidth ();
			double scaleY = glyphBounds.getHeight ()/ logicalBounds .getHeight ();
			return new LeaningRectangle(
					glyphBounds.getX () + (leaningVisualBounds .x - logicalBounds .getX ()) *scaleX, 
					glyphBounds.getY () + (leaningVisualBounds .y - logicalBounds .getY ()) *scaleY,
					leaningVisualBounds .width *scaleX, 
					leaningVisualBounds .height *scaleY, 
					leaningVisualBounds .leaning *scaleX);
		} 

 
//	paint at size font_size pixels at location x0, y0 on the graphic port g
		public void paint(java.awt.Graphics2D  g, int x0, int y0) {
			// Unscaled and unsheared, in black, at the baseline origin (x0, y0).
			paint(g, x0, y0, 1.0, 1.0, 0, 0, Color.black);
		}
		
		/**
		 * Chooses the scale and origin so the cached visual bounds land exactly on b. Example:
		 * visual bounds 100x140 at (8, -140) and b = (500, 200, 50, 70) give scale 0.5, x0 = 496
		 * and y0 = 270.
		 */
		public void paint(java.awt.Graphics2D  g, LeaningRectangle b, Color color) {
			double scaleX = b.width  / leaningVisualBounds.width ;
			double scaleY = b.height / leaningVisualBounds.height; 
			double x0 = (b.x - leaningVisualBounds.x *scaleX);
			double y0 = (b.y - leaningVisualBounds.y *scaleY);
			double shearX = 0; 
			double shearY = 0;
			if (		(leaningVisualBounds.leaning != 0.0)
					|| (b.leaning != 0.0 )) {
				// target b.leaning
				// starting leaningVisualBounds.leaning
				shearX = - (b.leaning - leaningVisualBounds.leaning *scaleX)/b.height ;
				x0 -= (visualBounds .y + visualBounds .height )*scaleY *shearX ;
			}
			paint(g, x0, y0, scaleX, scaleY, shearX, shearY, color);
		}

		/**
		 * Same fitting as paint(g, b, color), but the target bounds are derived from a logical
		 * box.
		 */
		public void paintFromLogicalBounds(java.awt.Graphics2D  g, java.awt.geom.Rectangle2D glyphBounds, Color color) {
			LeaningRectangle b = getLeaningVisualBoundsFromLogicalBounds(glyphBounds);
			double scaleX = b.width  / leaningVisualBounds.width ;
			double scaleY = b.height / leaningVisualBounds.height; 
			
			double x0 = (b.x - leaningVisualBounds.x *scaleX);
			double y0 = (b.y - leaningVisualBounds.y *scaleY);
			double shearX = 0; 
			double shearY = 0;
			if (		(leaningVisualBounds.leaning != 0.0)
					|| (b.leaning != 0.0 )) {
				// target b.leaning
				// starting leaningVisualBounds.leaning
				shearX = - (b.leaning - leaningVisualBounds.leaning *scaleX)/b.height ;
				
				
				x0 -= (visualBounds .y + visualBounds .height )*scaleY *shearX; 
			}
			
			paint(g, x0, y0, scaleX, scaleY, shearX, shearY, color);
		}
		
		
		/**
		 * The transform is applied as translate, then shear, then scale, so the shear acts on
		 * scaled coordinates.
		 */
		protected void  paint(java.awt.Graphics2D  g, 
							   double x0, 
							   double y0, 
							   double scaleX,
							   double scaleY,
							   double shearX, 
							   double shearY, 
							   Color color
							   ) {
			
			
			// init runs before the push, because init pushes and pops the single saved slot
			// itself.
			init(g);
			pushGraphicsAttributes(g, false);
			g. translate (x0 ,y0 );
			if (shearX != 0 || shearY != 0) { 
				g.shear(shearX, shearY);
			}
			if (scaleX != 1 || scaleY != 1) { 
				g.scale(scaleX, scaleY);
			}
			g .setColor (color);
			// DRAWSTRING draws the text; FILLSHAPE fills the cached outline.
			if  (paintMethod  == PaintMethod. DRAWSTRING ) {
				g.setFont ( font );
				g.drawString ( character , 0, 0);
			}
			else if  (paintMethod  == PaintMethod.  FILLSHAPE ) { 
				g.fill ( shape );
			}
			// The rectangle drawn when this flag is set is logicalBounds. It goes through the same
			// transform, so it is scaled and sheared with the glyph.
			if (SHOW_VISUAL_BOUNDS ) {
				g .setStroke (new BasicStroke(1 ));
				g. draw (logicalBounds );
			}
			popGraphicsAttributes(g);
			return;
			
			
		}
		

	}
	
	

	
	
	
	
	////////      GENERIC
	
	
	
	/**
	 * HELP 
	 */
	
	/*
	 * Utility method for Keyboard shortcuts help addition 
	 */
	protected static void addShortcutHelp(JFrame frame,final String[] shortcuts) {
		// Replaces any existing menu bar with one holding a Help menu that lists the shortcuts.
		frame. setJMenuBar (new JMenuBar());
		frame. getJMenuBar ().add( 
				new JMenu ("Help") {{
					add(new JMenuItem("Keyboard commands...")	{{	addActionListener(new ActionListener(){ 
										public void actionPerformed(ActionEvent e) {
													String m = "";
													// Reads the array in pairs, so an odd-length array
													// throws at shortcuts[i + 1].
													for (int i = 0; i < shortcuts.length; i += 2) {
														m += shortcuts[i] + "         " + shortcuts[i + 1] + "\n";
													} 
													JOptionPane.showMessageDialog(null, m + "");
												}
								});
						}});
				}}
			);
	}
	

	
}
