package fr.sydemex.codeglimpse.animatedtext.containers;

import fr.sydemex.codeglimpse.animatedtext.AnimatedContainer;
import fr.sydemex.codeglimpse.animatedtext.AnimatedNode;
import fr.sydemex.codeglimpse.animatedtext.Util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A sequence that shows a wrap-around line which would otherwise go offscreen
 * on the edges of the viewport.
 */
public class AnimatedParagraph extends AnimatedContainer {
    /**
     * A wrapped candidate counts as closer when its distance times this factor beats the direct
     * distance. At 0.5 a wrap wins when it is less than twice as far.
     */
    final static double MAX_WRAP_PENALTY = 0.5;
    final static double MIN_WRAP_PENALTY = 0.01;
    private Paragraph paragraph0;
    private Paragraph paragraph1;

    public Paragraph paragraph0() {
        return paragraph0;
    }

    public Paragraph paragraph1() {
        return paragraph1;
    }

    public void setParagraph0(Paragraph paragraph0) {
        this.paragraph0 = paragraph0;
    }

    public void setParagraph1(Paragraph paragraph1) {
        this.paragraph1 = paragraph1;
    }

    @Override
    public Point2D getOrigin(double t) {
        return new Point2D.Double(
                Util.interpolate(paragraph0().bounds.getX(), paragraph1().bounds.getX(), t),
                Util.interpolate(paragraph0().bounds.getY(), paragraph1().bounds.getY(), t)
        );
    }

    public Rectangle2D getBounds(double t) {
        return Util.interpolate(paragraph0().bounds, paragraph1().bounds, t);
    }

    @Override
    public void translate0(double dx, double dy) {
        Rectangle2D b = paragraph0().bounds;
        paragraph0().bounds.setRect(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight());
    }

    @Override
    public void translate1(double dx, double dy) {
        Rectangle2D b = paragraph1().bounds;
        paragraph1().bounds.setRect(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight());
    }

    protected double getLineY(int line, double t) {
        return Util.interpolate(paragraph0().getLineY(line), paragraph1().getLineY(line), t);
    }

    /** Wraps a point that lies outside the paragraph width back inside it. */
    protected void normalizeModulo(Point2D p, int line, double t) {
        Rectangle2D b = getBounds(t);
        // Only one wrap is applied, so a point more than a width outside stays outside. Points in
        // [0, width] are returned unchanged, and paint relies on that for its exact equality
        // tests.
        if (p.getX() < 0) {
            rightModulo(p, line, t);
        } else if (p.getX() > b.getWidth()) {
            leftModulo(p, line, t);
        }
    }

    protected void leftModulo(Point2D p, int line, double t) {
        Rectangle2D b = getBounds(t);
        // The line is going to wrap to the left.
        // We check if we're already been wrapped around.
        if (p.getX() > b.getWidth()) {
            line -= 1;
        }
        p.setLocation(
                p.getX() - b.getWidth(), // Shift to the left
                p.getY() + (getLineY(line + 1, t) - getLineY(line, t)) // Move to next line
        );
    }


    protected void rightModulo(Point2D p, int line, double t) {
        Rectangle2D b = getBounds(t);
        // The line is going to wrap to the right.
        // We check if we've already been wrapped
        if (p.getX() < 0) {
            line += 1;
        }
        p.setLocation(
                p.getX() + b.getWidth(), // Shift to the right
                p.getY() - (getLineY(line, t) - getLineY(line - 1, t)) // Move to previous line
        );
    }

    boolean lastWrapped = false;

    protected Point2D getClosestModulo(Point2D original, int line, double t, Point2D target) {
        double o2t = original.distance(target);
        // The lower factor after a wrap makes the next call keep wrapping. For example, direct 100
        // against wrapped 150 gives 100 vs 75 at 0.5 and 100 vs 1.5 at 0.01. The flag is state
        // kept across calls and is reset in doInit.
        double penalty = lastWrapped ? MIN_WRAP_PENALTY : MAX_WRAP_PENALTY;
        Point2D.Double m1 = new Point2D.Double(original.getX(), original.getY());
        leftModulo(m1, line, t);
        double m1Distance = penalty * m1.distance(target);
        Point2D.Double m2 = new Point2D.Double(original.getX(), original.getY());
        rightModulo(m2, line, t);
        double m2Distance = penalty * m2.distance(target);
        // Ties go to the unwrapped point, then to the left wrap.
        if (o2t <= m1Distance && o2t <= m2Distance) {
            lastWrapped = false;
            return new Point2D.Double(original.getX(), original.getY());
        } else if (m1Distance <= m2Distance) {
            lastWrapped = true;
            return m1;
        } else {
            lastWrapped = true;
            return m2;
        }
    }

    /** Maps a point given at time t onto the paragraph as it is at time t0. */
    protected Point2D getStillPointAt(Point2D p, int line, double t, double t0) {
        Rectangle2D b0 = getBounds(t0);
        Rectangle2D bt = getBounds(t);
        double h0 = getLineY(line, t0);
        double ht = getLineY(line, t);
        // x scales with the paragraph width. For example, 50 in a width of 200 at t becomes 100 in
        // a width of 400 at t0. y moves by the change of the line's baseline.
        double newx = p.getX() / bt.getWidth() * b0.getWidth();
        double newy = p.getY() + (h0 - ht);
        return new Point2D.Double(newx, newy);
    }

