/*
 * Stores the text lines extracted from a PDF, each with its characters and bounds, both in the
 * order they were added and grouped by page. Callers query text under an area or the line under a
 * point, shift or grow all line bounds, and build a plain-text view per page or for the whole
 * document. Lines whose text is IMG_TAG become '#' in plain text, and their offsets are recorded
 * while that text is built, so getSpecialText can map an offset back to the tag. addLine clears
 * the per-page text and offset tables, so they must be rebuilt after new lines are added.
 */
package fr.sydemex.codeglimpse.util.pdf;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.TextPosition;

public class PDFTextLines {
    /**
     * Text of a line that stands for an image rather than for text.
     */
    public static final String IMG_TAG = "[#IMG#]";

    /**
     * Every line in the order added; a line's index is its position in this list.
     */
    private ArrayList<TextLine> textlines = new ArrayList<TextLine>();
    /**
     * The same line objects grouped by page number, in the order added within each page.
     */
    private Hashtable<Integer, ArrayList<TextLine>> textlinesByPage = new Hashtable<Integer, ArrayList<TextLine>>();
    /**
     * Looked up first by getPlainText(page) and cleared by addLine.
     */
    private Hashtable<Integer, String> plainTextByPage = new Hashtable<Integer, String>();
    /**
     * Per page, maps offsets in that page's plain text where a '#' stands to the tag it replaces.
     * It is filled only as getPlainText(page) runs, so it is empty for a page until that call has
     * run since the last addLine.
     */
    private Hashtable<Integer, Hashtable<Integer,String>> specialIndexes = new Hashtable<Integer, Hashtable<Integer,String>>();

    /**
     * Represents a sequence of lines belonging to a page and as such being one unit area. It can be a full line,a
     * paragraph, an image, a caption, a cell in a table, etc
     */
    public static class TextLine {
        private String text;
        private PDFont font;
        private int page;
        private Rectangle2D bounds;
        private PDFTextLines.TextCharacter[] characters;
        /**
         * Assigned by addLine.
         */
        int index;

        TextLine(String text, PDFont font, int page, Rectangle2D bounds, PDFTextLines.TextCharacter[] characters) {
            this.text = text;
            this.font = font;
            this.page = page;
            this.bounds = bounds;
            this.characters = characters;
        }

        public boolean isSpecialObject() {
            return this.text.equals(IMG_TAG);
        }


        /**
         * Collects characters whose bounds intersect area and are no wider than it. Non-matching
         * characters after the first match are held as pending and kept only if another match
         * follows, so gaps inside a selection are filled, while leading and trailing non-matching
         * text is dropped. For characters a b c d where only b and d match: a is skipped, c is
         * held, and d flushes it, giving "bcd" with characters b, c, d. The output lists are
         * cleared first.
         */
        public String getTextInArea(Rectangle2D area, Rectangle2D bounds,
                Vector<PDFTextLines.TextCharacter> characters) {
            String rText = "";
            String pText = "";
            Vector<PDFTextLines.TextCharacter> rCharacters = new Vector<PDFTextLines.TextCharacter>();
            Vector<PDFTextLines.TextCharacter> pCharacters = new Vector<PDFTextLines.TextCharacter>();

            Rectangle2D rBounds;

            rBounds = null;
            if ((area == null) || (bounds == null) || (characters == null)) {
                return rText;
            }

            characters.clear();
            // A line without character data has nothing to match.
            if (this.characters == null) {
                return rText;
            }

            for (PDFTextLines.TextCharacter c : this.characters) {

                if ((c.getBounds() != null) && c.getBounds().intersects(area)
                        && (c.getBounds().getWidth() <= area.getWidth())) {
                    // Before this match is added, the held gap text and characters are moved into
                    // the result.
                    if (!pText.equals("")) {
                        rText += pText;
                        pText = "";
                        rCharacters.addAll(pCharacters);
                        pCharacters.clear();
                    }

                    rCharacters.add(c);
                    if (c.getCharacter() == null) {
                        // A matched character with no text becomes a held space, so it shows up
                        // only if a later match flushes it.
                        pText += " ";
                    }
                    else {
                        rText += c.getCharacter();
                    }

                    // Only matched characters enter the union, so gap characters are returned in
                    // the list but may lie outside the reported bounds.
                    if (rBounds == null) {
                        // A copy, so the union grows without touching the character's own bounds.
                        rBounds = (Rectangle2D) c.getBounds().clone();
                    }
                    else {
                        if (c.getBounds() != null) {
                            rBounds.add(c.getBounds());
                        }
                    }
                }
                else {
                    // Nothing is held until some text has matched, which is what drops the leading
                    // non-matching characters.
                    if (!rText.equals("")) {
                        pCharacters.add(c);
                        if (c.getCharacter() == null) {
                            pText += " ";
                        }
                        else {
                            pText += c.getCharacter();
                        }
                    }
                }
            }

            // The caller's bounds are left unchanged when nothing matched.
            if (rBounds != null) {
                bounds.setFrame(rBounds);
            }

            if (!rCharacters.isEmpty()) {
                characters.addAll(rCharacters);
            }

            return rText;
        }

