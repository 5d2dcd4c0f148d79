/*
 * Shows one character drawn in two fonts side by side, then overlays the two glyphs in two extra
 * columns and, on request, searches for the box that makes one glyph cover the other best. Each
 * Glyph builds its outline and bounds from the first Graphics2D it paints with, and can then be
 * drawn stretched and sheared into any LeaningRectangle, a box with slanted sides. fineAlign runs
 * a coarse-to-fine hill climb. It renders the reference glyph into a fixed box and the other glyph
 * into neighbouring boxes, scores each pair by pixel darkness differences plus size and shape
 * penalties, and keeps moving to the lowest score. The arrow keys change the character, which
 * clears all cached boxes so the next paint rebuilds them.
 */
package sandbox;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The tuning flags below are mutable statics read by both the painting code and the search, so
 * changing one affects every glyph at once.
 */
public class CharacterAlignTest extends JComponent implements GUIUtils.AdvancedKeyListener {

    /**
     * Outlines and origin dots would become part of the pixel data if left on during a search,
     * which is why fineAlign turns this off while it renders.
     */
    public static boolean SHOW_VISUAL_BOUNDS = true;
    /**
     * When on, every call to getAlignmentError replaces diffImage, so the image shown after a
     * search is the one for the last candidate scored, not necessarily the best one.
     */
    public static boolean SHOW_DIFF_IMAGE = true;
    /**
     * Only italic fonts are affected; both fonts built here are plain, so their boxes keep a
     * leaning of 0.
     */
    public static boolean STRAIGHTEN_ITALIC_GLYPHS = true;
    public static boolean VARY_SHEAR = true;
    public static int FONT_SIZE = 100;
    /**
     * Step sizes halve from this value until they reach 0, so 8 gives passes at 8, 4, 2 and 1
     * pixels.
     */
    public static int INITIAL_PIXEL_STEP = 8;
    /**
     * Used as an exponent on the size ratio in fineAlign; a value of 0 or below switches the
     * penalty off.
     */
    public static double HEIGHT_DIFFERENCE_PENALTY = 1.0;
    public static double ASPECT_RATIO_DIFFERENCE_PENALTY = 1.0;
    
    /**
     * Frame size, centred on the screen by main.
     */
    static final int width = 800;
    static final int height = 600;
    
    String character = "l";
    /**
     * Glyph rebuilds each font at FONT_SIZE, so only the family and style of these fonts matter.
     */
    Font f1 = new Font("monospaced", Font.PLAIN, FONT_SIZE);
    Font f2 = new Font("sansserif", Font.PLAIN, FONT_SIZE);
    Glyph ac1 = new Glyph(character, f1);
    Glyph ac2 = new Glyph(character, f2);

    /**
     * Column a holds both glyphs fitted to ac1's box and column b both fitted to ac2's box; all
     * four stay null until the first paint computes them, and keyPressedOnce sets them back to
     * null.
     */
    LeaningRectangle alignedBounds1_a = null;
    LeaningRectangle alignedBounds2_a = null;
    LeaningRectangle alignedBounds1_b = null;
    LeaningRectangle alignedBounds2_b = null;
    
    BufferedImage diffImage = null;