    @Override
    protected void doInit(Graphics2D g) {
        super.doInit(g);
        lastWrapped = false;
        for (AnimatedNode child : children) {
            child.initIfNeeded(g);
            // Make child coordinates relative to the paragraph.
            child.translate0(-paragraph0().bounds.getX(), -paragraph0().bounds.getY());
            child.translate1(-paragraph1().bounds.getX(), -paragraph1().bounds.getY());
            // Children with no line, or with wrapping turned off, keep their plain relative
            // position.
            if (child.line0 == -1 || !root.wrapParagraphs) {
                continue;
            }

            // We want to know how a child line has been wrapped or not.

            double t0 = 0;

            Point2D p0src = getChildContentCenter(child, 0, false);
            // Only the line's y is kept, so the comparison depends on the x position and the line
            // alone.
            p0src.setLocation(p0src.getX(), getLineY(child.line0, 0));
            Point2D p0paramp0 = getStillPointAt(p0src, child.line0, 0, t0);

            Point2D p1src = getChildContentCenter(child, 1, false);
            p1src.setLocation(p1src.getX(), getLineY(child.line1, 1));
            Point2D p1paramp0 = getStillPointAt(p1src, child.line1, 1, t0);

            // In the reference "still" world.
            Point2D pstart = getClosestModulo(p0paramp0, child.line0, t0, p1paramp0);
            Point2D offset = new Point2D.Double(0, 0);
            if (pstart.getX() < p0paramp0.getX() && child.line1 > child.line0) {
                // moved right, and not wrapped -> wrap
                leftModulo(offset, child.line0, t0);
            } else if (pstart.getX() > p0paramp0.getX() && child.line1 < child.line0) {
                // moved left, and not wrapped -> wrap
                rightModulo(offset, child.line0, t0);
            }
            child.translate0(offset.getX(), offset.getY());
        }
    }


    @Override
    public Rectangle2D getContentBounds(double t) {
        return getBounds(t);
    }

    /**
     * Paints the children wrapped modulo the paragraph width.
     */
    @Override
    public void paint(Graphics2D g, double t, double quality) {
        // A child may cross the left or right edge of the paragraph,
        // so both its start and end points are wrapped back inside.

        Rectangle2D b = getBounds(t);
        AffineTransform at = g.getTransform();
        g.translate(b.getX(), b.getY());
        Shape clip = g.getClip();
        // The clip keeps x inside the paragraph width, so each wrapped copy is cut at the edges.
        // It reaches 20 above and below the box so content spilling vertically past the lines
        // still shows.
        g.clip(new Rectangle2D.Double(
                0,
                -20,
                b.getWidth(),
                b.getHeight() + 40
        ));

        AffineTransform baseTransform = g.getTransform();
        for (int i = 0; i < children.size(); i++) {
            AnimatedNode child = children.get(i);
            if (root.wrapParagraphs) {
                Rectangle2D chbt = child.getContentBounds(t);

                Point2D moveToP = new Point2D.Double(chbt.getX(), chbt.getY());
                normalizeModulo(moveToP, child.line0, t);
                Point2D extraToP = new Point2D.Double(chbt.getX() + chbt.getWidth(), chbt.getY());
                normalizeModulo(extraToP, child.line0, t);

                // Two things might happen:
                // 1. The line is wrapping left or right, hence wrap if needed in both.
                // 2. The line is aligned, hence put it.
                if (moveToP.getX() == chbt.getX() && extraToP.getX() == chbt.getX() + chbt.getWidth()) {
                    // 2
                    child.paint(g, t, quality);
                } else if (moveToP.getX() != chbt.getX() && extraToP.getX() != chbt.getX() + chbt.getWidth()) {
                    // None is in its place: one line, multiple wraps.
                    g.translate(moveToP.getX() - chbt.getX(), moveToP.getY() - chbt.getY());
                    child.paint(g, t, quality);
                    g.setTransform(baseTransform);
                } else {
                    // One is in its place but not the other one. We draw twice.
                    child.paint(g, t, quality);
                    if (moveToP.getX() != chbt.getX()) {
                        g.translate(moveToP.getX() - chbt.getX(), moveToP.getY() - chbt.getY());
                    } else {
                        g.translate(extraToP.getX() - chbt.getX() - chbt.getWidth(), extraToP.getY() - chbt.getY());
                    }
                    child.paint(g, t, quality);
                    g.setTransform(baseTransform);
                }
            } else {
                child.paint(g, t, quality);
            }
        }
        // The debug boxes below are drawn unclipped but still in paragraph-local coordinates.
        g.setClip(clip);

        // Paint surrounding box as needed
        if (root.debugParagraphs) {
            b = getBounds(t);
            g.setColor(new Color(0, 0.5f, 0, 0.1f));
            g.fillRect(0, 0, (int) b.getWidth(), (int) b.getHeight());
            g.setColor(new Color(0, 0.5f, 0, 0.5f));
            g.setStroke(new BasicStroke(2));
            g.drawRect(0, 0, (int) b.getWidth(), (int) b.getHeight());
        }

        if (root.debugContentBounds) {
            Color subColor = new Color(0, 0, 1, 0.5f);
            for (AnimatedNode child : children()) {
                g.setColor(subColor);
                g.draw(getChildContentBounds(child, t, false));
            }
        }

        g.setTransform(at);

    }

    @Override
    public String toString() {
        String result = "";
        for (AnimatedNode child : children) {
            result += child.toString();
        }
        result += "    ------   ";
        return result;
    }
}
