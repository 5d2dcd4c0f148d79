/*
 * Morphs one glyph into another over a time t from 0 to 1, or fades a lone glyph in or out. Each
 * glyph has a leaning visual rectangle at both ends. The name suffix is glyph index then time, so
 * visualBounds0_t1 is where glyph0 would sit at t=1. doInit fills these from the glyphs' logical
 * bounds and must run before paint or getContentBounds. translate0 and translate1 move the t=0 and
 * t=1 rectangles separately. At paint time the rectangles are interpolated and opacities come from
 * the size ratio of the two glyphs.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.animatedtext.AnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.Util;
import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedRoot;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GlyphManager;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.LeaningRectangle;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class AnimatedGlyph extends AnimatedLeaf {

    private Glyph glyph0;

    private Glyph glyph1;

    LeaningRectangle visualBounds0_t0;

    LeaningRectangle visualBounds0_t1;

    LeaningRectangle visualBounds1_t0;

    LeaningRectangle visualBounds1_t1;

    double glyphSizeRatio;

    public AnimatedGlyph() {

    }

    /**
     * Alignment info for the character pair is registered only when both glyphs exist.
     */
    public AnimatedGlyph(Glyph glyph0, Glyph glyph1) {
        this.glyph0 = glyph0;
        this.glyph1 = glyph1;
        if(glyph0!=null && glyph1!=null){
	        GlyphManager.addAlignmentInfo(glyph0.getCharacter(), glyph0
	                .getFont(), glyph1.getCharacter(), glyph1.getFont());
        }
    }

    public Glyph getGlyph0() {
        return glyph0;
    }

    public Glyph getGlyph1() {
        return glyph1;
    }

    public void setGlyph0(Glyph glyph0) {
        this.glyph0 = glyph0;
        needsInit();
    }

    public void setGlyph1(Glyph glyph1) {
        this.glyph1 = glyph1;
        needsInit();
    }
    
    /**
     * A glyph with no logical bounds or an empty visual rectangle is dropped here, so the same
     * character pair may end up treated as a lone fade.
     */
    public void doInit(Graphics2D g) {
        visualBounds0_t0 = getVisualBoundsInRoot(g, glyph0);
        visualBounds1_t1 = getVisualBoundsInRoot(g, glyph1);
        
        if(visualBounds0_t0 == null || visualBounds0_t0.isEmpty()){
            glyph0 = null;
        }
        
        if(visualBounds1_t1 == null || visualBounds1_t1.isEmpty()){
            glyph1 = null;
        }
        
        if(glyph0 == null && glyph1 == null){
            return;
        }
        
        // A lone glyph keeps its own bounds at both times, in two copies so that translate0 and
        // translate1 each move one end. The ratio 8, or 1/8, makes it vanish early or appear
        // late: with 1/8, opacity0 at t=0.1 is sqrt(0.9 - 0.1*8) ≈ 0.32.
        if (glyph1 == null) {
            visualBounds0_t1 = new LeaningRectangle(visualBounds0_t0);
            visualBounds1_t0 = null;
            glyphSizeRatio = 8;
        } else if (glyph0 == null) {
            visualBounds1_t0 = new LeaningRectangle(visualBounds1_t1);
            visualBounds0_t1 = null;
            glyphSizeRatio = 0.125;
        } else {
            // Each glyph's rectangle at the other end is aligned to the other glyph's own
            // rectangle, so both glyphs travel together between the two positions.
            visualBounds0_t1 = GlyphManager.getAlignedVisualBounds(g, glyph0
                    .getCharacter(), glyph0.getFont(), glyph1.getCharacter(),
                    glyph1.getFont(), visualBounds1_t1);
            visualBounds1_t0 = GlyphManager.getAlignedVisualBounds(g, glyph1
                    .getCharacter(), glyph1.getFont(), glyph0.getCharacter(),
                    glyph0.getFont(), visualBounds0_t0);
            // Ratio of end height to start height: a glyph 10 high turning into one 20 high gives
            // 2.
            glyphSizeRatio = visualBounds1_t1.height / visualBounds0_t0.height;
        }
    }

    /**
     * Only rectangles that exist after doInit are moved; a lone glyph's missing counterpart stays
     * null.
     */
    @Override
    public void translate0(double tx, double ty) {
        if (visualBounds0_t0 != null) {
            visualBounds0_t0.translate(tx, ty);
        }
        if (visualBounds1_t0 != null) {
            visualBounds1_t0.translate(tx, ty);
        }
    }

    @Override
    public void translate1(double tx, double ty) {
        if (visualBounds0_t1 != null) {
            visualBounds0_t1.translate(tx, ty);
        }
        if (visualBounds1_t1 != null) {
            visualBounds1_t1.translate(tx, ty);
        }
    }
    
    /**
     * Returns null when the glyph is null or has no logical bounds in the root.
     */
    private LeaningRectangle getVisualBoundsInRoot(Graphics2D g, Glyph glyph) {
        if (glyph == null)
            return null;
        Rectangle2D logicalbounds = glyph.getLogicalBoundsInRoot();
        if (logicalbounds != null) {
            return GlyphManager.getVisualBoundsFromLogicalBounds(g, glyph
                    .getCharacter(), glyph.getFont(), logicalbounds);
        } else {
            return null;
        }
    }

    /**
     * A lone glyph is painted with alpha 1 in the last argument, so only the opacity in its colour
     * fades it. A pair passes each glyph's opacity there as well.
     */
    public void paint(Graphics2D g, double t, double scale0) {
        if (glyph0 == null && glyph1 == null)
            return;

        LeaningRectangle visualBounds0 = Util.interpolate(visualBounds0_t0,
                visualBounds0_t1, t);
        LeaningRectangle visualBounds1 = Util.interpolate(visualBounds1_t0,
                visualBounds1_t1, t);

        if (glyph1 == null) {
            freezeBounds(getRoot(), visualBounds0, 0, t);
        } else if (glyph0 == null) {
            freezeBounds(getRoot(), visualBounds1, 1, t);
        }

        float opacity0;
        float opacity1;
        // Glyph0 fades with 1-t and the inverse ratio, and glyph1 appears with t and the ratio.
        // With ratio 2 at t=0.5, glyph1 is fully opaque and glyph0 already invisible.
        opacity0 = getGlyphOpacity(1 - t, 1 / glyphSizeRatio);
        opacity1 = getGlyphOpacity(t, glyphSizeRatio);

        Color color = null;
        if (glyph0 != null && glyph1 != null) {
            // The shared colour moves from glyph0's colour to glyph1's as t grows.
            color = GUIUtils.mix(glyph0.getColor(), glyph1.getColor(), (float) t);
        } else if (glyph0 != null) {
            color = glyph0.getColor();
        } else if (glyph1 != null) {
            color = glyph1.getColor();
        }

        if (glyph0 != null) {
            Color color0 = GlyphManager.VISUAL_DEBUG ? Color.BLUE : GUIUtils.multiplyAlpha(
                    color, opacity0);
            GlyphManager.paint(g, glyph0.getCharacter(), glyph0.getFont(),
                    visualBounds0, color0, scale0, glyph1 == null ? 1
                            : opacity0);
        }
        if (glyph1 != null) {
            Color color1 = 
                GlyphManager.VISUAL_DEBUG ? new Color(1f, 0, 0, 0.7f): GUIUtils.multiplyAlpha(
                            color, opacity1);
            GlyphManager.paint(g, glyph1.getCharacter(), glyph1.getFont(),
                    visualBounds1, color1, scale0, glyph0 == null ? 1
                            : opacity1);
        }
    }

    /**
     * A pair yields the union of both interpolated boxes. A lone glyph yields its own box, after
     * the same freezing against root motion as in paint.
     */
    @Override
    public Rectangle2D getContentBounds(double t) {
        if (glyph0 == null && glyph1 == null)
            return null;

        LeaningRectangle bounds0 = Util.interpolate(visualBounds0_t0,
                visualBounds0_t1, t);

        LeaningRectangle bounds1 = Util.interpolate(visualBounds1_t0,
                visualBounds1_t1, t);

        if (glyph1 == null) {
            freezeBounds(getRoot(), bounds0, 0, t);
            return bounds0.getBounds2D();
        } else if (glyph0 == null) {
            freezeBounds(getRoot(), bounds1, 1, t);
            return bounds1.getBounds2D();
        }
        if (bounds0 == null || bounds1 == null) {
            return null;
        }
        return bounds0.getBounds2D().createUnion(bounds1.getBounds2D());
    }

    /**
     * A ratio above 1 speeds the fade: t=0.3 with ratio 2 gives 0.6. A ratio below 1 delays it:
     * t=0.5 with ratio 0.5 gives 0.5-0.5/0.5, capped to 0. The square root then lifts mid values,
     * so with ratio 1, t=0.25 gives 0.5.
     */
    private static float getGlyphOpacity(double t, double sizeRatio) {
        double opacity = t;
        if (sizeRatio > 1) {
            opacity = Util.cap(opacity * sizeRatio, 0, 1);
        } else if (sizeRatio < 1) {
            opacity = Util.cap(opacity - (1 - opacity) / sizeRatio, 0, 1);
        }
        opacity = Math.pow(opacity, 0.5);
        return (float) opacity;
    }

    /**
     * Shifts bounds by the difference between the root position interpolated at a and at b. This
     * keeps a lone glyph pinned to where the root was at its own end of the animation rather than
     * drifting with the root. It does nothing when there is no root.
     */
    private static void freezeBounds(AnimatedRoot root, LeaningRectangle bounds,
            double a, double b) {
    	if(root == null){
    		return;
    	}
        double a_x = root.getRoot0().getLocation().getX();
        double a_y = root.getRoot0().getLocation().getY();
        double b_x = root.getRoot1().getLocation().getX();
        double b_y = root.getRoot1().getLocation().getY();
        bounds.translate(Util.interpolate(a_x, b_x, a)
                - Util.interpolate(a_x, b_x, b), Util.interpolate(a_y, b_y, a)
                - Util.interpolate(a_y, b_y, b));
    }

    /**
     * True when either side was absent or dropped during doInit.
     */
    @Override
    public boolean isStatic() {
        return glyph0 == null || glyph1 == null;
    }

    @Override
    public String toString() {
        if (glyph0 != null) {
            return glyph0.getCharacter();
        } else {
            return "";
        }
    }
}