    public static void main(final String[] args) {
        final CharacterAlignTest app = new CharacterAlignTest();

        JFrame f = new JFrame();
        
        // Labels and descriptions alternate in this array, because addShortcutHelp reads it two
        // entries at a time.
        addShortcutHelp(f, new String[] {
                "\u201a\u00dc\u00ea", "Previous character",
                "\u201a\u00dc\u00ed", "Next character",
        });
        
        JPanel topPanel = new JPanel();
        // The checkbox writes the shared static flag and repaints, so outlines appear or vanish on
        // every glyph together.
        topPanel.add(new JCheckBox("Visual bounds") {{
            setSelected(SHOW_VISUAL_BOUNDS);
            addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    SHOW_VISUAL_BOUNDS = isSelected();
                    app.repaint();
                }
            });
        }});
        // The search runs synchronously inside the Swing event thread, so the window does not
        // repaint until it returns.
        topPanel.add(new JButton("Fine align") {{
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    app.fineAlign();
                }
            });
        }});
        
        f.getContentPane().add(topPanel, BorderLayout.NORTH);
        f.getContentPane().add(app, BorderLayout.CENTER);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        f.setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    public CharacterAlignTest() {
        GUIUtils.addAdvancedKeyListener(null, this, true); 
    }
    
    /**
     * Four columns share one baseline, spaced 1.2 font sizes apart: ac1 alone, ac2 alone, then two
     * overlay columns in half-transparent red for ac1 and blue for ac2.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setColor(Color.white);
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        Point p1 = new Point(20, 20 + FONT_SIZE);
        // Painting ac1 and ac2 here first runs their init, which the getLeaningVisualBounds calls
        // below depend on; before init those calls return null.
        ac1.paint(g2, p1.x, p1.y);

        Point p2 = new Point(20 + (int) (FONT_SIZE * 1.2), 20 + FONT_SIZE);
        ac2.paint(g2, p2.x, p2.y);

        Color c1 = new Color(1.f, 0f, 0f, 0.5f);
        Color c2 = new Color(0f, 0f, 1f, 0.5f);

        Point p3 = new Point(20 + (int) (FONT_SIZE * 1.2 * 2), 20 + FONT_SIZE);
        // Both boxes in this column come from ac1, so ac2 starts out stretched onto ac1's box;
        // fineAlign later replaces only alignedBounds2_a.
        if (alignedBounds1_a == null)
            alignedBounds1_a = ac1.getLeaningVisualBounds(p3.x, p3.y);
        if (alignedBounds2_a == null)
            alignedBounds2_a = ac1.getLeaningVisualBounds(p3.x, p3.y);
        ac1.paint(g2, alignedBounds1_a, c1);
        ac2.paint(g2, alignedBounds2_a, c2);

        Point p4 = new Point(20 + (int) (FONT_SIZE * 1.2 * 3), 20 + FONT_SIZE);
        // Both boxes here come from ac2, so ac1 starts out stretched onto ac2's box; fineAlign
        // later replaces only alignedBounds1_b.
        if (alignedBounds1_b == null)
            alignedBounds1_b = ac2.getLeaningVisualBounds(p4.x, p4.y);
        if (alignedBounds2_b == null)
            alignedBounds2_b = ac2.getLeaningVisualBounds(p4.x, p4.y);
        ac1.paint(g2, alignedBounds1_b, c1);
        ac2.paint(g2, alignedBounds2_b, c2);
        
        // Drawn 40 pixels below the baseline of the third column.
        if (SHOW_DIFF_IMAGE && diffImage != null) {
            g2.drawImage(diffImage, p3.x, p3.y + 40, null);
        }
    }

    /**
     * Relies on paint having already filled the boxes. Each column keeps its reference glyph in
     * its own box and searches a new box for the other glyph, starting from the current one, so
     * repeated clicks continue from the previous result.
     */
    public void fineAlign() {
        alignedBounds2_a = fineAlign(ac1, ac2, alignedBounds2_a);
        alignedBounds1_b = fineAlign(ac2, ac1, alignedBounds1_b);
        repaint();
    }
    
    /**
     * Renders ref once into L1, then climbs through neighbouring boxes for g, rendering g into
     * each and keeping whichever scores lowest, until no neighbour improves at any step size. The
     * returned box is where g best covers ref.
     */
    public LeaningRectangle fineAlign(Glyph ref, Glyph g, LeaningRectangle L1) {
        // An empty box cannot be scaled or searched, so an unchanged copy is returned.
        if (L1.width == 0 || L1.height == 0)
            return new LeaningRectangle(L1);
        
        // Restored just before returning, so the caller's setting survives the search.
        boolean visualBoundsBackup = SHOW_VISUAL_BOUNDS;
        SHOW_VISUAL_BOUNDS = false;
        

        // The scratch images are four times as wide and twice as tall as the starting box;
        // checkAndAddL1 rejects any candidate that would not fit in them, which limits how far a
        // box can grow.
        int w = L1.getBounds().width * 4;
        int h = (int) L1.height * 2;
        
        // Two images are needed because getPixelData returns the image's own backing array: p1
        // must stay intact while bi2 is redrawn for each new candidate shape.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        
        // Pre-computed pixel data for the reference glyph
        int[] p1 = getPixelData(ref, new LeaningRectangle(L1), bi);
        
        int[] p2 = null;
        LeaningRectangle L2 = null;
        
        Hashtable<LeaningRectangle, Double> allErrors = new Hashtable<LeaningRectangle, Double>();
        
        ArrayList<LeaningRectangle> candidates = new ArrayList<LeaningRectangle>();
        Hashtable<LeaningRectangle, Double> errors = new Hashtable<LeaningRectangle, Double>();
        
        LeaningRectangle L1_best = new LeaningRectangle(L1);
        
        // Width-to-height ratio of g's own unscaled box, used as the target of the aspect penalty.
        double idealAspectRatio = g.getAspectRatio();
        
        long t0 = System.nanoTime();
        
        int pixelStep = INITIAL_PIXEL_STEP;
        
        // Each pass of this loop climbs at one step size, starting from the best box of the
        // previous pass; with the default of 8 the passes use 8, 4, 2 and 1 pixels.
        while (pixelStep > 0) {

            // Compute best L2
            while (true) {
                
                // Get candidate L2s list 
                getCandidateBoundsList(candidates, L1_best, pixelStep, w, h);
                
                // For all of them
                for (LeaningRectangle L : candidates) {
                    // Do we need to compute the pixel algo on the new L2?
                    if (allErrors.contains(L)) {
                        // No, we have computed that one. Just remember
                        errors.put(L, allErrors.get(L));
                        continue;
                    } else {
                        // Candidates that differ only by position share pixel data, since
                        // getPixelData draws in local coordinates with the box's integer bounds at
                        // 0,0; only a change of width, height or leaning requires rendering g
                        // again.
                        if (L2 == null || !L2.equalsIgnoreTranslation(L)) {
                            // Yes, pixel algo (new L2, thus new pixel data as well)
                            L2 = new LeaningRectangle(L);
                            p2 = getPixelData(g, L2, bi2);
                        }
                    }
                    
                    // Both arrays use the image width w as their row stride; each rendering is
                    // compared at its own box position.
                    double error = getAlignmentError(p1, w, L1, p2, w, L);
                    
                    if (HEIGHT_DIFFERENCE_PENALTY > 0) {
                        // The ratio is folded to be at least 1, so growing and shrinking by the
                        // same factor cost the same: heights 100 and 80 give 1.25 either way, and
                        // with an exponent of 1 the error is multiplied by 1.25.
                        double hfactor = L1.height / L.height;
                        if (hfactor < 1)
                            hfactor = 1. / hfactor;
                        error *= Math.pow(hfactor, HEIGHT_DIFFERENCE_PENALTY);
                    }
                    
                    if (ASPECT_RATIO_DIFFERENCE_PENALTY > 0) {
                        // Compares the candidate with g's natural shape rather than with the
                        // reference box; e.g. an ideal ratio of 0.25 against a candidate of 20/40
                        // = 0.5 gives 0.5, folded to 2.
                        double ar2 = L.width / L.height;
                        double afactor = idealAspectRatio / ar2;
                        System.err.println(afactor);
                        if (afactor < 1)
                            afactor = 1. / afactor;
                        error *= Math.pow(afactor, ASPECT_RATIO_DIFFERENCE_PENALTY);
                    }
                    
                    // Store candidate and its error
                    errors.put(L, error);
                }
                
                // Among the candidates, the new best L2 is one with min error:
                LeaningRectangle L1_best2 = getBestCandidate(errors);
                // Did we find an improvement?
                if (L1_best2 != null && !L1_best2.equals(L1_best)) {
                    // We found a lower error: let's center stairs on this guy
                    L1_best = L1_best2;
                    // Store all errors (in case a loop happens)
                    allErrors.putAll(errors);
                    // Candidate cleanup needed
                    candidates.clear();
                    // Both collections are emptied only here; when a pass stalls, its entries stay
                    // and are scored again together with the next, smaller step's candidates.
                    errors.clear();
                } else {
                    // We have found a minimum, exit
                    break;
                }
            }
            
            // The climb above ends when the lowest score belongs to the current box, which is
            // always among its own candidates; integer halving then takes 1 to 0 and ends the
            // search.
            pixelStep /= 2;            
        }

        System.err.println("          ");
        int ms = (int) ((System.nanoTime() - t0) / 1000000L);
        System.err.println("Local minimum found after " + ms+ " ms, error = " + allErrors.get(L1_best));
        
        SHOW_VISUAL_BOUNDS = visualBoundsBackup;
    
        // A copy is returned, so later changes to the result do not reach the search's internal
        // objects.
        return new LeaningRectangle(L1_best);
    }
    
    /**
     * Appends up to eleven neighbours of L1 without clearing the list. They are L1 itself, each of
     * the four edges moved outward or inward by pixelStep while the opposite edge stays fixed,
     * and, with VARY_SHEAR, the leaning changed by plus or minus pixelStep. For example, the left
     * edge moves out by setting x to x - step and width to width + step.
     */
    private static void getCandidateBoundsList(ArrayList<LeaningRectangle> candidates, LeaningRectangle L1, int pixelStep, int w, int h) {
        checkAndAddL1(candidates, L1.x, L1.y, L1.width, L1.height, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x - pixelStep, L1.y, L1.width + pixelStep, L1.height, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y, L1.width + pixelStep, L1.height, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x + pixelStep, L1.y, L1.width - pixelStep, L1.height, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y, L1.width - pixelStep, L1.height, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y + pixelStep, L1.width, L1.height - pixelStep, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y, L1.width, L1.height - pixelStep, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y - pixelStep, L1.width, L1.height + pixelStep, L1.leaning, w, h);
        checkAndAddL1(candidates, L1.x, L1.y, L1.width, L1.height + pixelStep, L1.leaning, w, h);
        if (VARY_SHEAR) {
            checkAndAddL1(candidates, L1.x, L1.y, L1.width, L1.height, L1.leaning - pixelStep, w, h);
            checkAndAddL1(candidates, L1.x, L1.y, L1.width, L1.height, L1.leaning + pixelStep, w, h);
        }
    }

    /**
     * Keeps a candidate only if its size is positive and smaller than the scratch image, and its
     * integer bounds, which include the leaning, are narrower than w; e.g. width 30 with leaning
     * -5 has bounds 35 wide.
     */
    private static void checkAndAddL1(ArrayList<LeaningRectangle> candidates, double x, double y, double width, double height, double leaning, int w, int h) {
        if (width <= 0 || width >= w || height <= 0 || height >= h)
            return;  // Invalid
        LeaningRectangle L = new LeaningRectangle(x, y, width, height, leaning);
        if (L.getBounds().getWidth() >= w)
            return; // Invalid
        candidates.add(L);
    }

    /**
     * Returns the key with the strictly smallest error, or null for an empty table; among equal
     * errors, the key the table enumerates first wins.
     */
    private static LeaningRectangle getBestCandidate(Hashtable<LeaningRectangle, Double> errors) {
        LeaningRectangle bestL1 = null;
        double minError = Double.MAX_VALUE;
        for (LeaningRectangle L1 : errors.keySet()) {
            double error = errors.get(L1);
            if (error < minError) {
                minError = error;
                bestL1 = L1;
            }
        }
        return bestL1;
    }

    // Returns the pixel data in an ARGB format.
    private int[] getPixelData(Glyph g, LeaningRectangle L, BufferedImage i) {
        // Renders g in black on white into i and returns its pixels; throws if L's integer bounds
        // do not fit in the image.
        Rectangle bounds = L.getBounds();
        
        // Safety check
        if (i.getWidth() < bounds.width || i.getHeight() < bounds.height) {
            throw new IllegalArgumentException("Buffered image too small");
        }
        
        // Local coordinates
        LeaningRectangle Li = new LeaningRectangle(Math.max(0, -L.leaning), 0, L.width, L.height, L.leaning);
        
        // The local box above has L's shape, but its integer bounds start at 0,0: a negative
        // leaning moves x right by -leaning, so x + leaning lands on 0. getAlignmentError indexes
        // the array from that origin.
        Graphics2D g2 = (Graphics2D) i.getGraphics();
        g2.setColor(Color.white);
        // The whole image is cleared, not just the box, because ink from an earlier, larger
        // candidate would otherwise remain.
        g2.fillRect(0, 0, i.getWidth(), i.getHeight());
        
        // Drawn with whatever SHOW_VISUAL_BOUNDS holds at the time; fineAlign clears it so
        // outlines are not counted as ink.
        g.paint(g2, Li, Color.black);
        
        DataBufferInt dbi = (DataBufferInt) i.getRaster().getDataBuffer();
        if (dbi.getDataType() != DataBuffer.TYPE_INT || dbi.getNumBanks() != 1)
            throw new IllegalArgumentException("Incompatible image format");
        
        // This is the image's own storage in row order with stride i.getWidth(), so the next call
        // on the same image overwrites it.
        return dbi.getData();
    }

    /**
     * Walks every pixel of the union of both integer bounds, treating a pixel outside a box as
     * white for that glyph. alpha adds up where the reference is darker, meaning ink the candidate
     * lacks, and beta adds up where the candidate is darker, meaning extra ink. Each sum is
     * divided by the square root of that glyph's total darkness, which scales the score down for
     * glyphs with more ink.
     */
    private double getAlignmentError(int[] p1, int w1, LeaningRectangle L1, int[] p2, int w2, LeaningRectangle L2) {
        // Returns an estimation of the "similarity" between two aligned images
        
        double alpha = 0.; // Difference in black pixels
        double beta = 0.; // Difference in white pixels
        double s1 = 0, s2 = 0;
        
        Rectangle B1 = L1.getBounds();
        Rectangle B2 = L2.getBounds();
        
        Rectangle superRect = new Rectangle(B1);
        superRect.add(B2);

        WritableRaster r = null;
        if (SHOW_DIFF_IMAGE) {
            // The diff image covers the union; pixels outside both boxes are set dark green, and
            // pixels with equal darkness are never written and stay transparent.
            diffImage = new BufferedImage(superRect.width, superRect.height, BufferedImage.TYPE_INT_ARGB);
            r = diffImage.getRaster();
        }
        
        // s[X][Y] means: s on the image, minus origin of rectangle
        // s_rel[x][y] means: s for the rectangle, bounds origin at 0,0
        //     - s[X][Y] = s_rel[X - B.x][Y - B.y]
        //     - s_rel[x][y] = s[x + B.x][y + B.y]
        
        int ox1 = -B1.x;
        // These offsets turn window coordinates into positions within each box's pixel array; e.g.
        // with B1.x = 120, column X = 125 reads x = 5.
        int oy1 = -B1.y;
        int ox2 = -B2.x;
        int oy2 = -B2.y;
        
        // for each pixel of the super rect
        for (int X = superRect.x; X < superRect.x + superRect.width; X++) {
            for (int Y = superRect.y; Y < superRect.y + superRect.height; Y++) {
                // If pixel not inside either of the two rectangles, that means image value is "white"
                boolean in1 = B1.contains(X, Y);
                boolean in2 = B2.contains(X, Y);
                if (!in1 && !in2) {
                    if (SHOW_DIFF_IMAGE)
                        r.setPixel(X - superRect.x, Y - superRect.y, new int[] {0, 100, 0, 255});
                    continue;
                }
                
                int r1, g1, b1;
                // If pixel inside, get image for this pixel, else "white"
                if (in1) {
                    int x = X + ox1;
                    int y = Y + oy1;
                    // Valid only because getPixelData drew the box with its bounds at 0,0 and w1
                    // is that image's row width.
                    int rgb = p1[x + y * w1];
                    r1 = (rgb >> 16) & 0xff;
                    g1 = (rgb >> 8) & 0xff;
                    b1 = rgb & 0xff;
                } else {
                    r1 = g1 = b1 = 255;
                }

                int r2, g2, b2;
                // If pixel inside, get image for this pixel, else "white"
                if (in2) {
                    int x = X + ox2;
                    int y = Y + oy2;
                    int rgb = p2[x + y * w2];
                    r2 = (rgb >> 16) & 0xff;
                    g2 = (rgb >> 8) & 0xff;
                    b2 = rgb & 0xff;
                } else {
                    r2 = g2 = b2 = 255;
                }
                
                // The channel average is truncated to an integer before scaling: black gives 1,
                // white 0, and grey 128 gives 127/255.
                double darkness1 = (255 - (r1 + g1 + b1) / 3) / 255.;
                double darkness2 = (255 - (r2 + g2 + b2) / 3) / 255.;
                
                if (darkness1 != darkness2) {
                    if (darkness1 > darkness2) {
                        alpha += darkness1 - darkness2;
                        if (SHOW_DIFF_IMAGE) {
                            int pc = (int) ((darkness1 - darkness2) * 255);
                            // Reddish where the reference is darker, with intensity proportional
                            // to the gap.
                            r.setPixel(X - superRect.x, Y - superRect.y, new int[] {255, 255 - pc, 255 - pc, 255});
                        }
                    } else if (darkness2 > darkness1) {
                        beta += darkness2 - darkness1;
                        if (SHOW_DIFF_IMAGE) {
                            int pc = (int) ((darkness2 - darkness1) * 255);
                            // Bluish where the candidate is darker.
                            r.setPixel(X - superRect.x, Y - superRect.y, new int[] {255 - pc, 255 - pc, 255, 255});
                        }
                    }
                }
                s1 += darkness1;
                s2 += darkness2;
            }
        }

        // Both kinds of mismatch count; e.g. alpha 30 with s1 900 and beta 20 with s2 400 give
        // 30/30 + 20/20 = 2.
        double error = alpha / Math.sqrt(s1) + beta / Math.sqrt(s2);
        return error;
    }

    /**
     * Replaces the frame's menu bar with one holding a Help menu. Its single item shows the pairs
     * from scuts, one per line, with a label and description separated by spaces. The array is
     * read two entries at a time, so an odd length throws when the dialog is built.
     */
    protected static void addShortcutHelp(JFrame frame, final String[] scuts) {
        frame.setJMenuBar(new JMenuBar());
        frame.getJMenuBar().add(new JMenu("Help") {{
            add(new JMenuItem("Keyboard commands...") {{
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String s = "";
                        for (int i = 0; i < scuts.length; i += 2) {
                            s += scuts[i] + "         " + scuts[i + 1] + "\n";
                        }

                        JOptionPane.showMessageDialog(null, s + "");
                    }

                });
            }});
        }});
    }
    
    /**
     * Right moves to the next char value, and Left, Minus or Equals to the previous one; other
     * keys return with nothing changed. Both glyphs are rebuilt for the new character, and all
     * four boxes are set to null so the next paint recomputes them. Char arithmetic wraps, so
     * decrementing char 0 gives 0xFFFF.
     */
    @Override
    public void keyPressedOnce(KeyEvent e) {
        char c = character.charAt(0);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_RIGHT:
                c++;
                break;
                
            case KeyEvent.VK_MINUS:
            case KeyEvent.VK_EQUALS:
            case KeyEvent.VK_LEFT:
                c--;
                break;
                
            default:
                return;
        }
        character = "" + c;
        
        ac1 = new Glyph(character, f1);
        ac2 = new Glyph(character, f2);
        alignedBounds1_a = null;
        alignedBounds2_a = null;
        alignedBounds1_b = null;
        alignedBounds2_b = null;
        
        repaint();
    }
    
    @Override
    public void keyRepeated(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_RIGHT:
                break;
                
            case KeyEvent.VK_MINUS:
                break;
                
            default:
                return;
        }
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * A box whose top and bottom edges are horizontal and width long; the bottom-left corner is
     * (x, y + height) and the top edge is shifted right by leaning, as draw shows.
     */
    static class LeaningRectangle {
        public double x, y, width, height, leaning;

        /**
         * Built on the first draw from the fields as they were then; later field changes do not
         * rebuild it.
         */
        Polygon p = null;

        public LeaningRectangle(double x, double y, double width, double height, double leaning) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.leaning = leaning;
        }

        public LeaningRectangle(Rectangle r) {
            this.x = r.x;
            this.y = r.y;
            this.width = r.width;
            this.height = r.height;
            this.leaning = 0;
        }

        public LeaningRectangle(LeaningRectangle source) {
            this.x = source.x;
            this.y = source.y;
            this.width = source.width;
            this.height = source.height;
            this.leaning = source.leaning;
        }

        /**
         * Compares all five fields exactly, so boxes differing by any fraction are distinct.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LeaningRectangle))
                return false;
            LeaningRectangle l = (LeaningRectangle) obj;
            return x == l.x && y == l.y && width == l.width && height == l.height && leaning == l.leaning;
        }
        
        /**
         * True when two boxes have the same shape and differ at most in position.
         */
        public boolean equalsIgnoreTranslation(LeaningRectangle l) {
            return width == l.width && height == l.height && leaning == l.leaning;
        }

        /**
         * Truncated integer box covering both slanted sides; e.g. x 10, width 20 and leaning -5
         * give x 5 and width 25.
         */
        public Rectangle getBounds() {
            if (leaning > 0)
                return new Rectangle((int) x, (int) y, (int) (width + leaning), (int) height);
            else if (leaning < 0)
                return new Rectangle((int) (x + leaning), (int) y, (int) (width - leaning), (int) height);
            else
                return new Rectangle((int) x, (int) y, (int) width, (int) height);
        }

        public void draw(Graphics2D g2) {
            if (p == null) {
                p = new Polygon(new int[] { (int) (x + leaning), (int) (x + leaning + width), (int) (x + width),
                        (int) x }, new int[] { (int) y, (int) y, (int) (y + height), (int) (y + height) }, 4);
            }
            g2.draw(p);
        }

        /**
         * Linear blend of all five fields: p = 0 gives a, p = 1 gives b, and 0.5 the midpoint.
         */
        public static LeaningRectangle interpolate(LeaningRectangle a, LeaningRectangle b, double p) {
            return new LeaningRectangle(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.width + (b.width - a.width) * p, a.height + (b.height - a.height) * p, a.leaning + (b.leaning - a.leaning) * p);
        }
    }

    
    // /////////////////////////////////////////////////////
    // Glyph
    // /////////////////////////////////////////////////////

    static class Glyph {

        public enum PaintMethod {
            FILLSHAPE, DRAWSTRING;
        };

        /**
         * Shared by every Glyph: FILLSHAPE fills the cached outline, while DRAWSTRING draws the
         * character with the font at the same origin.
         */
        static PaintMethod paintMethod = PaintMethod.FILLSHAPE;

        String character;
        Font font;
        boolean initialized = false;

        /**
         * Outline and bounds are in glyph space with the baseline origin at 0,0, so parts above
         * the baseline have negative y.
         */
        Shape shape;
        Rectangle2D logicalBounds;
        Rectangle visualBounds;
        LeaningRectangle leaningVisualBounds;
        double aspectRatio;

        /**
         * Only single-character strings are accepted, and the font is always recreated at
         * FONT_SIZE.
         */
        public Glyph(String character, Font f) {
            if (character.length() != 1)
                throw new IllegalArgumentException("The character argument in Glyph constructor is of length "
                        + character.length() + " (should be 1).");
            this.character = character;
            this.font = new Font(f.getName(), f.getStyle(), FONT_SIZE);
        }

        /**
         * One save slot per glyph: each push must be followed by its pop before the next push,
         * which is why paint calls init before pushing.
         */
        private AffineTransform at0;
        private Object textAntialiasing0;
        private Object antialiasing0;
        private Font font0;
        private Color color0;
        private Stroke stroke0;
        /**
         * A zero-width stroke draws the thinnest line the device supports.
         */
        private static Stroke stroke = new BasicStroke(0f);

        /**
         * resetRotation replaces the transform with the identity; init uses it so the measured
         * outline does not depend on the caller's transform.
         */
        private void pushGraphicsAttributes(Graphics2D g2, boolean resetRotation) {
            at0 = g2.getTransform();
            textAntialiasing0 = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            antialiasing0 = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            font0 = g2.getFont();
            color0 = g2.getColor();
            stroke0 = g2.getStroke();

            if (resetRotation)
                g2.setTransform(new AffineTransform());
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font);
            g2.setColor(Color.black);
            g2.setStroke(stroke);
        }

        private void popGraphicsAttributes(Graphics2D g2) {
            g2.setTransform(at0);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasing0);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing0);
            g2.setFont(font0);
            g2.setColor(color0);
            g2.setStroke(stroke0);
        }

        /**
         * Runs once and measures the outline, logical bounds and pixel bounds from the font render
         * context of g2's metrics, then derives the box used for all scaling.
         */
        public void init(Graphics2D g2) {
            if (initialized)
                return;

            // Save g2's attributes
            boolean resetRotation = true;
            pushGraphicsAttributes(g2, resetRotation);

            FontMetrics fm = g2.getFontMetrics();
            FontRenderContext fctx = fm.getFontRenderContext();
            GlyphVector g = fm.getFont().createGlyphVector(fctx, character);

            shape = g.getGlyphOutline(0, 0f, 0f);

            logicalBounds = g.getLogicalBounds();
            visualBounds = g.getGlyphPixelBounds(0, fctx, 0, 0);
            // For italic fonts, the outline is moved so the bottom-left of its bounds sits at the
            // origin, sheared by the font's italic angle, and moved back; the sheared outline's
            // bounds give the box, and the leaning is its height times the shear, rounded.
            if (font.isItalic() && STRAIGHTEN_ITALIC_GLYPHS) {
                AffineTransform at = new AffineTransform();
                Rectangle2D shapeBounds = shape.getBounds2D();
                at.translate(-shapeBounds.getX(), -(shapeBounds.getY() + shapeBounds.getHeight()));
                double shear = font.getItalicAngle();
                at.shear(shear, 0);
                double d = (shapeBounds.getY() + shapeBounds.getHeight()) * shear;
                at.translate(shapeBounds.getX() - 2 * d, shapeBounds.getY() + shapeBounds.getHeight());
                
                Shape straightenShape = at.createTransformedShape(shape);
                leaningVisualBounds = new LeaningRectangle(straightenShape.getBounds());
                leaningVisualBounds.leaning = (int)Math.round(leaningVisualBounds.height * shear);
            } else {
                leaningVisualBounds = new LeaningRectangle(shape.getBounds());
            }
            // E.g. a box 20 wide and 80 high gives 0.25.
            aspectRatio = leaningVisualBounds.width / leaningVisualBounds.height;

            // Restore g2's attributes
            popGraphicsAttributes(g2);

            initialized = true;
        }

        public static int getFontSize() {
            return FONT_SIZE;
        }

        /**
         * Null before init; otherwise the pixel bounds offset by the baseline point (x, y).
         */
        public Rectangle getVisualBounds(int x, int y) {
            if (!initialized)
                return null;

            return new Rectangle(x + visualBounds.x, y + visualBounds.y, visualBounds.width, visualBounds.height);
        }

        /**
         * Null before init; otherwise the glyph's box moved by the baseline point, with size and
         * leaning unchanged.
         */
        public LeaningRectangle getLeaningVisualBounds(int x, int y) {
            if (!initialized)
                return null;

            return new LeaningRectangle(x + leaningVisualBounds.x, y + leaningVisualBounds.y, leaningVisualBounds.width, leaningVisualBounds.height, leaningVisualBounds.leaning);
        }

        public double getAspectRatio() {
            return aspectRatio;
        }
        
        /**
         * Scales the glyph's own box by how the given logical box compares with the glyph's
         * logical bounds; e.g. a logical box twice as wide doubles the width, the leaning and the
         * x offset from the logical origin.
         */
        public LeaningRectangle getLeaningVisualBoundsFromLogicalBounds(Rectangle2D logical) {
            if (!initialized)
                return null;
            
            double fx = logical.getWidth() / logicalBounds.getWidth();
            double fy = logical.getHeight() / logicalBounds.getHeight();
            return new LeaningRectangle(logical.getX() + (leaningVisualBounds.x - logicalBounds.getX()) * fx, 
                   logical.getY() + (leaningVisualBounds.y - logicalBounds.getY()) * fy,
                   leaningVisualBounds.width * fx, leaningVisualBounds.height * fy, leaningVisualBounds.leaning * fx);
        }

        /**
         * Draws unscaled in black with the baseline origin at (x, y).
         */
        public void paint(Graphics2D g2, int x, int y) {
            paint(g2, x, y, 1, 1, 0, 0, Color.black);
        }

        /**
         * Finds the scale and translation that map the glyph's box onto resultBounds. For example,
         * a box 20x70 at (0, -70) drawn into one 40x70 at (100, 30) gives zx 2, zy 1, tx 100 and
         * ty 100, which puts the baseline at y = 100 and the top at 30.
         */
        public void paint(Graphics2D g2, LeaningRectangle resultBounds, Color c) {
            double zx = resultBounds.width / leaningVisualBounds.width;
            double zy = resultBounds.height / leaningVisualBounds.height;
            double tx = resultBounds.x - leaningVisualBounds.x * zx;
            double ty = resultBounds.y - leaningVisualBounds.y * zy;
            double sx = 0;
            if (leaningVisualBounds.leaning != 0 || resultBounds.leaning != 0) {
                sx = -(resultBounds.leaning - leaningVisualBounds.leaning * zx) / resultBounds.height;
                // Shifting tx this way makes the shear add nothing at the bottom of the pixel
                // bounds, so that edge stays where the scale put it and only points above it slide
                // sideways.
                tx -= (visualBounds.y + visualBounds.height) * zy * sx;
            }
            paint(g2, tx, ty, zx, zy, sx, 0, c);
        }

        /**
         * The transform is applied as translate, then shear, then scale, so a glyph point (u, v)
         * lands at (x + zx*u + sx*zy*v, y + zy*v); all attributes are restored afterwards.
         */
        protected void paint(Graphics2D g2, double x, double y, double zx, double zy, double sx, double sy, Color c) {
            // Must come before the push, since init pushes and pops through the same save slot.
            init(g2);

            // Save graphics attributes and transformation matrix:
            boolean resetRotation = false;
            pushGraphicsAttributes(g2, resetRotation);

            // Apply transformation matrix:
            g2.translate(x, y);
            if (sx != 0 || sy != 0)
                g2.shear(sx, sy);
            if (zx != 1 || zy != 1)
                g2.scale(zx, zy);
            g2.setColor(c);

            // Paint
            if (paintMethod == PaintMethod.DRAWSTRING) {
                g2.setFont(font);
                g2.drawString(character, 0, 0);
            } else if (paintMethod == PaintMethod.FILLSHAPE) {
                g2.fill(shape);
            }

            // The outline and a 3x3 dot on the glyph origin use the current colour and transform,
            // so they stretch and slant with the glyph.
            if (SHOW_VISUAL_BOUNDS) {
                g2.setStroke(new BasicStroke(1f));
                leaningVisualBounds.draw(g2);
                g2.fillRect(-1, -1, 3, 3);
            }

            // Restore:
            popGraphicsAttributes(g2);

        }

    }
}
