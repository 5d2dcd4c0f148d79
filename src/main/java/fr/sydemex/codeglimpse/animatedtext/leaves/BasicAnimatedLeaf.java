/*
 * Animates between two BasicLeaf values, a glyph or a group of leaves, by drawing both into one
 * interpolated rectangle. The constructors wrap bare Glyph arguments in BasicGlyph. doInit
 * initialises each side, and it has to run before painting because BasicGlyph bounds exist only
 * after init. When one side is null, the other fades alone at its own bounds. When a group is
 * involved, a coloured flash covers the swap.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.animatedtext.AnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.Util;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class BasicAnimatedLeaf extends AnimatedLeaf {

    private BasicLeaf leaf0;
    private BasicLeaf leaf1;

    public BasicAnimatedLeaf(BasicLeaf l0, BasicLeaf l1){
        leaf0 = l0;
        leaf1 = l1;
    }

    public BasicAnimatedLeaf(BasicLeaf l0, Glyph g1){
        leaf0 = l0;
        leaf1 = new BasicGlyph(g1);
    }

    public BasicAnimatedLeaf(Glyph g0, BasicLeaf l1){
        leaf0 = new BasicGlyph(g0);
        leaf1 = l1;
    }

    public BasicAnimatedLeaf(Glyph g0, Glyph g1){
        leaf0 = new BasicGlyph(g0);
        leaf1 = new BasicGlyph(g1);
    }

    /**
     * Each side is initialised according to its concrete type; any other BasicLeaf subtype is left
     * as is.
     */
    public void doInit(Graphics2D g){
        if(leaf0 instanceof BasicGlyph){
            ((BasicGlyph)leaf0).init(g);
        }
        if(leaf0 instanceof BasicLeafGroup){
            ((BasicLeafGroup)leaf0).init(g);
        }
        if(leaf1 instanceof BasicGlyph){
            ((BasicGlyph)leaf1).init(g);
        }
        if(leaf1 instanceof BasicLeafGroup){
            ((BasicLeafGroup)leaf1).init(g);
        }
    }

    /**
     * A null side has nothing to move.
     */
    @Override
    public void translate0(double tx, double ty) {
        if(leaf0 != null){
            leaf0.translate(tx,ty);
        }
    }

    @Override
    public void translate1(double tx, double ty) {
        if(leaf1 != null){
            leaf1.translate(tx, ty);
        }
    }

    @Override
    public void paint(Graphics2D g, double t, double scale) {
        Rectangle2D root_rect = null;

        if(leaf0 != null && leaf1 != null){
            Rectangle2D r = getContentBounds(t);

            // Both sides are stretched into the same interpolated rectangle, and their weights 1-t
            // and t always sum to 1.
            leaf0.paint(g, r, 1.0-t, scale);
            leaf1.paint(g, r, t, scale);
        }else if(leaf0 != null && leaf1 == null){
            // Fading with t squared: at t=0.5 a lone start leaf is drawn at 0.75 and a lone end
            // leaf at 0.25.
            leaf0.paint(g, leaf0.getBounds(), 1.0-t*t, scale);
        }else if(leaf0 == null && leaf1 != null){
            leaf1.paint(g, leaf1.getBounds(), t*t, scale);
        }

        // The flash needs both sides, at least one group, and a root to supply the background
        // colour.
        if(leaf0 != null && leaf1 != null && (leaf0 instanceof BasicLeafGroup || leaf1 instanceof BasicLeafGroup) && root != null){
        //blink
        Color colI = Util.interpolate(leaf0.getAverageColor(), leaf1.getAverageColor(), t);
        float alpha = colI.getAlpha()/255f;
        // The blended average colour gets doubled alpha. It is then mixed over the background with
        // a weight equal to its original alpha, capped at 1.
        colI = GUIUtils.multiplyAlpha(colI,2);

        float dt;
        // dt rises linearly to 1 at t=0.5 and falls back to 0, so the flash peaks mid-transition;
        // at t=0.25, dt is 0.5.
        if(t<.5){
            dt = (float)(t*2);
        }else{
            dt = (float)(2-2*t);
        }

        Color col = GUIUtils.mix(root.getBgColor(t), colI, Math.min(1, alpha));

        g.setColor(GUIUtils.multiplyAlpha(col, dt*1.25f));
        g.fill(grow_one_pixel(getContentBounds(t)));
        }
    }

    /**
     * Grows the rectangle by one pixel in width and height so that the
     * edges of the drawn text are covered.
     * @param r the rectangle to grow
     * @return a new rectangle that is grown by one pixel
     */
    protected static Rectangle2D grow_one_pixel(Rectangle2D r){
        return new Rectangle2D.Double(r.getX(),r.getY(),r.getWidth()+1.0,r.getHeight()+1.0);
    }

    /**
     * Both sides present gives a rectangle interpolated between their bounds. With one side it is
     * that side's bounds, and with none it is null.
     */
    @Override
    public Rectangle2D getContentBounds(double t) {
        Rectangle2D bounds;
        if(leaf0 == null && leaf1 == null){
            bounds = null;
        }else if(leaf0 == null){
            bounds = leaf1.getBounds();
        }else if(leaf1 == null){
            bounds = leaf0.getBounds();
        }else{
            bounds = Util.interpolate(leaf0.getBounds(), leaf1.getBounds(), t);
        }
        return bounds;
    }

    @Override
    public boolean isStatic() {
        return leaf0 == null || leaf1 == null;
    }
}
