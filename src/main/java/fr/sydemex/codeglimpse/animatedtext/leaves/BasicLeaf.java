package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.animators.InspectionObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A drawable piece of text whose bounds can be moved. It can be painted stretched into any target
 * rectangle, with t as the opacity.
 */
public abstract class BasicLeaf extends InspectionObject{

    public abstract Rectangle2D getBounds();
    public abstract void translate(double dx, double dy);

    public abstract void paint(Graphics2D g, Rectangle2D target, double t, double scale);
    /**
     * Paints in place at full opacity.
     */
    public void paint(Graphics2D g, double scale){
        paint(g, getBounds(), 1, scale);
    }

    /**
     * May be useful to determine a blink color when transitionning from an
     * element to another.
     * @return the average color of this element (used for blinking effects).
     */
    public abstract Color getAverageColor();
}
