/*
 * Wraps one Glyph as a BasicLeaf that can be stretched into any target rectangle. init turns the
 * glyph's logical bounds into a leaning visual rectangle plus its axis-aligned box. It also
 * derives an average colour from the glyph's darkness. translate keeps both rectangles in step,
 * and paint rescales the leaning rectangle to the target.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GlyphManager;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.LeaningRectangle;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class BasicGlyph extends BasicLeaf {

    Glyph glyph;
    LeaningRectangle leaningBounds = null;
    Rectangle2D bounds = null;
    boolean initialized = false;

    Color avgColor;

    public BasicGlyph(Glyph glyph){
        this.glyph = glyph;
    }

    void init(Graphics2D g){
        if(initialized){
            return;
        }

        // The glyph must have logical bounds here, since both leaningBounds and bounds are built
        // from them.
        leaningBounds = GlyphManager.getVisualBoundsFromLogicalBounds(g, glyph.getCharacter(), glyph.getFont(), glyph.getLogicalBoundsInRoot());
        bounds = leaningBounds.getBounds2D();
        float darkness = (float)GlyphManager.getDarkness(g, glyph.getCharacter(), glyph.getFont());
        // Near-blank glyphs such as spaces get a darkness of 0.3, so the average colour used for
        // blinking is not fully transparent.
        if(darkness < 0.01f){
            darkness = 0.3f;
        }
        avgColor = GUIUtils.multiplyAlpha(glyph.getColor(), darkness);
    }

    public Rectangle2D getBounds(){
        return bounds;
    }

    public void translate(double dx, double dy){
        leaningBounds.translate(dx, dy);
        bounds.setRect(bounds.getX()+dx, bounds.getY()+dy, bounds.getWidth(), bounds.getHeight());
    }

    public void paint(Graphics2D g, Rectangle2D target, double t, double scale) {
        // The lean is scaled by the width ratio: a target twice as wide as the glyph doubles the
        // lean, keeping the slant proportional.
        double scale_ratio = target.getWidth()/bounds.getWidth();
        LeaningRectangle bounds2 = new LeaningRectangle(target, (leaningBounds.leaning)*scale_ratio);

        GlyphManager.paint(g, glyph.getCharacter(), glyph.getFont(), bounds2, GUIUtils.multiplyAlpha(glyph.getColor(), (float)t),
                        scale, t);
    }

    public Color getAverageColor(){
        return avgColor;
    }
}
