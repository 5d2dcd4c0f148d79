/*
 * Caches one glyph prototype per character and font (font size ignored) and one alignment record
 * per ordered pair of glyphs, and uses them to map logical bounds to visual bounds, to paint a
 * glyph into a target leaning rectangle, and to place one glyph's visual bounds relative to
 * another's. The alignment comes from fineAlign, a greedy local search. It renders both glyphs
 * into ARGB buffers and moves, resizes or shears a candidate rectangle by a pixel step, keeping
 * the lowest-error candidate, then halves the step until it reaches zero. Both caches are static
 * tables shared by every caller, and their entries need a Graphics2D before use, given on first
 * use or through init. Each alignment record is stored with a reverse-order partner, which inverts
 * the first record's transform instead of searching again.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves.glyph;

import fr.sydemex.codeglimpse.animatedtext.Util;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Hashtable;

public class GlyphManager {

	/**
	 * When true, fineAlign shows the difference image from the last error computation: pixels
	 * darker only in the first render are red-tinted, pixels darker only in the second are
	 * blue-tinted, and pixels outside both boxes are dark green.
	 */
	public static boolean VISUAL_DEBUG = false;

	/**
	 * When false, an alignment copies the reference glyph's visual bounds unchanged instead of
	 * running the pixel search.
	 */
	public static boolean FINE_ALIGN = true;
	
	/**
	 * Each prototype converts its font to this size through getInstance, so all measuring and
	 * drawing happens at this size whatever size the caller's font has; the cache keys ignore size
	 * to match.
	 */
	public static int FONT_SIZE = 30;

	/**
	 * When true, the search also tries changing the leaning by minus and plus the current step.
	 */
	public static boolean VARY_SHEAR = true;
	
	/**
	 * Starting step in pixels; it is halved after each local minimum, so 2 gives a pass at step 2,
	 * then one at step 1, and the search ends when integer division reaches 0.
	 */
	public static int INITIAL_PIXEL_STEP = 2;
	
	/**
	 * Exponent on the height ratio between reference and candidate, which is taken as at least 1
	 * and multiplies the candidate's error; a value of 0 or below turns the penalty off.
	 */
	public static double HEIGHT_DIFFERENCE_PENALTY = 1.0;
	
	/**
	 * Exponent on the ratio between the fitted glyph's own aspect ratio and the candidate's
	 * width/height, taken as at least 1 and multiplied into the error; a value of 0 or below turns
	 * it off.
	 */
	public static double ASPECT_RATIO_DIFFERENCE_PENALTY = 1.0;
	
	/**
	 * When true, fineAlign prints the iteration count, the elapsed milliseconds and the final
	 * error to standard error.
	 */
	public static boolean VERBOSE = false;
	
	/**
	 * Prototypes keyed by character and font, with font size ignored.
	 */
	static Hashtable<GlyphPrototypeKey, GlyphPrototype> glyphPrototypes = new Hashtable<GlyphPrototypeKey, GlyphPrototype>();
	
	/**
	 * Alignment records keyed by ordered pair; each new record is stored together with its
	 * reverse-order partner.
	 */
	static Hashtable<AlignmentInfoKey, AlignmentInfo> alignmentInfos = new Hashtable<AlignmentInfoKey, AlignmentInfo>();
	
	public static RenderingHints defaultHints =  null;
	
	/**
	 * Rebuilt by every getAlignmentError call while VISUAL_DEBUG is on, so it holds only the most
	 * recent comparison.
	 */
	static BufferedImage diffImage = null;
	
	
	/**
	 * New prototypes are not initialized; callers call init with a Graphics2D before reading
	 * metrics, darkness or aspect ratio.
	 */
	private static GlyphPrototype getGlyphPrototypeInstance(String character, GeneralFont font) {
		GlyphPrototypeKey key = new GlyphPrototypeKey(character, font);
		if (!glyphPrototypes.containsKey(key)) {
			glyphPrototypes.put(key, new GlyphPrototype(character, font));
		}
		return glyphPrototypes.get(key);
	}

	/**
	 * Creating (a, b) also stores the inverse under (b, a), so a later request for (b, a) finds
	 * that entry and no second search runs; the inverse gets its bounds from this record at init
	 * time.
	 */
	private static AlignmentInfo getAlignmentInfoInstance(String character1, GeneralFont font1, String character2, GeneralFont font2) {
		AlignmentInfoKey key = new AlignmentInfoKey(character1, font1, character2, font2);
		if (!alignmentInfos.containsKey(key)) {
			AlignmentInfo info = new AlignmentInfo(character1, font1, character2, font2);
			alignmentInfos.put(key, info);
			AlignmentInfoKey inverseKey = new AlignmentInfoKey(character2, font2, character1, font1);
			alignmentInfos.put(inverseKey, info.getInverse());
		}
		return alignmentInfos.get(key);								
	}

	/**
	 * The second call finds the reverse entry that the first call already stored, so this only
	 * makes sure the pair is registered for init to prepare.
	 */
	public static void addAlignmentInfo(String character1, GeneralFont font1, String character2, GeneralFont font2) {
		getAlignmentInfoInstance(character1, font1, character2, font2);
		getAlignmentInfoInstance(character2, font2, character1, font1);
	}
	
	
	/**
	 * Pre-compute the stuff we will use often. Save time during rendering
	 * @param g
	 */
	public static void init(Graphics2D g) {
		// Inverse records initialize their forward partner first, so iteration order does not
		// matter; records that are already initialized return at once.
		for (AlignmentInfoKey key : alignmentInfos.keySet()) {
			alignmentInfos.get(key).init(g);
		}
	}

	/**
	 * Initializes the prototype before asking it, because the lookup returns null for a prototype
	 * that has not been measured.
	 */
	public static LeaningRectangle getVisualBoundsFromLogicalBounds(Graphics2D g, String character, GeneralFont font, Rectangle2D boundsLogic){
		GlyphPrototype glyphPrototype = getGlyphPrototypeInstance(character, font);
		glyphPrototype.init(g);
		return glyphPrototype.getLeaningVisualBoundsFromLogicalBounds(boundsLogic);
	}
	
	/**
	 * The darkness stays -1 until some fineAlign run uses this glyph as its reference, since
	 * prototype init does not compute it.
	 */
	public static double getDarkness(Graphics2D g, String character, GeneralFont font) {
		GlyphPrototype g1 = getGlyphPrototypeInstance(character, font);
		return g1.getDarkness(g);
	}
	
	/**
	 * Width and height are scaled by the ratio of the aligned bounds to the reference bounds,
	 * while the x, y and leaning offsets are kept as fractions of the aligned width and reapplied
	 * as fractions of the result's new width. Example: reference width 10, aligned width 12 with x
	 * larger by 1 gives rw = 1.2 and rx = 1/12; a given rectangle 20 wide becomes 24 wide and
	 * moves right by 2.
	 */
	public static LeaningRectangle getAlignedVisualBounds(Graphics2D g, String character1, GeneralFont font1, String character2, GeneralFont font2, LeaningRectangle rectangle) {
		AlignmentInfo alignmentInfo = getAlignmentInfoInstance(character1, font1, character2, font2);
		alignmentInfo.init(g);
		LeaningRectangle vbounds2 = alignmentInfo.glyph2.getLeaningVisualBounds();
		LeaningRectangle alignedVBounds = alignmentInfo.getAlignedVisualBounds1();
		
		double rw = alignedVBounds.width / vbounds2.width;
		double rh = alignedVBounds.height / vbounds2.height;
		double rx = (alignedVBounds.x - vbounds2.x) / alignedVBounds.width;
		double ry = (alignedVBounds.y - vbounds2.y) / alignedVBounds.width;
		double rs = (alignedVBounds.leaning - vbounds2.leaning) / alignedVBounds.width;
		
		LeaningRectangle result = new LeaningRectangle(rectangle);
		result.width *= rw;
		result.height *= rh;
		result.x += rx * result.width;
		result.y += ry * result.width;
		result.leaning += rs * result.width;

		return result;
	}
	
	public static void paint(Graphics2D g, String character, GeneralFont font, LeaningRectangle vBounds, Color color, double detailLevel, double alphaMultiplier) {
		GlyphPrototype glyphPrototype = getGlyphPrototypeInstance(character, font);
		glyphPrototype.init(g);
		glyphPrototype.paint(g, vBounds, color, detailLevel, alphaMultiplier);
	}

	
	/**
	 * For an ordered pair, holds where glyph1's visual bounds fall when fitted over glyph2's
	 * reference bounds, plus the affine transform between the two rectangles.
	 */
	private static class AlignmentInfo {
		
		private GlyphPrototype glyph1;
		private GlyphPrototype glyph2;
		private LeaningRectangle vbounds2;
		private LeaningRectangle alignedVBounds1;
		private AffineTransform vbounds2_to_alignedVBounds1;
		
		private boolean initialized = false;
		
		/**
		 * Set only on a record built by getInverse; it points to the forward record whose
		 * transform this one inverts. It is null when the record runs its own search.
		 */
		private AlignmentInfo inverse;

		public AlignmentInfo(String character1, GeneralFont font1, String character2, GeneralFont font2) {
			this(getGlyphPrototypeInstance(character1, font1), getGlyphPrototypeInstance(character2, font2));
		}
		
		
		public AlignmentInfo(GlyphPrototype glyph1, GlyphPrototype glyph2) {
			this.glyph1 = glyph1;
			this.glyph2 = glyph2;
		}

		/**
		 * fineAlign takes glyph2 as the fixed reference and fits glyph1 onto it. The transform is
		 * computed last because a reverse-order record reads it from this one.
		 */
		public void init(Graphics2D g) {
			if (initialized) return;
			
			glyph1.init(g);
			glyph2.init(g);
			
			vbounds2 = glyph2.getLeaningVisualBounds();
			
			if (FINE_ALIGN) {
				// inverse.init has to run first, because the forward record's transform stays null
				// until that record is initialized.
				if (inverse != null ) {
					inverse.init(g);
					computeAlignmentFromInverse();
				}
				else {
					alignedVBounds1 =  fineAlign(glyph2, vbounds2, glyph1);
				}
			}
			else {
				alignedVBounds1 = new LeaningRectangle(vbounds2);
			}

			vbounds2_to_alignedVBounds1 = vbounds2.getTransformTo(alignedVBounds1);

			initialized = true;
		}
		
		/**
		 * The forward record maps its reference bounds, which belong to this record's glyph1, onto
		 * the aligned bounds of its fitted glyph, which is this record's glyph2. Inverting that
		 * map and applying it to this glyph2's bounds gives the place of this glyph1. If the
		 * transform cannot be inverted, the stack trace is printed and alignedVBounds1 is left
		 * unset.
		 */
		private void computeAlignmentFromInverse() {
			vbounds2 = glyph2.getLeaningVisualBounds();
			try {
				AffineTransform alignment = inverse.vbounds2_to_alignedVBounds1.createInverse();
				alignedVBounds1 = vbounds2.getTransformedLeaningRectangle(alignment);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
		}


		LeaningRectangle getAlignedVisualBounds1() {
			return alignedVBounds1;
		}

		AffineTransform getVisualBounds2ToAlignedVisualBounds1() {
			return vbounds2_to_alignedVBounds1;
		}
		
		/**
		 * The reversed record shares the same two prototypes and links back to this one; it stays
		 * uninitialized until its own init computes its bounds from this record.
		 */
		AlignmentInfo getInverse() {
			AlignmentInfo info = new AlignmentInfo(glyph2, glyph1);
			info.inverse = this;
			return info;
		}

	}

	
	/**
	 * Key for an ordered glyph pair, with fonts compared ignoring size to match prototypes that
	 * are stored at FONT_SIZE.
	 */
	private static class AlignmentInfoKey {
		private String character1;
		private String character2;
		private GeneralFont font1;
		private GeneralFont font2;
		int hashcode;
		
		public AlignmentInfoKey(String character1, GeneralFont font1, String character2, GeneralFont font2) {
			this.character1 = character1;
			this.character2 = character2;
			this.font1 = font1;
			this.font2 = font2;
			// The second half is weighted by 100 so (a, b) and (b, a) usually get different
			// hashes; the value is computed once because the fields are never reassigned.
			this.hashcode = character1.hashCode() + font1.hashCodeIgnoreSize() + 100 * (character2.hashCode() + font2.hashCodeIgnoreSize()); 
		}
		
		public boolean equals(Object other) {
			if (!(other instanceof AlignmentInfoKey)) return false;
			AlignmentInfoKey key = (AlignmentInfoKey) other;
			return key.character1.equals(character1) && key.character2.equals(character2) && key.font1.equalsIgnoreSize(font1) && key.font2.equalsIgnoreSize(font2);
		}
		
		public int hashCode() {
			return hashcode;
		}
	}
	
	
	/**
	 * Key for one character and font, with the font size ignored in both equals and the hash.
	 */
	private static class GlyphPrototypeKey {
		private String character;
		private GeneralFont font;
		private int hashcode;
		
		public GlyphPrototypeKey(String character, GeneralFont font) {
			this.character = character;
			this.font = font;
			this.hashcode = character.hashCode() + font.hashCodeIgnoreSize();
		}
		
		public boolean equals(Object other) {
			if (!(other instanceof GlyphPrototypeKey)) return false;
			GlyphPrototypeKey key = (GlyphPrototypeKey) other;
			return key.character.equals(character) && key.font.equalsIgnoreSize(font);
		}
		
		public int hashCode() {
			return hashcode;
		}
	}
	

	/**
	 * Searches, starting from boundsFrom1, for the leaning rectangle in which glyph2 best matches
	 * glyph1 drawn into boundsFrom1. A zero-width or zero-height reference returns a copy without
	 * searching. The buffers are four times the integer width and twice the height of the
	 * reference, which leaves room for candidates to grow.
	 */
	private static LeaningRectangle fineAlign(GlyphPrototype glyph1, LeaningRectangle boundsFrom1, GlyphPrototype glyph2) {
		if (boundsFrom1.width == 0 || boundsFrom1.height == 0) return new LeaningRectangle(boundsFrom1);
		
		// Example: bounds 20 wide and 30 high give 80 x 60 buffers, and checkAndAddCandidate
		// rejects any candidate reaching 80 wide or 60 high.
		int W = boundsFrom1.getBounds().width * 4; 
		int H = (int) boundsFrom1.height * 2;
		
		BufferedImage biFrom1 = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);;
		BufferedImage biFrom2 = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);;

		// The reference glyph is drawn only once, and its pixel array is reused for every
		// candidate.
		int[] pixels1 = getPixelData(glyph1, new LeaningRectangle(boundsFrom1), biFrom1);
		int[] pixels2 = null;

		LeaningRectangle boundsFrom2 = null;
		
		// This is the only place where a prototype's darkness gets set, taken from the reference
		// render.
		if (glyph1.darkness == -1) {		// Not initialized: compute darkness 
			glyph1.darkness = getDarkness(pixels1, W, boundsFrom1);
		}

		// errors keeps scores from earlier iterations, so neighbours that are revisited after a
		// move are not drawn again; newErrors holds the current neighbourhood. Both rely on
		// LeaningRectangle's equals and hashCode.
		Hashtable<LeaningRectangle, Double> errors = new Hashtable<LeaningRectangle, Double>();
		ArrayList<LeaningRectangle> candidatesCur = new ArrayList<LeaningRectangle>();
		Hashtable<LeaningRectangle, Double> newErrors = new Hashtable<LeaningRectangle, Double>();

		LeaningRectangle curBounds = new LeaningRectangle(boundsFrom1);

		// The target glyph's aspect ratio, which is compared with each candidate's width / height.
		double aspectRatio2 = glyph2.getAspectRatio();
		
		long t = System.nanoTime();
		int it = 0;
		int step = INITIAL_PIXEL_STEP;
		
		while (step > 0) {
			while (true) {
				it++;

				// The current bounds is itself one of the candidates, so the inner loop stops once
				// no neighbour scores strictly lower.
				getCandidateBoundsList(candidatesCur, curBounds, step, W, H);
				for (LeaningRectangle candidate : candidatesCur) {
					if (errors.containsKey(candidate)) {
						newErrors.put(candidate, errors.get(candidate));						
					}
					else {
						// getPixelData draws at an origin that depends only on width, height and
						// leaning, so a candidate that differs from the last render only in
						// position reuses that render; only the offsets inside getAlignmentError
						// change.
						if (boundsFrom2 == null || !boundsFrom2.equalsIgnoreTranslation(candidate)) {
							boundsFrom2 = new LeaningRectangle(candidate);
							pixels2 = getPixelData(glyph2, boundsFrom2, biFrom2);
						}
						double error = getAlignmentError(pixels1, W, boundsFrom1, pixels2, W, candidate);
						
						if (HEIGHT_DIFFERENCE_PENALTY > 0) {
							// Example: reference height 30 and candidate height 24 give h = 1.25,
							// so the error is multiplied by 1.25 with exponent 1; a candidate 37.5
							// high gives 0.8, inverted to the same 1.25.
							double h = boundsFrom1.height / candidate.height;
							if (h < 1) h= 1 / h;
							error *= Math.pow(h, HEIGHT_DIFFERENCE_PENALTY);
						}
						
						if (ASPECT_RATIO_DIFFERENCE_PENALTY > 0) {
							// Example: target aspect ratio 0.5 and a candidate 20 wide and 30 high
							// give 0.5/0.667 = 0.75, inverted to about 1.33.
							double d2 = aspectRatio2 / (candidate.width / candidate.height);
							if (d2 < 1) d2 = 1 / d2;
							error *= Math.pow(d2, ASPECT_RATIO_DIFFERENCE_PENALTY);
						}
						
						newErrors.put(candidate, error);
					}
				}

				// getBestCandidate returns null when no candidate passed the size checks, and that
				// also ends this step.
				LeaningRectangle next = getBestCandidate(newErrors);
				if (next == null || next.equals(curBounds)) {
					break;
				}

				curBounds = next;
				// Scores are merged into errors before newErrors is cleared, so later iterations
				// can reuse them.
				errors.putAll(newErrors);
				candidatesCur.clear();
				newErrors.clear();
			}
			step /= 2;
		}

		// Converts nanoseconds to milliseconds for the verbose message.
		t = (int) ((System.nanoTime() - t) / 1000000); 
		if (VERBOSE) System.err.println("Local minimum found after " + it + " iterations (" + t + " ms), error = " + errors.get(curBounds));

		if (VISUAL_DEBUG) Util.showImage(diffImage);
		
		return new LeaningRectangle(curBounds);
	}


	/**
	 * Fill list with the candidate bounds obtained by moving/resizing rectFrom1 by step pixels,
	 * keeping only those that fit in a W x H buffer.
	 * @param list
	 * @param rectFrom1
	 * @param step
	 * @param W
	 * @param H
	 */
	private static void getCandidateBoundsList(ArrayList<LeaningRectangle> list, LeaningRectangle rectFrom1, int step, int W, int H) {
		// The unchanged bounds goes in first so that it competes with its neighbours.
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width, rectFrom1.height, rectFrom1.leaning, W, H);
		
		// Increase width by moving left side to the left
		checkAndAddCandidate(list, rectFrom1.x - step, rectFrom1.y, rectFrom1.width + step, rectFrom1.height, rectFrom1.leaning, W, H);

		// Increase width by moving right side to the right
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width + step, rectFrom1.height, rectFrom1.leaning, W, H);

		// Reduce width by moving left side to the right
		checkAndAddCandidate(list, rectFrom1.x + step, rectFrom1.y, rectFrom1.width - step, rectFrom1.height, rectFrom1.leaning, W, H);
		
		// Reduce width by moving right side to the left
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width - step, rectFrom1.height, rectFrom1.leaning, W, H);
		
		// Reduce height by moving top side down
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y + step, rectFrom1.width, rectFrom1.height - step, rectFrom1.leaning, W, H);

		// Reduce height by moving bottom side up
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width, rectFrom1.height - step, rectFrom1.leaning, W, H);
		
		// Increase height by moving top side up
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y - step, rectFrom1.width, rectFrom1.height + step, rectFrom1.leaning, W, H);

		// Increase height by moving bottom side down
		checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width, rectFrom1.height + step, rectFrom1.leaning, W, H);

		// Leaning is changed alone, so position and size stay the same for these two candidates.
		if (VARY_SHEAR) {
			// Find a nice shear: try -step
			checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width, rectFrom1.height, rectFrom1.leaning - step, W, H);

			// Find a nice shear: try +step
			checkAndAddCandidate(list, rectFrom1.x, rectFrom1.y, rectFrom1.width, rectFrom1.height, rectFrom1.leaning + step, W, H);
		}
	}
	
	/**
	 * Rejects sizes that are zero or negative or that reach the buffer size, and also rejects a
	 * candidate whose integer bounding box, widened by the leaning, reaches W. Position is not
	 * checked here.
	 */
	private static void checkAndAddCandidate(ArrayList<LeaningRectangle> list, double x, double y, double width, double height, double leaning, int W, int H) {
		if (width <= 0 || width >= W || height <= 0 || height >= H) return;
		LeaningRectangle r = new LeaningRectangle(x, y, width, height, leaning);
		Rectangle r2 = r.getBounds();
		if (r2.getWidth() >= W) return; 
		list.add(r);
	}
	
	
	/**
	 * Keeps the first strictly lower score in Hashtable iteration order; an empty map gives null.
	 */
	private static LeaningRectangle getBestCandidate(Hashtable<LeaningRectangle, Double> newErrors) {
		LeaningRectangle best = null;
		double lowest = Double.MAX_VALUE;
		for (LeaningRectangle r : newErrors.keySet()) {
			double e = newErrors.get(r);
			if (e < lowest) {
				lowest = e;
				best = r;
			}
		}
		return best;
	}
	
	
	/**
	 * Draws the glyph in black on a white buffer with its top at y 0; when the leaning is negative
	 * the glyph is shifted right by that amount, so the slanted shape starts at x 0 or later. The
	 * returned array is the image's own backing data, so the next render into the same image
	 * changes it.
	 */
	private static int[] getPixelData(GlyphPrototype g1, LeaningRectangle boundsFrom2, BufferedImage bi2) {
		Rectangle rBounds = boundsFrom2.getBounds();
		if (bi2.getWidth() < rBounds.width || bi2.getHeight() < rBounds.height) throw new IllegalArgumentException("Buffered image too small");

		LeaningRectangle bounds = new LeaningRectangle(Math.max(0, -boundsFrom2.leaning), 0, 
				boundsFrom2.width, boundsFrom2.height, boundsFrom2.leaning);
		
		Graphics2D g = (Graphics2D) bi2.getGraphics();
		
		// Clear buffer
		g.setColor(Color.white);
		g.fillRect(0, 0, bi2.getWidth(), bi2.getHeight());

		// Detail level 1.0 fills the real outline rather than the bounding box.
		g1.paint(g, bounds, Color.black, 1.0, 1.0);

		DataBufferInt buf = (DataBufferInt) bi2.getRaster().getDataBuffer();
		// buf.getData is read as one packed int per pixel, so a single int bank is needed.
		if (buf.getDataType() != DataBufferInt.TYPE_INT || buf.getNumBanks() != 1) {
			throw new IllegalArgumentException("Incompatible image format");
		}
		
		return buf.getData();
	}
	
	
	/**
	 * Averages ink coverage over the integer bounding box of boundsFrom2, reading the buffer as if
	 * that box's corner sat at index 0. Each pixel counts as 1 minus its mean RGB over 255, so
	 * black gives 1 and white gives 0.
	 */
	private static double getDarkness(int[] pixels1, int W, LeaningRectangle boundsFrom2) {
		double darkness = 0;
		int n = 0;

		double alpha;
		int r, g, b;

		Rectangle b2 = boundsFrom2.getBounds();
		int dx1 = - b2.x;
		int dy1 = - b2.y;

		for (int x=b2.x; x<b2.x + b2.width; x++) {
			for (int y=b2.y; y < b2.y + b2.height; y++) {
				int p1 = x + dx1 + (y + dy1) * W;
				
				r = (pixels1[p1] >> 16) & 0xFF ;
				g = (pixels1[p1] >> 8) & 0xFF ;
				b = pixels1[p1] & 0xFF ;
				// Example: grey (128, 128, 128) gives (255 - 128) / 255, about 0.498; the mean of
				// the three channels uses integer division.
				alpha = (255 - (r + g + b) / 3) / 255.0;
				
				darkness += alpha;
				n++;
			}
		}
		
		return darkness / n;
	}
	
	
	/**
	 * Compares the two renders over the union of their integer bounding boxes, reading each render
	 * relative to its own box and treating pixels outside a box as white. e1 sums coverage that
	 * only the first render has, and e2 sums coverage that only the second has. Each sum is
	 * divided by the square root of that render's total coverage; for example, e1 = 4 with total1
	 * = 100 adds 0.4.
	 */
	private static double getAlignmentError(int[] pixels1, int W1, LeaningRectangle boundsFrom1, int[] pixels2, int W2, LeaningRectangle boundsFrom2) {
		double e1 = 0;
		double e2 = 0;
		double total1 =  0;
		double total2 =0;

		Rectangle b = new Rectangle(boundsFrom1.getBounds());
		b.add(boundsFrom2.getBounds());
		
		double alpha1, alpha2;
		int r1, g1, blue1, r2, g2, blue2;
		WritableRaster wr = null;
		if (VISUAL_DEBUG) {
			diffImage = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
			wr = diffImage.getRaster();
		}

		
		Rectangle b1 = boundsFrom1.getBounds();
		Rectangle b2 = boundsFrom2.getBounds();
		int dx1 = - b1.x;
		int dy1 = - b1.y;
		int dx2 = - b2.x;
		int dy2 = - b2.y;
		
		for (int x=b.x; x<b.x + b.width; x++) {
			for (int y=b.y; y < b.y + b.height; y++) {
				boolean inb1 = b1.contains(x, y);
				boolean inb2 = b2.contains(x, y);
				
				if (!inb1 && !inb2) {
					if (VISUAL_DEBUG) wr.setPixel(x - b.x, y - b.y, new int[] {0, 100, 0, 255});
					continue;
				}

				if (inb1) {
					int p1 = x + dx1 + (y + dy1) * W1;
					r1 = (pixels1[p1] >> 16) & 0xFF ;
					g1 = (pixels1[p1] >> 8) & 0xFF ;
					blue1 = pixels1[p1] & 0xFF ;
				} else {
					r1 = g1 = blue1 = 255;
				}			

				if (inb2) {
					int p2 = x + dx2 + (y + dy2) * W2;
					r2 = (pixels2[p2] >> 16) & 0xFF ;
					g2 = (pixels2[p2] >> 8) & 0xFF ;
					blue2 = pixels2[p2] & 0xFF ;
				}
				else {
					r2 = g2 = blue2 = 255;
				}
				
				alpha1 = (255 - (r1 + g1 + blue1) / 3) / 255.0;
				alpha2 = (255 - (r2 + g2 + blue2) / 3) / 255.0;
				
 				if (alpha1 != alpha2) {
					if (alpha1 > alpha2) {
						e1 += (alpha1 - alpha2);
						if (VISUAL_DEBUG) {
							int shade = (int) ((alpha1 - alpha2) * 255);
							int[] rgb = {255, 255 - shade, 255 - shade, 255};
							wr.setPixel(x - b.x, y - b.y, rgb);
						}
					}
					else if (alpha2 > alpha1) {
						if (VISUAL_DEBUG) {
							int shade = (int) ((alpha2 - alpha1) * 255);
							int[] rgb = {255 - shade, 255 - shade, 255, 255};
							wr.setPixel(x - b.x, y - b.y, rgb);
						}
						e2 += alpha2 - alpha1;
					}
				}
 				total1 += alpha1;
				total2 += alpha2;
			}
		}

		return e1 / Math.sqrt(total1) + e2 / Math.sqrt(total2);
	}

	/**
	 * One character in one font at FONT_SIZE, holding its measured outline, aspect ratio, darkness
	 * and per-font offset corrections; it paints by mapping its visual bounds onto a target
	 * leaning rectangle.
	 */
	private static class GlyphPrototype {
		
		String character;			// 1-character String
		GeneralFont font;
		boolean initialized = false;
		
		GlyphMetrics metrics;
		
		double aspectRatio;
		
		/**
		 * Zero-width stroke, applied while this prototype measures or draws.
		 */
		private static Stroke stroke = new BasicStroke(0);
		
		double darkness = -1;	// -1 means 'not initialized'
		
		/**
		 * Chooses between the two sets of offset corrections in computeOffsetCorrection.
		 */
		static boolean MacOS = System.getProperty("os.name").contains("Mac");
		
		RenderingHints hints;

		/**
		 * Pixel offsets added by getLeaningVisualBoundsFromLogicalBounds after scaling; they stay
		 * zero for fonts that computeOffsetCorrection does not match.
		 */
		double dx = 0;
		double dy = 0;
		double dw = 0;
		double dh = 0;
		
		/**
		 * Matched with equalsIgnoreSize, so the size of 13 given here plays no part.
		 */
		static AWTFont font_to_correct_1 = new AWTFont(new Font("monospaced", Font.PLAIN, 13));
		static AWTFont font_to_correct_2 = new AWTFont(new Font("Lucida Console", Font.PLAIN, 13));
		static AWTFont font_to_correct_3 = new AWTFont(new Font("Lucida Console", Font.BOLD, 13));
		
		public GlyphPrototype(String character, GeneralFont font) {
			if (character.length() != 1) throw new IllegalArgumentException("The character argument in Glyph constructor is of length " + character.length() + " (should be 1).");
			this.character = character;
			this.font = font.getInstance(GlyphManager.FONT_SIZE);
			
			computeOffsetCorrection();
		}
		
		
		/**
		 * Sets dx, dy, dw and dh for fonts matching the three reference fonts; a font matching
		 * both sets of checks would get the values of the second set.
		 */
		private void computeOffsetCorrection() {
			// Hack: correct the rendering offset of some specific fonts.
			if (font.equalsIgnoreSize(font_to_correct_1)) {
				if (MacOS) {
					dw = -0.25;
					dh = -0.5;
				}
				else {
					dw = -0.5;
					dh = -0.5;
				}
			}
			if (font.equalsIgnoreSize(font_to_correct_2) || font.equalsIgnoreSize(font_to_correct_3)) {
				if (!MacOS) {
					dx = 0;
					dw = 0.25;
					
					dy = 0.5;
					dh = -0.5;
				}
			}
			
		}
		
		
		/**
		 * One saved slot per prototype, so each push has to be followed by a pop before the next
		 * push on the same prototype.
		 */
		private AffineTransform at0;
		Object antialiasing0;
		private Color color0;
		private Stroke stroke0;
		
		/**
		 * init passes true so the shape is measured in identity coordinates whatever transform the
		 * caller has; paint passes false so drawing keeps the caller's transform.
		 */
		private void pushGraphicsAttributes(Graphics2D g, boolean resetTransform) {
			at0 = g.getTransform();
			color0 = g.getColor();
			stroke0 = g.getStroke();
			antialiasing0 = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			if (resetTransform) g.setTransform(new AffineTransform());
			g.setColor(Color.black);
			g.setStroke(stroke);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
	
		
		private void popGraphicsAttributes(Graphics2D g) {
			g.setTransform(at0);
			g.setColor(color0);
			g.setStroke(stroke0);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing0);
		}
		
		
		/**
		 * Measures once; later calls, even with a different Graphics2D, return at once and keep
		 * the first measurements.
		 */
		public void init(Graphics2D g) {
			
			if (initialized) return;
			hints = g.getRenderingHints();

			pushGraphicsAttributes(g, true);

			metrics = font.getShape(g, character);
			
			aspectRatio = metrics.getLeaningVisualBounds().width / metrics.getLeaningVisualBounds().height;

			popGraphicsAttributes(g);

			initialized = true;
		}
				
		
		public LeaningRectangle getLeaningVisualBounds() {
			return metrics.getLeaningVisualBounds();
		}

		public double getAspectRatio() {
			return aspectRatio;
		}
		
		public LeaningRectangle getLeaningVisualBoundsFromLogicalBounds(Rectangle2D boundsLogic) {
			// Returns null for a prototype that has not been initialized.
			if (!initialized) return null;
			Rectangle2D logicBounds = metrics.getLogicalBounds();
			LeaningRectangle visualBounds = metrics.getLeaningVisualBounds();
			
			// Scale the visual bounds so that the glyph's logical bounds match boundsLogic
			double rw = boundsLogic.getWidth() / logicBounds.getWidth();
			double rh = boundsLogic.getHeight() / logicBounds.getHeight();
			LeaningRectangle result = new LeaningRectangle(
					boundsLogic.getX() + (visualBounds.x - logicBounds.getX()) * rw + dx,
					boundsLogic.getY() + (visualBounds.y - logicBounds.getY()) * rh + dy, 
					visualBounds.width * rw + dw,  
					visualBounds.height * rh + dh,
					visualBounds.leaning * rw);
			return result;
		}
		
	
		public Shape getShape() {
			return metrics.getShape();
		}
		
		/**
		 * Scales each axis so the visual bounds take the target's size and translates so their
		 * corners meet. When either rectangle leans, it adds an x shear that gives the target's
		 * leaning and corrects transX by the shear times the scaled bottom edge of boundsLogic, so
		 * that edge keeps its unsheared x.
		 */
		public void paint(Graphics2D g, LeaningRectangle visualBoundsTarget, Color color, double detailLevel, double alphaMultiplier) {
			init(g);
			LeaningRectangle visualBoundsIn = metrics.getLeaningVisualBounds();
			Rectangle2D boundsLogic = metrics.getVisualBounds();
			
			double scaleX = visualBoundsTarget.width / visualBoundsIn.width;
			double scaleY = visualBoundsTarget.height / visualBoundsIn.height;
			double transX = visualBoundsTarget.x - visualBoundsIn.x * scaleX;
			double transY = visualBoundsTarget.y - visualBoundsIn.y * scaleY;
			
			double shearX = 0;

			if (visualBoundsIn.leaning != 0 || visualBoundsTarget.leaning != 0) {
				// Example: input leaning 0, target leaning 6 and target height 30 give shearX =
				// -0.2.
				shearX = - (visualBoundsTarget.leaning - visualBoundsIn.leaning * scaleX) / visualBoundsTarget.height;
				transX -= (boundsLogic.getY() + boundsLogic.getHeight()) * scaleY * shearX;
			}

			paint(g, transX, transY, scaleX, scaleY, shearX, 0, color, detailLevel, alphaMultiplier);
		}

		
		public double getDarkness(Graphics2D g) {
			init(g);
			return darkness;
		}
		
		
		/**
		 * With detailLevel at 0.5 or above it fills the outline in the given colour, and returns
		 * without drawing when there is no shape. Below 0.5 it fills the visual bounding box, with
		 * the colour's alpha multiplied by darkness times alphaMultiplier, or by 0.3 while
		 * darkness is still -1.
		 */
		private void paint(Graphics2D g, double transX, double transY, double scaleX, double scaleY, double shearX, double shearY, Color color, double detailLevel, double alphaMultiplier) {
			init(g);

			Shape toDraw;
			Color c;
			if (detailLevel >= 0.5) {
				toDraw = getShape();
				if (toDraw == null) return;
				c = color;
			}
			else {
				toDraw = metrics.getVisualBounds();
				c = GUIUtils.multiplyAlpha(color, darkness == -1 ? 0.3f : (float) (darkness * alphaMultiplier));
			}
			
			pushGraphicsAttributes(g, false);

			// Translate, shear and then scale are composed so that points are scaled first, then
			// sheared, then translated.
			g.translate(transX, transY);
			
			if (shearX != 0 || shearY != 0) g.shear(shearX, shearY);
			if (scaleX != 1 || scaleY != 1) g.scale(scaleX, scaleY);
			
			g.setColor(c);
			g.fill(toDraw);

			popGraphicsAttributes(g);
		}


		// Not used
		private void paintImage(Graphics2D g, double transX, double transY, double scaleX, double scaleY, Color c) {
			pushGraphicsAttributes(g, false);

			g.translate(transX, transY);
			if (scaleX != 1 || scaleY != 1) g.scale(scaleX, scaleY);
			
			g.setColor(c);
			
			if (metrics.image != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(metrics.image, 0, 0, null);
			}
			popGraphicsAttributes(g);
		}
		
	
	}

}