        /**
         * Expands the rectangle by dim on every side, so width and height grow by 2*dim; for
         * example, (10,10,100,20) with dim 2 becomes (8,8,104,24). A negative dim shrinks it. The
         * rectangle is changed in place, so the object returned by getBounds changes too.
         */
        public void growBounds(float dim) {
            if ((this.bounds == null))
                return;
            this.bounds.setRect(this.bounds.getX() - dim, this.bounds.getY() - dim, this.bounds.getWidth() + dim * 2,
                    this.bounds.getHeight() + dim * 2);
        }

        public void translateBounds(float dx, float dy) {
            if ((this.bounds == null))
                return;
            this.bounds.setRect(this.bounds.getX() + dx, this.bounds.getY() + dy, this.bounds.getWidth(), this.bounds
                    .getHeight());
        }

        public String getText() {
            return text;
        }

        public Rectangle2D getBounds() {
            return bounds;
        }

        public PDFont getFont() {
            return font;
        }

        public int getPage() {
            return page;
        }

        public int getIndex() {
            return index;
        }

        public PDFTextLines.TextCharacter[] getCharacters() {
            return characters;
        }

        @Override
        public String toString() {
            String rStr = "";
            for (PDFTextLines.TextCharacter c : characters) {
                rStr += c.toString() + "\n";
            }
            return rStr;
        }

    }

    /**
     * Represents a character in the text.
     */
    public static class TextCharacter {
        private int page;
        private Rectangle2D.Float bounds;
        private TextPositionFormat textPosition;
        private float fontSize;
        private float fontSizeInPt;

        public TextCharacter(int page, Rectangle2D.Float bounds, TextPositionFormat textPosition, float fontSize, float fontSizeInPt) {
            this.page = page;
            this.bounds = bounds;
            this.textPosition = textPosition;
            this.fontSize = fontSize;
            this.fontSizeInPt = fontSizeInPt;
        }

        /**
         * Taken from the PDFBox text position, not from the stored original characters; it can be
         * null, and the callers here check for that.
         */
        public String getCharacter() {
            return textPosition.getTextPosition().getCharacter();
        }
        
        /**
         * The string given at construction; plain text is built from this one, not from
         * getCharacter.
         */
        public String getOrigCharacter() {
            return textPosition.getOrigChars();
        }
        
        public Rectangle2D getBounds() {
            return bounds;
        }

        public PDFont getFont() {
            return textPosition.getTextPosition().getFont();
        }

        public float getFontSize() {
            return fontSize;
        }

        public float getFontSizeInPt() {
            return fontSizeInPt;
        }

        public int getPage() {
            return page;
        }

        public TextPosition getTextPosition() {
            return textPosition.getTextPosition();
        }

        public TextPositionFormat getCTextPosition() {
            return textPosition;
        }

        public void growBounds(float dim) {
        }

        public void translateBounds(float dx, float dy) {
        }


        @Override
        public String toString() {
            String s = "";
            s += "[";
            s += "Page:" + this.page + ";";
            s += "Text:" + getCharacter() + ";";
            if (this.getFont() != null)
                s += "Font:" + this.getFont().getBaseFont() + ";";
            s += "FontSize:" + this.fontSize + ";";
            s += "]";
            return s;
        }
    }

    public static class TextPositionFormat {
        private TextPosition textPosition;


        private String origChars;
        private int renderingMode;
        private Color strokingColor = Color.BLACK;
        private Color nonStrokingColor = Color.BLACK;

        /**
         * <p>Render mode<br/>
         * 0 : fill text<br/>
         * 1 : stroke text<br/>
         * 2 : fill, then stroke text<br/>
         * 3 : invisible<br/>
         * 4 : fill text and add to path for clipping<br/>
         * 5 : stroke text and add to path for clipping<br/>
         * 6 : fill, then stroke text and add to path for clipping<br/>
         * 7 : add text to path for clipping
         * </p>
         * Only the text position and the original characters are kept.
         */
        public TextPositionFormat(TextPosition textPosition, String origChars, int renderingMode, Color strokingColor, Color nonStrokingColor) {
            // renderingMode therefore keeps 0 and both colours keep black, whatever values are
            // passed in.
            this.textPosition = textPosition;

            this.origChars = origChars;
        }



