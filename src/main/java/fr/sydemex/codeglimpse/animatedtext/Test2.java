/*
 * Morphs one rich-text layout into another by stacking two read-only RTF editors and a
 * JAnimatedText on layer 0 of a layered pane. Only one of the three is visible at a time. Each
 * resize gives all three the same bounds and rebuilds the glyph pairs from the editors' character
 * positions. Pressing a button animates t toward 1 and releasing it animates back to 0. A listener
 * on the shared AnimationTimer then shows the first editor at t = 0, the second at t = 1 and the
 * animated text for anything in between.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.codeglimpse.animatedtext.leaves.AnimatedGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.AWTFont;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GlyphManager;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleText;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

public class Test2 extends JLayeredPane {

	public static void main(String[] args) {
		final Test2 anim = new Test2();
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();
		frame.getContentPane().add(anim, BorderLayout.CENTER);
		final JButton now = new JButton("       Animate       ");
		now.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Resets the speed on each press, since the slow button may have changed it.
				anim.animtext.setSpeed(1);
				anim.animtext.animateT(1);
			}
			public void mouseReleased(MouseEvent e) {
				// Releasing runs the animation back toward t = 0, which brings the first editor
				// back.
				anim.animtext.animateT(0);
			}
		});
		JButton slow = new JButton("Animate slowly");
		// Slow motion runs at a fifth of the normal speed, as in the editors.
		slow.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				anim.animtext.setSpeed(1 / 5d);
				anim.animtext.animateT(1);
			}
			public void mouseReleased(MouseEvent e) {
				anim.animtext.animateT(0);
			}
		});

		panel.add(now);
		panel.add(slow);
		frame.getContentPane().add(panel, BorderLayout.NORTH);
		frame.setSize(500, 500);
		GUIUtils.centerOnPrimaryScreen(frame);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	
	/**
	 * Both RTF sources hold the same words in different faces, sizes and styles, so characters
	 * with the same index can be paired.
	 */
	String text1 = "{\\rtf1\\ansi" +
			"{\\fonttbl\\f0\\fswiss Courier New;}\\f0\\pard\n" +
			"\\fs40{\\b This} is some\\par random text.\\par" +
			"{\\fonttbl\\f0\\fswiss Arial Black;}{\\fs100\\par {\\i 45679/-+~#$;}}}";

	String text2 = "{\\rtf1\\ansi" +
			"{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard\n" +
			"\\fs120This {\\b\\fs150 is} {\\fonttbl\\f0\\fswiss Times New Roman;}" +
			"some\\par {\\fonttbl\\f0\\fswiss Impact;}random {\\fonttbl\\f0\\fswiss Times New Roman;}{\\i text}.\\par" +
			"{\\fonttbl\\f0\\fswiss Courier New;}{\\fs40\\par 45679/-+~#$;}}";

	final JEditorPane editor1;
	final JEditorPane editor2;
	
	final JAnimatedText animtext;

	boolean buttonPushed = false;
	/**
	 * Makes sure GlyphManager.init is called on the first layout inspection only.
	 */
	boolean glyphMetricsInitialized = false;

	
	public Test2() {
		editor1 = new JEditorPane();
		editor1.setContentType("text/rtf");
		editor1.setText(text1);
		editor1.setEditable(false);
		editor2 = new JEditorPane();
		editor2.setContentType("text/rtf");
		editor2.setText(text2);
		editor2.setEditable(false);
		animtext = new JAnimatedText();
		this.add(editor1, new Integer(0), 2);
		this.add(editor2, new Integer(0), 3);
		this.add(animtext, new Integer(0), 1);
		// Starts on the first editor, the view that matches t = 0.
		showEditor1();
		this.addComponentListener(new ComponentListener() {
			@Override
			public void componentHidden(ComponentEvent arg0) {
			}
			@Override
			public void componentMoved(ComponentEvent arg0) {
			}
			@Override
			public void componentResized(ComponentEvent arg0) {
				// Character bounds depend on the layout, so every resize resizes all three layers
				// alike and rebuilds the glyph pairs.
				editor1.setBounds(getBounds());
				editor2.setBounds(getBounds());
				animtext.setBounds(getBounds());
				inspectLayout(editor1, editor2);
			}
			@Override
			public void componentShown(ComponentEvent arg0) {
			}
		});
		AnimationTimer.addListener(new AnimationListener() {
			@Override
			public void animateEvent() {
				// Runs on every animation tick; the isVisible guards keep each show method from
				// being called again once its layer is already showing.
				if (animtext.getT() == 0d && !editor1.isVisible()) {
					showEditor1();
				} else if (animtext.getT() == 1 && !editor2.isVisible()) {
					showEditor2();
				} else if (animtext.getT() > 0d && animtext.getT() < 1d && !animtext.isVisible()) {
					showAnimatedText();
				}
			}
		});
	}
	
	/**
	 * Pairs the two components' characters by index into AnimatedGlyphs under a freshly emptied
	 * root. Each side's character, bounds and font come from its own accessible text and styled
	 * document, with the font taken from the character element's attributes. A wait cursor is
	 * shown for the duration.
	 */
	public void inspectLayout(JTextComponent comp1, JTextComponent comp2) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// reset animated text
		this.animtext.getRoot().removeChildren();

		// Get accessibility
		AccessibleText ac1 = (AccessibleText)comp1.getAccessibleContext();
		// Both casts need components whose accessible context is AccessibleText and whose document
		// is a StyledDocument; otherwise they throw ClassCastException.
		StyledDocument doc1 = (StyledDocument)comp1.getDocument();

		AccessibleText ac2 = (AccessibleText)comp2.getAccessibleContext();
		StyledDocument doc2 = (StyledDocument)comp2.getDocument();

		// get matching length
		int len = Math.min(ac1.getCharCount(), ac2.getCharCount());
		
		// go char by char, create an animated glyph for each
		for (int i=0; i<len; i++) {
			String g1 = ac1.getAtIndex(AccessibleText.CHARACTER, i);
			// A skip on either side drops the whole pair, so a character without single-char text
			// or bounds is left out of both layouts.
			if (g1.length() != 1) continue;
			Rectangle r1 = ac1.getCharacterBounds(i);
			if (r1 == null) continue;
			Font f1 = doc1.getFont(doc1.getCharacterElement(i).getAttributes());
			Glyph glyph1 = new Glyph(g1, r1, new AWTFont(f1), Color.black);
			
			String g2 = ac2.getAtIndex(AccessibleText.CHARACTER, i);
			if (g2.length() != 1) continue;
			Rectangle r2 = ac2.getCharacterBounds(i);
			if (r2 == null) continue;
			Font f2 = doc2.getFont(doc2.getCharacterElement(i).getAttributes());
			Glyph glyph2 = new Glyph(g2, r2, new AWTFont(f2), Color.black);

			AnimatedGlyph ag = new AnimatedGlyph(glyph1, glyph2);
			this.animtext.getRoot().add(ag);
		}
		// The root gets new children, so it is marked to re-initialise on its next paint.
		this.animtext.needsInit();

		if (!glyphMetricsInitialized) {
			// initialize the glyph manager's metrics
			GlyphManager.init((Graphics2D)comp1.getGraphics());
		}
		// The flag is set after the first pass whatever happens, so later resizes reuse the
		// metrics measured with the first component's Graphics.
		glyphMetricsInitialized = true;
		this.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Each show method leaves exactly one of the three layers visible.
	 */
	public void showAnimatedText() {
		animtext.setVisible(true);
		editor1.setVisible(false);
		editor2.setVisible(false);
	}
	
	public void showEditor1() {
		editor1.setVisible(true);
		editor2.setVisible(false);
		animtext.setVisible(false);
	}

	public void showEditor2() {
		editor2.setVisible(true);
		editor1.setVisible(false);
		animtext.setVisible(false);
	}
	
}
