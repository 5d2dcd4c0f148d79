/*
 * Plain record of a character string, its font, its colour and its logical bounds in root
 * coordinates. getBounds is the same as getLogicalBoundsInRoot. translate moves the stored
 * rectangle in place, and it is the exact object given to the constructor, so anything else
 * holding that rectangle sees the move.
 */
package fr.sydemex.codeglimpse.animatedtext.leaves;

import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GeneralFont;
import fr.sydemex.codeglimpse.animators.InspectionObject;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public class Glyph extends InspectionObject{
    /** The character this glyph represents */
    private String character;
    /** The font of the character */
    private GeneralFont font;

    /** The color of this glyph */
    private Color color;

    /** The logical bounds of the glyph. */
    private Rectangle2D logicalBounds = null;

    public Glyph(String character, Rectangle2D logicalBounds, GeneralFont font, Color color){
        this.font = font;
        this.color = color;
        this.character = character;
        this.logicalBounds = logicalBounds;
    }

    public String getCharacter(){
        return character;
    }

    public GeneralFont getFont(){
        return font;
    }

    public Color getColor(){
        return color;
    }


    public Rectangle2D getLogicalBoundsInRoot(){
        return logicalBounds;
    }

    public Rectangle2D getBounds(){
        return getLogicalBoundsInRoot();
    }

    public String toString(){
        return character;
    }

    @Override
    public void translate(double tx, double ty) {
        logicalBounds.setRect(logicalBounds.getX()+tx, logicalBounds.getY()+ty, logicalBounds.getWidth(), logicalBounds.getHeight());
    }

}
