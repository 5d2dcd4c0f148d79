/*
 * Holds the state of one scene for an animation: a background colour or image, the scene's
 * location on the canvas, a viewport and a focus rectangle. The location is one mutable point.
 * setLocation copies coordinates into it, and setViewport overwrites it. getLocation returns that
 * same object, so callers see later moves. setBgImage can also capture a Swing component's current
 * rendering as the background.
 */
package fr.sydemex.codeglimpse.animatedtext.containers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class Root {
    /**
     * The bg color.
     */
    Color bgColor = Color.WHITE;

    /**
     * The bg image.
     */
    Image bgImage = null;

    /**
     * The location of the root, in the coordinates of the canvas.
     */
    Point2D.Double location = new Point2D.Double();

    /**
     * The viewport.
     * Setting it moves the location to the opposite of its origin.
     */
    Rectangle viewport = null;

    Rectangle focus = null;

    public Root() {
    }

    public Root(Color bgColor) {
        setBgColor(bgColor);
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(Color color) {
        bgColor = color;
    }

    public Image getBgImage() {
        return bgImage;
    }

    public void setBgImage(Image image) {
        bgImage = image;
    }

    /**
     * Paints the component into a new ARGB image of its full size, shifted by its insets, using
     * the component's own rendering hints when it has a graphics context. If painting throws, the
     * trace is printed and the previous background stays.
     */
    public void setBgImage(JComponent cs) {
        BufferedImage i = new BufferedImage(cs.getWidth(), cs.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Insets insets = cs.getInsets();
        Graphics2D g0 = (Graphics2D) i.getGraphics();
        g0.translate(-insets.left, -insets.top);
        Graphics2D g1 = (Graphics2D) cs.getGraphics();
        if (g1 != null) {
            g0.setRenderingHints(g1.getRenderingHints());
        }
        try {
            cs.paint(g0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        setBgImage(i);
    }

    public Point2D getLocation() {
        return location;
    }

    public void setLocation(Point2D l) {
        location.setLocation(l);
    }

    public Rectangle getViewport() {
        return viewport;
    }

    /**
     * The location becomes the negated viewport origin: a viewport at (30, 40) puts the root at
     * (-30, -40).
     */
    public void setViewport(Rectangle viewport) {
        this.viewport = viewport;
        location.setLocation(-viewport.x, -viewport.y);
    }

    public Rectangle getFocus() {
        return focus;
    }

    public void setFocus(Rectangle focus) {
        this.focus = focus;
    }

}