        public TextPosition getTextPosition() {
            return textPosition;
        }

        public void setOrigChars(String origChars) {
            this.origChars = origChars;
        }

        public String getOrigChars() {
            return origChars;
        }

        public int getRenderingMode() {
            return renderingMode;
        }

        public Color getStrokingColor() {
            return strokingColor;
        }

        public Color getNonStrokingColor() {
            return nonStrokingColor;
        }
    }

    /**
     * The only way lines enter the store. The line is added both to the flat list and to its
     * page's list, and the text and offset tables are cleared because a new line changes that
     * page's plain text and offsets.
     */
    void addLine(TextLine text) {
        textlines.add(text);
        ArrayList<TextLine> pageList = textlinesByPage.get(text.getPage());
        if (pageList == null) {
            pageList = new ArrayList<TextLine>();
            textlinesByPage.put(text.getPage(), pageList);

        }
        pageList.add(text);

        // Set after the add, so size minus one is this line's position in textlines.
        text.index = textlines.size() - 1;
        plainTextByPage.clear();
        specialIndexes.clear();
    }

    /**
     * Returns the live list, so changes the caller makes to it alter the store.
     */
    public ArrayList<TextLine> getLines() {
        return textlines;
    }

    /**
     * A page without text, such as a blank one, has no lines.
     */
    public ArrayList<TextLine> getLinesForPage(int page) {
        ArrayList<TextLine> pageList = textlinesByPage.get(page);
        // The empty list is new and not stored, so adding to it registers nothing.
        return (pageList != null) ? pageList : new ArrayList<TextLine>();
    }


    public int getLineCount() {
        return textlines.size();
    }

    public TextLine getLine(int index) {
        return textlines.get(index);
    }

    /**
     * Scans only lines on the page whose bounds intersect area, in the order added, and joins
     * their matched text with no separator between lines. The union of the per-line bounds is
     * written into bounds, which is left unchanged when nothing matched, and characters is cleared
     * and then filled.
     */
    public String getTextInArea(int page, Rectangle2D area, Rectangle2D bounds,
            Vector<PDFTextLines.TextCharacter> characters) {
        String rText = "";
        Rectangle2D rBounds;
        Rectangle2D tRect;
        Vector<PDFTextLines.TextCharacter> tChars;
        rBounds = null;

        if ((area == null) || (bounds == null) || (characters == null)) {
            return rText;
        }

        characters.clear();
        for (TextLine tl : textlines) {
            if (tl.getPage() == page) {
                if (tl.getBounds().intersects(area)) {
                    tRect = new Rectangle2D.Double();
                    tChars = new Vector<PDFTextLines.TextCharacter>();
                    rText += tl.getTextInArea(area, tRect, tChars);
                    // tRect stays at the origin when none of the line's characters matched.
                    if (tChars.isEmpty()) {
                        continue;
                    }
                    // rBounds starts as the first line's tRect and then grows; a new tRect is made
                    // for each line, so no stored bounds are changed.
                    if (rBounds == null) {
                        rBounds = tRect;
                    }
                    else {
                        rBounds.add(tRect);
                    }

                    if (!tChars.isEmpty()) {
                        characters.addAll(tChars);
                    }
                }

            }

        }

        if (rBounds != null) {
            bounds.setFrame(rBounds);
        }

        return rText;
    }

    /**
     * Returns the earliest-added line on that page whose bounds contain the point, so where lines
     * overlap the first one added wins; null if none does.
     */
    public TextLine getLine(int page, Point2D point) {
        for (TextLine tl : textlines) {
            if (tl.page != page)
                continue;
            if (tl.bounds.contains(point))
                return tl;
        }
        return null;
    }

    /**
     * Only line bounds change; character bounds keep their old coordinates, so area queries match
     * lines by the new bounds but characters by the old ones.
     */
    public void growAllBounds(float dim) {
        for (TextLine line : textlines)
            line.growBounds(dim);
    }

    public void translateAllBounds(float dx, float dy) {
        for (TextLine line : textlines)
            line.translateBounds(dx, dy);
    }

