/*
 * Starts the SlowInSlowOut program, paints its frame's first content component into a 400×400
 * image, and scans one pixel column for drawn rows.
 */
package fr.sydemex.codeglimpse.animatedtext.path;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The easing-curve window of SlowInSlowOut.
 */
public class SlowInSlowOutTest {

	/**
	 * The window plots two curves: at a quarter of the width they cross the column at rows some
	 * pixels apart.
	 */
	@Test
	public void windowPlotsTwoDistinctCurves() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SlowInSlowOut.main(new String[0]);
			}
		});
		Frame[] frames = Frame.getFrames();
		// The newest frame is taken to be the one main just opened.
		final JFrame frame = (JFrame) frames[frames.length - 1];
		try {
			final BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JComponent plot = (JComponent) frame.getContentPane().getComponent(0);
					plot.setSize(400, 400);
					plot.paint(image.getGraphics());
				}
			});
			// With a 30-pixel margin the plot is 340 wide, so x = 30 + 85 = 115.
			int space = 30, size = 400 - 2 * space, x = space + size / 4;
			int top = -1, bottom = -1;
			for (int y = space + 1; y < space + size; y++) {
				// A red channel under 250 counts as drawn; top and bottom keep the first and last
				// such rows.
				if (new Color(image.getRGB(x, y)).getRed() < 250) {
					if (top < 0)
						top = y;
					bottom = y;
				}
			}
			assertTrue(top > 0);
			assertTrue(bottom - top > 5);
		} finally {
			// Disposed in finally, so the window closes even when an assertion fails.
			frame.dispose();
		}
	}
}
