/*
 * Groups several BasicLeaf values so they move and paint as one leaf. The union of the children's
 * bounds is computed lazily and cached, and translate clears the cache after moving every child.
 * init initialises the glyph children first, because their bounds and colours exist only
 * afterwards. It then builds an area-weighted average colour. paint maps every child through the
 * same scaling from the group's bounds onto the target.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class BasicLeafGroup extends BasicLeaf {

    ArrayList<BasicLeaf> leaves;
    Rectangle2D bounds;
    Color avgColor = null;

    public BasicLeafGroup(ArrayList<BasicLeaf> leaves){
        this.leaves = leaves;
    }

    /**
     * Children with null bounds are skipped; if all are null, the result stays null.
     */
    public Rectangle2D getBounds(){
        if(bounds == null){
            for(BasicLeaf leaf  : leaves){
                Rectangle2D bounds2 = leaf.getBounds();
                if(bounds2 != null){
                    if(bounds == null){
                        bounds = new Rectangle2D.Double();
                        bounds.setFrame(bounds2);
                    }else{
                        bounds.add(bounds2);
                    }
                }
            }
        }
        return bounds;
    }

    public void translate(double dx, double dy){
        for(BasicLeaf leaf : leaves){
            leaf.translate(dx, dy);
        }
        bounds = null;
    }

    void init(Graphics2D g){
        //initialize all the basic glyphs
        for(BasicLeaf leaf : leaves){
            if(leaf instanceof BasicGlyph){
                ((BasicGlyph)leaf).init(g);
            }
        }

        //compute average color
        float sum_r = 0;
        // RGB is weighted by each child's area and divided by the summed area. Alpha is divided by
        // the union area instead, so gaps lower it: two 10x10 children of alpha 1 inside a 30x10
        // union give 200/300, about 0.67.
        float sum_g = 0;
        float sum_b = 0;
        float sum_a = 0;
        float sum_s = 0;
        for(BasicLeaf leaf : leaves){
            Color col = leaf.getAverageColor();
            Rectangle2D bounds = leaf.getBounds();
            double size = bounds.getWidth()*bounds.getHeight();
            sum_r += col.getRed()/255.0f*size;
            sum_g += col.getGreen()/255.0f*size;
            sum_b += col.getBlue()/255.0f*size;
            sum_a += col.getAlpha()/255.0f*size;
            sum_s += size;
        }

        Rectangle2D bounds = getBounds();
        double size = bounds.getWidth()*bounds.getHeight();

        avgColor = new Color(sum_r/sum_s, sum_g/sum_s, sum_b/sum_s, (float)(sum_a/size));
    }

    public void paint(Graphics2D g, Rectangle2D target, double t, double scale) {

        Rectangle2D bounds = getBounds();

        double dx = target.getX()-bounds.getX();  //translation in the x axis
        double dy = target.getY()-bounds.getY();  //translation in the y axis
        double ws = target.getWidth()/bounds.getWidth();   //scale along the x axis
        double hs = target.getHeight()/bounds.getHeight(); //scale along the y axis

        for(BasicLeaf leaf : leaves){
            Rectangle2D r = leaf.getBounds();

            // Each child keeps its relative place under the group-to-target scaling. With the
            // group at x=0 and width 10, a child at x=5 and width 5 goes to x=110 and width 10 for
            // a target at x=100 and width 20.
            Rectangle2D newb = new Rectangle2D.Double(r.getX()+dx+(r.getX()-bounds.getX())*(ws-1),
                                                    r.getY()+dy+(r.getY()-bounds.getY())*(hs-1),
                                                    r.getWidth()*ws, r.getHeight()*hs);

            leaf.paint(g, newb, t, scale);
        }

    }

    public void paint(Graphics2D g, double scale){
        paint(g, getBounds(), 1, scale);
    }

    public Color getAverageColor(){
        return avgColor;
    }

}
