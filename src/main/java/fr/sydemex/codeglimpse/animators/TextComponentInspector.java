/*
 * Turns a Swing text component into one inspection object per document offset, for an animator to
 * draw. For each offset, inspectComponent measures the character through the root view, reads its
 * font and color by a strategy picked from the document and content type, and builds a Glyph, or a
 * Rect for hr, img, input and select elements. Element names, raw text, caret bounds and the
 * background color (taken from the HTML body style when there is one) are also offered to callers.
 * The VIEW_DEEP strategy shares a one-view attribute cache that inspectComponent clears before
 * each pass.
 */
package fr.sydemex.codeglimpse.animators;

import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.Rect;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.AWTFont;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.accessibility.AccessibleText;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

public class TextComponentInspector implements Inspector
{
	@Override
	public boolean canInspect(Object component) {
		return component instanceof JTextComponent;
	}

    /**
     * Accepts any object so it can serve the Inspector interface, but only JTextComponent is
     * supported; anything else throws IllegalArgumentException.
     */
    @Override
    public String getRawText (Object component) 
    {
    	if (component instanceof JTextComponent) return getRawText ((JTextComponent) component);
    	else throw new IllegalArgumentException ();
    }

	@Override
	public ArrayList<InspectionObject> inspectTextView (Object component) 
    {
    	if (component instanceof JTextComponent) return inspectComponent ((JTextComponent) component);
    	else throw new IllegalArgumentException ();
    }

