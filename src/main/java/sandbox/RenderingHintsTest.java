/*
 * Draws one sample sentence in a window under several combinations of Java2D text hints (integer
 * or fractional metrics; text antialiasing off, on, GASP or LCD HRGB), one row each, so the
 * results can be compared. Held keys pan every row by fractional pixel offsets or zoom it, and
 * single presses change the font size. Each key handler changes a field and calls repaint, and
 * paint rebuilds every row from those fields. Each row also shows a rate worked out from the time
 * one drawString call took. A Help menu lists the keyboard shortcuts.
 */
package sandbox;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** Testing Java2D rendering hints. */
public class RenderingHintsTest extends JComponent implements GUIUtils.AdvancedKeyListener {
	
	/**
	 * Frame size in pixels; main centres the frame on the screen with it.
	 */
	static final int width = 600, height = 600;
	
	/**
	 * Pan offsets added to every row's origin, changed by increment on each repeated arrow key, so
	 * ten repeats move the rows one pixel.
	 */
	float xoffset = 0, yoffset = 0, increment = .1f;
	/**
	 * Each repeat multiplies or divides scale by scaleincrement; for example, 100 page-down
	 * repeats give about 1.005^100 ≈ 1.65.
	 */
	float scale = 1f, scaleincrement = 1.005f;
	/**
	 * Point size for both fonts built in paint, changed by one on each press of minus or equals.
	 */
	int fontsize = 12;
	
