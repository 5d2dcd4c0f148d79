/*
 * Prints four dumps of a text component to standard output: its document's element tree, its view
 * tree, the screen shape of each character offset, and what its accessibility interface reports
 * for each character. Elements and views get small index numbers the first time they are printed.
 * These are kept in static tables shared by every call, so the view dump can name the element
 * behind each view. That cross-reference only works if the elements are printed first, which is
 * the order inspect uses.
 */
package sandbox;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/** Console debugging output for a text component. */
public class TextComponentDebugger {
	
	/**
	 * Maps each element printed so far to its number; cleared at the start of inspectElements.
	 */
	static Hashtable<Element, Integer> elementIndices     = new Hashtable();
	static int                         nextElementIndex   = 0;
	
	/**
	 * Never reset in this class, so a view keeps its number across calls and new views continue
	 * from the last count.
	 */
	static Hashtable<View, Integer>    viewIndices        = new Hashtable();
	static int                         nextViewIndex      = 0;
	
	/**
	 * Elements are dumped before views so that getIndex in the view dump finds their numbers
	 * already assigned.
	 */
	static public void inspect(final JTextComponent tc) {
		
		System.out.println("\n** Elements **\n");
		inspectElements(tc);
		System.out.println("\n** Views **\n");
		inspectViews(tc);
		System.out.println("\n** ModelToView **\n");
		inspectModelToView(tc);
		
		System.out.println("\n** Accessibility **\n");
		inspectAccessibility(tc);
		System.out.println();
	}
	
	static private String repeatString(final String s, final int n) {
		// Builds the indentation, two spaces per depth level; n of zero or less gives an empty
		// string.
		String str = "";
		for (int i = 0; i < n; i++)
			str += s;
		return str;
	}
	
	static private String oneLine(final String s) {
		if (s == null) return "null";
		// The replacement string is backslash-backslash-n to the regex engine, so each newline
		// becomes the two characters backslash and n, keeping every record on one printed line.
		return s.replaceAll("\n", "\\\\n");
	}
	
	/** Assigns an index to the element the first time it is seen, so the Element can be referred to unambiguously.*/
	static private String addIndex(final Element e) {
		if (e == null) return "[null]";
		// The first three distinct elements seen get 0, 1 and 2; seeing one of them again returns
		// its existing number.
		if (!elementIndices.containsKey(e)) {
			elementIndices.put(e, nextElementIndex);
			nextElementIndex++;
		}
		return "[" + elementIndices.get(e) + "]";
	}
	
	static private String getIndex(final Element e) {
		if (e == null) return "[null]";
		// Never assigns a number: an element not printed yet shows as "?" with its toString, so a
		// view pointing at it can still be identified.
		if (!elementIndices.containsKey(e)) return "[? " + oneLine(e.toString()) + "]";
		return "[" + elementIndices.get(e) + "]";
	}
	
	/**
	 * View counterpart of the element numbering, with its own counter.
	 */
	static private String addIndex(final View e) {
		if (e == null) return "[null]";
		if (!viewIndices.containsKey(e)) {
			viewIndices.put(e, nextViewIndex);
			nextViewIndex++;
		}
		return "[" + viewIndices.get(e) + "]";
	}
	
	static private String getIndex(final View e) {
		if (e == null) return "[null]";
		if (!viewIndices.containsKey(e)) return "[? " + oneLine(e.toString()) + "]";
		return "[" + viewIndices.get(e) + "]";
	}
	
	static public void inspectElements(final JTextComponent tc) {
		
		// Resets the numbering so each element dump starts again from 0.
		elementIndices.clear();
		nextElementIndex = 0;
		
		// A document may have several root elements; each is printed as its own tree at depth 0.
		final Element[] root = tc.getDocument().getRootElements();
		for (final Element element : root)
			printElement(0, element);
	}
	
	/**
	 * Depth-first, each parent before its children, with children one indentation level deeper.
	 */
	static private void printElement(final int depth, final Element element) {
		
		System.out.println(toString(depth, element));
		for (int i = 0; i < element.getElementCount(); i++)
			printElement(depth + 1, element.getElement(i));
	}
	
	static private String toString(final int depth, final Element e) {
		String s = repeatString("  ", depth);
		s += addIndex(e) + " ";
		s += e.getClass().getSimpleName() + " ";
		s += e.getName() + " ";
		try {
			// If reading the element's text fails, the stack trace is printed and the line is
			// still output without the quoted text.
			s += "\"" + e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()) + "\"";
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		// Two lines per element: the summary, then its attributes at the same indentation, each
		// passed through oneLine on its own.
		return oneLine(s) + "\n" + oneLine(repeatString("  ", depth) + toString(e.getAttributes()));
	}
	
	static public void inspectViews(final JTextComponent tc) {
		
		// Starts from the UI's root view, so the dump covers the whole view hierarchy of the
		// component.
		printView(0, tc.getUI().getRootView(tc));
	}
	
