/*
 * Drives the sandbox morphing window end to end: start runs AnimationTest.main on the event thread
 * and takes the last frame AWT lists, and each test then reads the window's fields directly. The
 * waits poll one shared five-second deadline. press sends synthetic mouse events to the Animate
 * button, and paint renders the component into an image on the event thread, so that two states of
 * the text can be compared pixel by pixel.
 */
package sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The sandbox morphing window, started through its main method.
 */
public class AnimationTestTest {

	/**
	 * Holding "Animate" brings the painted text to the second layout; releasing it brings it back.
	 */
	@Test
	public void holdingTheButtonMorphsTheText() throws Exception {
		JFrame frame = start();
		try {
			final AnimationTest anim = (AnimationTest) frame.getContentPane().getComponent(0);
			JButton animate = (JButton) ((JPanel) frame.getContentPane().getComponent(1)).getComponent(0);
			// One deadline covers every wait in the test, so a value that never reaches its goal
			// ends the loops after five seconds and the assertions below fail instead of hanging.
			long end = System.currentTimeMillis() + 5000;
			// An empty animchars means no layout has been inspected yet, so painting now would
			// compare images with no text.
			while (anim.animchars.isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			BufferedImage before = paint(anim);
			press(animate, MouseEvent.MOUSE_PRESSED);
			// The held button drives t_anim up, and the loop waits until it reaches at least 1,
			// the second layout.
			while (anim.t_anim.get() < 1 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			BufferedImage after = paint(anim);
			press(animate, MouseEvent.MOUSE_RELEASED);
			while (anim.t_anim.get() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			// After the release the value must be back at exactly 0; if the deadline ran out first
			// it is still above 0 and the test fails here.
			assertEquals(0, anim.t_anim.get(), 0);
			int differing = 0;
			for (int y = 0; y < before.getHeight(); y++)
				for (int x = 0; x < before.getWidth(); x++)
					if (before.getRGB(x, y) != after.getRGB(x, y))
						differing++;
			// More than 1000 pixels must differ between the two layouts, so a morph that moves
			// only a few pixels fails.
			assertTrue(differing > 1000);
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Inspecting the layout again, as each resize does, finds the glyphs already made for the same
	 * character and font.
	 */
	@Test
	public void inspectingAgainReusesTheGlyphs() throws Exception {
		JFrame frame = start();
		try {
			final AnimationTest anim = (AnimationTest) frame.getContentPane().getComponent(0);
			long end = System.currentTimeMillis() + 5000;
			while (anim.animchars.isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			final int[] sizes = new int[2];
			// The glyph cache and inspectLayout are used on the event thread, and the array
			// carries the two sizes out of the Runnable.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					sizes[0] = anim.glyphs.size();
					anim.inspectLayout(anim.editor1, anim.editor2);
					sizes[1] = anim.glyphs.size();
				}
			});
			assertTrue(sizes[0] > 0);
			// Equal sizes mean the second inspection added no glyph for a character and font it
			// had already seen.
			assertEquals(sizes[0], sizes[1]);
		} finally {
			frame.dispose();
		}
	}

	/** Starts the program as its main does, and gives its window. */
	private static JFrame start() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				AnimationTest.main(new String[0]);
			}
		});
		// This relies on the window main just opened being the last one in the list.
		Frame[] frames = Frame.getFrames();
		return (JFrame) frames[frames.length - 1];
	}

	private static BufferedImage paint(final Component c) throws Exception {
		// The image takes the component's current size, so the component must already be laid out
		// with a nonzero width and height, or BufferedImage throws.
		final BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.paint(image.getGraphics());
			}
		});
		return image;
	}

	private static void press(final Component button, final int id) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A left-button event at (5, 5) with a click count of 1, dispatched straight to
				// the button, so no real mouse is needed.
				button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}
}