	static public void main(String[] args) {
		JFrame frame = new JFrame();
		// The array alternates a key label with its description, and addShortcutHelp reads it two
		// strings at a time, so its length must stay even.
		addShortcutHelp(frame, new String[]{"\u201a\u00dc\u00ea", "Subpixel left pan", "\u201a\u00dc\u00ed", "Subpixel right pan", "\u201a\u00dc\u00eb", "Subpixel up pan", "\u201a\u00dc\u00ec", "Subpixel down pan", "\u201a\u00dc\u00fc", "Zoom in", "\u201a\u00dc\u00b0", "Zoom out", "-", "Decrease font size", "+", "Increase font size",});
		
		frame.getContentPane().add(new RenderingHintsTest());
		
		final Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920 by 1080 screen this gives x = (1920 - 600) / 2 = 660 and y = (1080 - 600) / 2
		// = 240.
		frame.setBounds((screensize.width - width) / 2, (screensize.height - height) / 2, width, height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	
	public RenderingHintsTest() {
		
		// Hands this component to GUIUtils as its advanced key listener; the keyPressedOnce and
		// keyRepeated callbacks below then drive the pans, the zoom and the font size.
		GUIUtils.addAdvancedKeyListener(null, this, true);
	}
	
	@Override
	public void paint(Graphics graphics) {
		final Graphics2D g2 = (Graphics2D) graphics;
		g2.setColor(Color.white);
		// Clears the component to white, since every repaint redraws all rows from scratch.
		g2.fill(getBounds());
		// The fonts are rebuilt on every paint, so a new fontsize shows at the next repaint; font2
		// is used only by the last row.
		final Font font = new Font("Helvetica", Font.PLAIN, fontsize), font2 = new Font("Courier New", Font.PLAIN, fontsize);
		// Rows start at y = 35 and move down by gap; the extra gaps below leave blank rows, so the
		// fractional group starts at 35 + 5 * 35 = 210.
		int y = 35, x = 20, gap = 35;
		
		// Raw
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);// Integer metrics.
		// Hints stay set on the Graphics2D, so each row sets both keys and so does not depend on
		// the row before it.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);// No Antialias.
		drawSampleText(g2, font, x, y, "[      ][      ]");
		y += gap;
		
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);// Integer metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		drawSampleText(g2, font, x, y, "[      ][Alias]");
		y += gap;
		
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);// Integer metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		drawSampleText(g2, font, x, y, "[      ][AliasGasp]");
		y += gap;
		
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);// Integer metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		drawSampleText(g2, font, x, y, "[      ][AliasHRGB]");
		y += gap;
		
		// Fractional
		// Rendering hints
		y += gap;
		// The unnumbered gap just above leaves one blank row between the integer-metrics rows and
		// the fractional-metrics rows.
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);// Fractional metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);// No Antialias.
		drawSampleText(g2, font, x, y, "[Frac][      ]");
		y += gap;
		
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		drawSampleText(g2, font, x, y, "[Frac][AliasOn]");
		y += gap;
		// A second gap leaves a blank row before the last two rows.
		y += gap;
		
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);// Fractional metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		drawSampleText(g2, font, x, y, "[Frac][AliasOn]");
		y += gap;
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);// Fractional metrics.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Same hints as the row above but with font2, so the two faces are compared under the same
		// settings.
		drawSampleText(g2, font2, x, y, "[Frac][AliasOn]");
	}
	
	/**
	 * Places the row with translate then scale, so the zoom pivots on the row's own origin and the
	 * pan offsets stay in unscaled component units.
	 */
	protected void drawSampleText(final Graphics2D g2, final Font font, int x, int y, final String description) {
		g2.setFont(font);
		g2.setColor(Color.black);
		
		// Saved and put back at the end; without that, each row's translate and scale would pile
		// onto the previous row's.
		final AffineTransform originaltransform = g2.getTransform();
		g2.translate(x + xoffset, y + yoffset);
		g2.scale(scale, scale);
		final long startTime = System.nanoTime();
		g2.drawString("[glimps]. Middle English glimsen.", 0, 0);
		// One second in nanoseconds divided by how long one drawString took; a call of 250000 ns
		// gives 4000 Hz, and the cast drops any fraction.
		final int freq = (int) (1000000000l / (System.nanoTime() - startTime));
		// Measured in the current scaled user space, so the 10-unit gap to the description below
		// is scaled too.
		final Rectangle2D bounds = g2.getFontMetrics().getStringBounds("[glimps]. Middle English glimsen.", g2);
		g2.drawString(description + "  " + freq + " Hz", (int) (bounds.getWidth()) + 10, 0);
		g2.setTransform(originaltransform);
	}
	
	/** Adds a help menu to a frame containing keyboard shortcuts. Strings in the shortcuts array are treated as pairs: the first
	 * string of each pair is the key, the second describes it. */
	protected static void addShortcutHelp(final JFrame frame, final String[] shortcuts) {
		// Puts a new menu bar on the frame, replacing any bar it already had.
		frame.setJMenuBar(new JMenuBar());
		// Anonymous-subclass initialiser blocks build the menu, its item and the listener in
		// place.
		frame.getJMenuBar().add(new JMenu("Help") {
			{
				add(new JMenuItem("Keyboard commands...") {
					{
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent e) {
								String text = "";
								// Builds the text only when the item is chosen, one line per pair
								// with the key, spaces and then the description.
								for (int i = 0; i < shortcuts.length; i += 2)
									text += shortcuts[i] + "         " + shortcuts[i + 1] + "\n";
								// A null parent centres the dialog on the screen instead of on the
								// frame.
								JOptionPane.showMessageDialog(null, text + "");
							}
						});
					}
				});
			}
		});
	}
	
	
	@Override
	public void keyPressedOnce(final KeyEvent e) {
		// Only minus and equals change the font size; other keys return early and skip the
		// repaint.
		switch (e.getKeyCode()) {
			case KeyEvent.VK_MINUS:
				fontsize--;
				break;
			case KeyEvent.VK_EQUALS:
				fontsize++;
				break;
			default:
				return;
		}
		repaint();
	}
	
	@Override
	public void keyRepeated(final KeyEvent e) {
		// Arrows pan by increment, page up zooms out by dividing scale, and page down zooms in;
		// other keys return without repainting.
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				xoffset -= increment;
				break;
			case KeyEvent.VK_RIGHT:
				xoffset += increment;
				break;
			case KeyEvent.VK_UP:
				yoffset -= increment;
				break;
			case KeyEvent.VK_DOWN:
				yoffset += increment;
				break;
			case KeyEvent.VK_PAGE_UP:
				scale /= scaleincrement;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				scale *= scaleincrement;
				break;
			default:
				return;
		}
		repaint();
	}
	
	/**
	 * The empty handlers only complete the listener interface; all the work happens in the two
	 * callbacks above.
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
	}
	
	@Override
	public void keyReleased(final KeyEvent e) {
	}
	
	@Override
	public void keyTyped(final KeyEvent e) {
	}
}
