package fr.sydemex.codeglimpse.animatedtext.containers;

import fr.sydemex.codeglimpse.animatedtext.Util;

import java.awt.geom.Rectangle2D;

public class Paragraph {

    Rectangle2D bounds;

    private double[] linesy = Util.newarray();

    int maxline = -1;

    double defaultLineHeight;

    /**
     * Lines outside 0..maxline are extrapolated from the nearest set line by defaultLineHeight per
     * line: with line 5 at y=100, maxline 5 and height 12, line 7 gives 124. With no line set,
     * line 0 is taken at y=0.
     */
    public double getLineY(int line) {
        if (line < 0 || maxline < 0) {
            return linesy[0] + defaultLineHeight * line;
        } else if (line > maxline) {
            return linesy[maxline] + defaultLineHeight * (line - maxline);
        } else {
            return Util.arrayget(linesy, line, 0);
        }
    }

    public void setLineY(int line, double y) {
        // arrayset may return a different array, so its result replaces the field.
        linesy = Util.arrayset(linesy, line, y);
        if (line > maxline) {
            maxline = line;
        }
    }

    public void setDefaultLineHeight(double defaultLineHeight) {
        this.defaultLineHeight = defaultLineHeight;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
    }

}