	static private void printView(final int depth, final View view) {
		
		System.out.println(toString(depth, view));
		for (int i = 0; i < view.getViewCount(); i++)
			printView(depth + 1, view.getView(i));
	}
	
	static private String toString(final int depth, final View e) {
		
		String s = repeatString("  ", depth);
		s += addIndex(e) + " ";
		s += e.getClass().getSimpleName() + " ";
		// The arrow names the element this view renders, by its number from the element dump.
		s += " -> " + getIndex(e.getElement()) + " ";
		try {
			s += "\"" + e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()) + "\"";
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return oneLine(s) + "\n" + oneLine(repeatString("  ", depth) + toString(e.getAttributes()));
	}
	
	static private String toString(final AttributeSet attributes) {
		String s = "attributes = {";
		// A null set prints as "attributes = {}".
		if (attributes == null) return s + "}";
		for (final Enumeration e = attributes.getAttributeNames(); e.hasMoreElements();) {
			final Object attributeName = e.nextElement();
			s += attributeName + "=" + attributes.getAttribute(attributeName) + "; ";
		}
		return s + "}";
	}
	
	/** Prints the model-to-view shape of each character offset of the root view.
	 * TODO: Represent the views too, so spaces that reflow are identified. */
	static public void inspectModelToView(final JTextComponent tc) {
		
		final View root = tc.getUI().getRootView(tc);
		
		final Element rootElement = root.getElement();
		
		// One output line per offset from the root element's start up to, but not including, its
		// end.
		for (int mark = rootElement.getStartOffset(); mark < rootElement.getEndOffset(); mark++)
			try {
				final String character = rootElement.getDocument().getText(mark, 1);
				try {
					// Asks for the shape covering exactly one character, from mark leaning forward
					// to mark + 1 leaning backward.
					final Shape characterBounds = root.modelToView(mark, Position.Bias.Forward, mark + 1, Position.Bias.Backward, new Rectangle());
					System.out.println("[" + oneLine(character) + "]" + " " + characterBounds);
					
				}
				catch (final Exception e) {
					// An offset the view cannot map is reported as Unknown, and the loop goes on
					// with the next one.
					System.out.println("[" + oneLine(character) + "] -- Unknown");
				}
			}
			catch (final Exception e) {
				// A failed text read skips only this offset, after printing its trace.
				e.printStackTrace();
			}
	}
	
	/** Probes the accessibility context and attributes. */
	static public void inspectAccessibility(final JTextComponent tc) {
		
		// The cast relies on the component's accessible context also implementing AccessibleText.
		final AccessibleText taccess = (AccessibleText) tc.getAccessibleContext();
		final Document document = tc.getDocument();
		// With a styled document, attributes and fonts come from its character elements; otherwise
		// sdoc is null and they come from the accessibility interface and the component's font.
		final StyledDocument sdoc = (document instanceof StyledDocument) ? (StyledDocument) document : null;//TODO Fix this to handle both kinds of documents
		
		tc.getUI().getRootView(tc);
		
		for (int i = 0; i <= taccess.getCharCount(); i++) {
			
			// For each index, prints the accessible character beside the document's own character,
			// with its bounds and font, then its attribute set on a second line.
			final String accessChar = taccess.getAtIndex(AccessibleText.CHARACTER, i);
			
			String character;
			try {
				character = document.getText(i,1);
			}
			catch (final Exception e) {
				e.printStackTrace();
				// A failed read prints the trace and shows the character as "?".
				character = "?";
			}
			
			final Rectangle characterBounds = taccess.getCharacterBounds(i);
			
			final AttributeSet a = (sdoc != null) ? sdoc.getCharacterElement(i).getAttributes() : taccess.getCharacterAttribute(i);
			
			//Get font from the attributes, or the component font for unstyled documents.
			final Font font = (sdoc == null) ? tc.getFont() : sdoc.getFont(a);
			System.out.println("[" + oneLine(accessChar) + "] / [" + oneLine(character) + "] " + characterBounds + " " + font);
			
			System.out.println(toString(a));
		}
	}
	
	/** Returns all the character attributes for the character index. */
	static private AttributeSet getAllCharacterAttributes(View root, final int i) {
		// Walks down from the given view, each time to the child that holds offset i, merging each
		// child's attributes so deeper views override keys set higher up; stops at a leaf, where
		// getViewIndex gives -1, or at a null child. The attributes of the starting view itself
		// are not included.
		final MutableAttributeSet attributes = new SimpleAttributeSet();
		int index = root.getViewIndex(i, Position.Bias.Forward);
		while (index != -1) {
			root = root.getView(index);
			if (root == null) return attributes;
			final AttributeSet newAttributes = root.getAttributes();
			if (newAttributes != null) attributes.addAttributes(newAttributes);
			index = root.getViewIndex(i, Position.Bias.Forward);
		}
		return attributes;
	}
}