    public void display() {
        for (TextLine line : textlines) {
            Rectangle2D d = line.bounds;
            System.out.println(line.getText() + " bounds: " + d.toString());
        }
    }
   

    /**
     * Joins pages 1 to N, where N is the number of pages that have lines, with one newline between
     * them. A page numbered above N is left out: lines only on pages 2 and 3 give pages 1 and 2,
     * with page 1 empty.
     */
    public String getPlainText() {
        String rPlainText = "";
        for(int i=1;i<=textlinesByPage.size();i++)
            rPlainText += getPlainText(i) +"\n";
        if (rPlainText.isEmpty())
            return rPlainText;
        return rPlainText.substring(0, rPlainText.length() -1);
    }

    /**
     * Builds one page's text line by line: an image line gives '#' and records its offset, a line
     * without characters gives its text, and otherwise each character gives its original
     * characters, or a space when it has no text. For lines "Ab", image, "c", the text is
     * "Ab\n#\nc", and offset 3 maps to IMG_TAG.
     */
    public String getPlainText(int page) {
        String rPlainText = plainTextByPage.get(page);
        if (rPlainText != null)
            return rPlainText;
        rPlainText = "";
        int sIndex = 0;
        // Old offsets for this page are dropped before being rebuilt, so they match the text
        // returned by this call.
        specialIndexes.remove(page);
        ArrayList<TextLine> textlines = textlinesByPage.get(page);
        if(textlines==null||textlines.isEmpty())
            return rPlainText;
        for (TextLine tl : textlines) {
            if (tl.isSpecialObject()) {
                rPlainText += "#";
                addSpecialIndex(page, sIndex, IMG_TAG);
                sIndex++;
            }
            else {
                if (tl.getCharacters() == null) {
                    rPlainText += tl.text;
                    sIndex += tl.text.length();
                }
                else
                    for (PDFTextLines.TextCharacter c : tl.getCharacters()) {
                        if (c.getCharacter() == null || c.getCharacter().isEmpty()) {
                            rPlainText += " ";
                        }
                        else {
                            rPlainText += this.getCorrectedCharacter(c);
                        }

                        sIndex++;
                    }
            }
            // Each line ends in exactly one newline unless its text already ends with one; sIndex
            // counts that newline as well.
            if (!rPlainText.endsWith("\n")) {
                rPlainText += "\n";
                sIndex++;
            }
        }
        // Removes the newline added after the last line.
        return rPlainText.substring(0, rPlainText.length() -1);
    }

    private void addSpecialIndex(int page, int index, String text) {
        Hashtable<Integer,String> pageIndexes = specialIndexes.get(page);
        if(pageIndexes==null){
            pageIndexes = new Hashtable<Integer,String>();
            specialIndexes.put(page, pageIndexes);
        }
        pageIndexes.put(index,text);
    }

    /**
     * 
     * @param index
     * @return The Special content at global index: index
     */
    public String getSpecialText(int index){
        // gCharIndex is the global offset of the last character before the current page, starting
        // at -1, and each page counts its text plus one joining newline, as in getPlainText(). For
        // page 1 "Ab" (3 characters with the newline), index 4 fails on page 1, so gCharIndex
        // becomes 2; on page 2 the local offset is 4-2-1 = 1. Calling getPlainText for each page
        // also rebuilds that page's offsets, which the lookup then reads.
        int page = 1;
        int gCharIndex = -1;
        int charIndex = 0;
        charIndex = index;
        for(; page <= textlinesByPage.size(); page++){
            String pageText = getPlainText(page) + "\n";
            if(index > gCharIndex && index <= gCharIndex + pageText.length()) {
                charIndex = index - gCharIndex - 1;
                break;
            }
            gCharIndex += pageText.length();
        }
        // If no page holds the index, page is one past the last and the original index is looked
        // up there.
        return getSpecialText(page, charIndex);
 
    }

    /**
     * 
     * @param page
     * @param index
     * @return The Special content at local index: index, in page: page
     */
    public String getSpecialText(int page, int index){
        // Null when the page has no recorded image offsets, including when getPlainText(page) has
        // not run since the last addLine.
        Hashtable<Integer,String> pageIndexes = specialIndexes.get(page);
        if(pageIndexes==null)
            return null;
        return pageIndexes.get(index);
    }

    private String getCorrectedCharacter(TextCharacter c) {
        return c.getOrigCharacter();
    }
    
    @Override
    public String toString() {
        // Builds the whole-document plain text, which also rebuilds the image offsets for pages 1
        // to N.
        return getPlainText();
    }
}
