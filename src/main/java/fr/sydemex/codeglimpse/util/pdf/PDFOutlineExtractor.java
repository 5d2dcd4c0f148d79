/*
 * Holds at most one PDFBox document at a time and hands it to PDFTextLinesStripper to extract its
 * text lines. load replaces the current document and rejects ones whose permissions forbid
 * extraction or that need a password, and getTextLines returns null until a load succeeds. Static
 * helpers test whether a string, a font name or a bounding box matches a set of fixed
 * section-title heuristics, and assign a title level.
 */
package fr.sydemex.codeglimpse.util.pdf;

import java.awt.geom.Rectangle2D;
import java.io.File;

import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFOutlineExtractor {
    /**
     * Null when nothing is loaded or the last load failed.
     */
    PDDocument currentDocument = null;
    
    public boolean load(String path) {
        try {
            // The previous document is closed even if the new load then fails.
            if (currentDocument != null)
                currentDocument.close();
            currentDocument = PDDocument.load(new File(path));

            if (!currentDocument.getCurrentAccessPermission().canExtractContent()) {
                System.err.println("Cannot extract content from " + path);
                currentDocument.close();
                currentDocument = null;
                return false;
            }

            // An InvalidPasswordException means a password is needed, so the document is closed
            // and rejected.
            if (currentDocument.isEncrypted())
                try {
                    currentDocument.decrypt("");
                }
                catch (InvalidPasswordException ignored) {
                    System.err.println(path + " is encrypted with a password.");
                    currentDocument.close();
                    currentDocument = null;
                    return false;
                }
            return true;

        }
        catch (Exception e) {
            e.printStackTrace();
            // currentDocument may be null here when PDDocument.load itself threw, which is why
            // this close's exception is swallowed.
            try {
                currentDocument.close();
            }
            catch (Exception e1) {}
            currentDocument = null;
            return false;
        }
    }

    public void close() {
        try {
            if (currentDocument != null)
                currentDocument.close();
        }
        catch (Exception e) {}
    }

    public PDFTextLines getTextLines() {
        if (currentDocument == null)
            return null;

        try {
            // A new stripper is used for each call; any failure is printed and gives null.
            return (new PDFTextLinesStripper()).getTextLines(currentDocument);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private static boolean isSectionTitleName(String name) {
        String title = name.trim();
        // The trimmed text must be longer than two characters, start with an uppercase letter,
        // contain no period, not end in a comma, colon or semicolon, and not match the caption or
        // front-matter phrases. "Related Work" passes; "Figure 3" and "Introduction." fail.
        return title.length() > 2 && Character.isUpperCase(title.charAt(0)) && !title.endsWith("Keywords")
                && !title.contains("ACM Symposium") && !title.contains("General terms")
                && !title.startsWith("Figure ") && !title.startsWith("Table ")
                && !title.contains(".")
                && !title.endsWith(",") && !title.endsWith(":") && !title.endsWith(";");
    }

    private static boolean isSectionTitleFont(String font) {
        // Bold, non-italic names from a sans-serif family; the bare "San" test also matches names
        // such as "SansSerif".
        return font.contains("Bold") && !font.contains("Italic")
        && (font.contains("Arial") || font.contains("Helvetica") || font.contains("Verdana") || font.contains("sans-serif") || font.contains("San"));
    }

    private static boolean isSectionTitleBounds(Rectangle2D.Float bounds) {
        // Height is zero or strictly between 4.05 and 7.05, width is under 250, and x lies within
        // 3 of 54 or within 10 of 318. For example, x=320, height 6, width 100 passes.
        return (bounds.getHeight() == 0 || Math.abs(bounds.getHeight() - 5.55) < 1.5) && bounds.getWidth() < 250
        && (Math.abs(bounds.getX() - 54) < 3 || Math.abs(bounds.getX() - 318) < 10);
    }
    

    public static int getSectionTitleLevel(String title) {

        // All-uppercase titles are level 1 and others level 2: "INTRODUCTION" gives 1, "Related
        // Work" gives 2, and a title with no letters, such as "3.1", equals its uppercase form and
        // so gives 1.
        if (title.toUpperCase().equals(title)) return 1;
        return 2;
    }

}
