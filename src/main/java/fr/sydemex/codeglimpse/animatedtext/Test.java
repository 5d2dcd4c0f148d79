/*
 * Demo that lays out every character from '0' to 'z' twenty times over, pairing a small monospaced
 * cell with a larger bold serif cell for each one. Each pair becomes an AnimatedGlyph under the
 * root of one JAnimatedText. A slider under the text sets the animation time t directly from its
 * value.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.codeglimpse.animatedtext.leaves.AnimatedGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.AWTFont;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Test {
	public static void main(String[] args) {
		JFrame frame = new JFrame("Test");
		final JAnimatedText animtext = new JAnimatedText();
		// Monospaced cells are 6 by 12 pixels and serif cells are 8 by 12 (8 times 1.5); x and y
		// track the next free cell in each layout.
		int m_c = 6, s_c = 8;
		int m_x = 0, s_x = 0;
		int m_y = 0, s_y = 0;
		for (int i=0; i<20; i++) {
			for (char ch='0'; ch<='z'; ch++) {
				Glyph mono = new Glyph(Character.toString(ch), new Rectangle(m_x, m_y, m_c, m_c*2), new AWTFont("monospaced", Font.PLAIN, 12), Color.black);
				Glyph serif = new Glyph(Character.toString(ch), new Rectangle(s_x, s_y, s_c, (int)(s_c*1.5d)), new AWTFont("serif", Font.BOLD, 12), Color.black);
				AnimatedGlyph animglyph = new AnimatedGlyph(mono, serif);
				animtext.getRoot().add(animglyph);
				m_x += m_c+1;
				s_x += s_c+1;
				// Both layouts break their line together, when either would pass 800 pixels or on
				// a random roughly 3% chance, so the two glyphs of a pair always start on the same
				// line index.
				if (m_x > 800-m_c || s_x > 800-s_c || Math.random() > 0.97) {
					// Serif rows advance 16 pixels for 12-pixel-high cells, so the two layouts
					// drift apart vertically line by line.
					m_x = 0; m_y += m_c*2;
					s_x = 0; s_y += s_c*2;
				}
			}
		}
		frame.getContentPane().add(animtext, BorderLayout.CENTER);
		final JSlider slider = new JSlider(0, 1000);
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ev) {
				// The slider range 0 to 1000 maps onto t from 0 to 1; for example 250 gives t =
				// 0.25.
				animtext.setT(slider.getValue()/1000d);
				animtext.repaint();
			}
		});
		frame.getContentPane().add(slider, BorderLayout.SOUTH);
		GUIUtils.centerOnPrimaryScreen(frame, 800, 800);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	
}