    public String getRawText (JTextComponent text) 
    {
        Document doc = text.getDocument();

        try {
            // The end position's offset is passed as the length argument of getText, counted from
            // the start position, so the whole model is read; on BadLocationException the result
            // is null, not an empty string.
            return doc.getText(doc.getStartPosition().getOffset(),
                    doc.getEndPosition().getOffset());
        } catch (BadLocationException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null both for a null component and when the view cannot map the caret offset.
     */
    public static Rectangle getCaretBounds (JTextComponent text) 
    {
    	if (text == null) return null;
    	
        View v = text.getUI().getRootView (text);
        int caretPosition = text.getCaret().getDot();
        Rectangle bounds = null;
        Rectangle componentBounds = new Rectangle (text.getSize ());
        
        try {
        	// Maps the empty range dot..dot, so the result is the caret's slot, laid out inside a
        	// rectangle the size of the component.
        	bounds = v.modelToView (caretPosition, Position.Bias.Forward, caretPosition, Position.Bias.Forward, componentBounds).getBounds ();
		} catch (BadLocationException e) {
			bounds = null;
		}
		
		return bounds;
    }
    
    /**
     * How font and color are read for a character; picked once per inspection by
     * getBestFontInspectionMethod.
     */
    private enum FontInspectionMethod
    {	
        // Code for font inspection.
        // Method using awt.Component and no document content.
        COMPONENT,

        // Method using the accessible context.
        ACCESSIBILITY,

        // Method using the character elements of the document.
        ELEMENT,

        // Method looping on the view hierarchy.
        VIEW_DEEP  
    };

    /**
     * How character bounds are measured; getBestBoundsInspectionMethod currently always picks
     * VIEW, so the ACCESSIBILITY branch is not reached.
     */
    private enum BoundsInspectionMethod
    {
    	ACCESSIBILITY,
    	VIEW
    };
    
    /** Parse all characters in the JTextView, and extract their font.
    *
    */
    public ArrayList<InspectionObject> inspectComponent (JTextComponent text) 
    {
    	Document doc = text.getDocument ();
        StyledDocument sdoc = (doc instanceof StyledDocument) ? (StyledDocument) doc : null;
        final View v = text.getUI().getRootView (text);
        final AccessibleText at = (AccessibleText) text.getAccessibleContext();

        Rectangle componentBounds = new Rectangle (text.getSize ());
        ArrayList<InspectionObject> chars = new ArrayList<InspectionObject> ();        
        FontInspectionMethod fontInspectionMethod = getBestFontInspectionMethod (text);
        BoundsInspectionMethod boundsInspectionMethod = getBestBoundsInspectionMethod (text);
        
        // Loop on all characters
    	lastViewInspected = null;
        // The end position's offset bounds the loop; an offset that getText rejects is printed and
        // skipped.
        int docStringLength = doc.getEndPosition ().getOffset();
        for (int k = 0; k < docStringLength; k++)
        {
        	// The null is inserted first so that index k is filled even when a later continue
        	// skips the character; a successful pass inserts the leaf at k, in front of it.
        	chars.add (k, null);
        	
            // Text of the char
            String s;
			try {
				s = doc.getText (k, 1);
			}
			catch (Exception e) {
				e.printStackTrace ();
				continue;
			}
			if (s == null) continue;			

			// Check if the char is accessible
			String accessible = at.getAtIndex (AccessibleText.CHARACTER, k);
			// A character counts as accessible only when the accessible text at k matches the
			// document text exactly, so a mismatch leaves it unmeasured under the ACCESSIBILITY
			// methods.
			boolean isAccessible = (accessible != null) && accessible.equals(s);

            // Bounds
			Rectangle2D bounds = null;
			// Any Exception or Error while measuring drops just this character, leaving its null
			// in place.
			try {
				if (boundsInspectionMethod == BoundsInspectionMethod.ACCESSIBILITY) 
				{
					if (!isAccessible) continue;					
					bounds = at.getCharacterBounds(k);
					Insets margin = text.getInsets();
					// Character bounds are shifted left and up by the component's insets.
					if (margin != null && bounds != null) ((Rectangle) bounds).translate(-margin.left, -margin.top);
				}
				else if (boundsInspectionMethod == BoundsInspectionMethod.VIEW) 
				{
					// Measures the one-character range k..k+1, with a backward bias at the end so
					// the box stays on the same line as the character.
					bounds = v.modelToView (k, Position.Bias.Forward, k+1, Position.Bias.Backward, componentBounds).getBounds2D();
				}
			} 
			catch (Exception e) { continue; } catch (Error e) { continue; }
			
            // Get the font and color
            Font f = null;
            Color color = null;
			if (fontInspectionMethod == FontInspectionMethod.COMPONENT) 
			{
				f = text.getFont ();
				color = text.getForeground ();
			}
			else 
			{
				AttributeSet attr = null;
				if (fontInspectionMethod == FontInspectionMethod.ACCESSIBILITY)
				{
					if (!isAccessible) continue;
					attr = at.getCharacterAttribute(k);
				}
				else if (fontInspectionMethod == FontInspectionMethod.ELEMENT) 
				{
					Element el = sdoc.getCharacterElement(k);
					attr = el.getAttributes();
				}
				else if (fontInspectionMethod == FontInspectionMethod.VIEW_DEEP)
				{
					attr = getCharacterAttributes (v, k);
				}
				
				// sdoc is never null here, because a document that is not a StyledDocument always
				// gets COMPONENT and takes the branch above.
				f = sdoc.getFont(attr);
                color = sdoc.getForeground(attr);
			}
			
            // Create the leaf if a correct character			
            InspectionObject leaf = null;
            if (bounds != null)
            {
                // Characters of embedded elements become plain rectangles instead of glyphs,
                // matching the tags the animator inserts for the same names.
                String name = getElementName (text, k);
                if (name.equals("hr"))
                {
                    // The hr box is pulled in by 2 horizontally and 7 vertically, leaving a thin
                    // gray line.
                    Rectangle2D r = GUIUtils.growRectangle (bounds, -2, -7);
                	leaf = new Rect (r, Color.gray, null, 1);
                }
                else if (name.equals("img"))
                {
                	leaf = new Rect (bounds, new Color (0.8f, 0.8f, 0.8f), Color.DARK_GRAY, 1);
                }
                else if (name.equals("input"))
                {
                	Rectangle2D r = GUIUtils.growAndTranslateRectangle (bounds, -1, -1, -4, -4);
                	leaf = new Rect (r, new Color (0.95f, 0.95f, 0.95f), Color.GRAY, 1, 4);
                }
                else if (name.equals("select"))
                {
                	Rectangle2D r = GUIUtils.growAndTranslateRectangle (bounds, -1, -1, -4, -4);
                	leaf = new Rect (r, new Color (0.95f, 0.95f, 0.95f), Color.GRAY, 1, 4);
                }
                else
                {
                    // Without bounds or a font no leaf is built, and null is stored at k.
                    if (f != null) 
                    {
                    	leaf = new Glyph (s, bounds, new AWTFont (f), color);
                    }
                }
            }
            
            chars.add (k, leaf);
        }
        
        return chars;
    }
    
    /**
     * Returns an empty string when the document is not styled or has no name attribute, so callers
     * can compare with equals without a null check.
     */
    public String getElementName (JTextComponent text, int k)
    {
        final Document doc = text.getDocument();
        if (!(doc instanceof StyledDocument)) return "";
        final Element el = ((StyledDocument)doc).getCharacterElement (k);
        return getAttribute (el.getAttributes(), StyleConstants.NameAttribute);
    }
    
    /**
     * COMPONENT is used for any unstyled document, ELEMENT only for a JEditorPane holding
     * text/rtf, and VIEW_DEEP in every other case.
     */
    private static FontInspectionMethod getBestFontInspectionMethod (JTextComponent text)
    {
        final Document doc = text.getDocument();
        
        // Sanity check
        if (!(doc instanceof StyledDocument)) return FontInspectionMethod.COMPONENT;

        if (text instanceof JEditorPane)
        {
            String ct = ((JEditorPane)text).getContentType ();

            if (ct.equals ("text/plain"))
            {
                return FontInspectionMethod.VIEW_DEEP;
            }
            else if (ct.equals ("text/rtf"))
            {
                return FontInspectionMethod.ELEMENT;
            }
            else if (ct.equals ("text/html"))
            {
                return FontInspectionMethod.VIEW_DEEP;
            }
            else 
            {
                return FontInspectionMethod.VIEW_DEEP;
            }
        }
        else return FontInspectionMethod.VIEW_DEEP;
    }
    

    private static BoundsInspectionMethod getBestBoundsInspectionMethod (JTextComponent text)
    {
       return BoundsInspectionMethod.VIEW;
    }

    /**
     * Deepest view reached by the last getCharacterAttributes call and the merged attributes found
     * for it; both are replaced together.
     */
    private View lastViewInspected = null;
    private AttributeSet lastAttributesReturned = null;
    
    /**
     * Collects the attributes of all views down the view hierarchy that
     * contain the given offset. The deepest view reached and its attributes
     * are cached, so that following offsets inside the same view reuse them.
     *
     * @param v the root view
     * @param offset the offset >= 0 in the view's text model
     * @return the <code>AttributeSet</code> for the given character
     */
    private AttributeSet getCharacterAttributes (View v, int offset)
    {
        // Cache hit when the offset lies in [start, end) of the last view; for example, with a
        // view covering 10 to 20, offsets 11 through 19 reuse its attributes and offset 20 walks
        // the hierarchy again.
        if (lastViewInspected != null && offset >= lastViewInspected.getStartOffset() && offset < lastViewInspected.getEndOffset())
        {
           return lastAttributesReturned;
        }

        // iterate down the layered views to get the attributes.
        MutableAttributeSet attr = new SimpleAttributeSet();
        View current = v;
        while (true)
        {
           // getViewIndex returns -1 once current has no child for the offset, which ends the
           // descent at a leaf view.
           int viewIndex = current.getViewIndex(offset, Position.Bias.Forward);
           if (viewIndex == -1) break;
           View child = current.getView(viewIndex);
           if (child == null) break;
           current = child;
           AttributeSet tmpAttr = current.getAttributes();
           if (tmpAttr != null)
           {
              // Children are merged after their parents, so a deeper view's value for the same key
              // replaces the outer one.
              attr.addAttributes(tmpAttr);
           }
        }

        // update the last view and attributeSet that were used, so we can skip
        // this process the next iteration.
        lastViewInspected = current;
        lastAttributesReturned = attr;
        return attr;
    }
    
    /**
     * Turns any attribute value into its string form, with an empty string for a missing set or
     * key.
     */
    private static String getAttribute (AttributeSet at, Object var)
    {
        if (at == null) return "";
        Object obj = at.getAttribute (var);
        if (obj == null) return "";
        return obj.toString ();
    }
    
    /** Look for a javax.swing.text.*View class in the hierarchy of views.
    *
    */
    protected static View findView (View parent, String className)
    {
        // Depth-first, parent before children, and returns the first view whose simple class name
        // matches; null when none does.
        if (parent.getClass().getSimpleName().equals (className)) return parent;
        for (int i = 0; i < parent.getViewCount(); i++) 
        {
            View found = findView (parent.getView (i), className);
            if (found != null) return found;
        }

        return null;
    }
    
    /** Return the background color of a text view.
    *
    */
    public Color getBackgroundColor (JTextComponent text)
    {
        // The component's own background is the default, kept for plain text and any content type
        // other than HTML.
        Color backgroundColor = text.getBackground ();

        if (text instanceof JEditorPane) 
        {
        	String ct = ((JEditorPane)text).getContentType ();

        	if (ct.equals("text/rtf"))
        	{
                return text.getBackground ();
        	}
        	else if (ct.equals ("text/html"))
            {
                // The view hierarchy is searched only when the document end offset is above zero.
                if (text.getDocument ().getEndPosition ().getOffset() > 0)
                {
                	// Find the BodyBlockView in the view hierarchy
            		View rootView = text.getUI().getRootView (text);
            		// The body view's attributes hold the HTML body style, which the styled
            		// document resolves into a background color.
            		View bodyView = findView (rootView, "BodyBlockView");
            		if (bodyView != null)
            		{
                        // Extract an AttributeSet using the corresponding View#AttributeSet
                		AttributeSet at = bodyView.getAttributes();
                        if (at != null)
                        {                    
                            // Try to extract the color from the AttributeSet
                        	backgroundColor = ((StyledDocument)text.getDocument ()).getBackground (at);                    	
                        }
            		}
                }
            }
        }

        // Falls back to white when neither the component nor the body style gave a color.
        if (backgroundColor == null) backgroundColor = Color.white;
        return backgroundColor;
	}
}
