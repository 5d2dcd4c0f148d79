/*
 * Paints a GlyphTest panel offscreen at 800x500 and checks that each of the five text rows has
 * more than 300 dark pixels. It then presses + five times through its own key manager and checks
 * that the top row's ink grew by more than 20 percent.
 */
package sandbox;

import static org.junit.Assert.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class GlyphTestTest {
	
	/** Each of the five rows has its text, and the + key makes the text larger. */
	@Test
	public void drawsRowsAndGrows() throws Exception {
		final KeyboardFocusManager previous = Sandbox.ownKeys();
		try {
			final GlyphTest test = new GlyphTest();
			BufferedImage image = Sandbox.paint(test, 800, 500);
			for (final int baseline : new int[] { 90, 135, 225, 315, 405 })
				assertTrue("row at " + baseline, Sandbox.count(image, 20, baseline - 25, 400, baseline + 8, Sandbox.DARK) > 300);
			// The band from y 60 to 100 holds the first row, whose baseline is 90.
			final int ink = Sandbox.count(image, 20, 60, 400, 100, Sandbox.DARK);
			for (int i = 0; i < 5; i++)
				Sandbox.press(KeyEvent.VK_EQUALS);
			image = Sandbox.paint(test, 800, 500);
			assertTrue(Sandbox.count(image, 20, 60, 400, 100, Sandbox.DARK) > ink * 1.2);
		}
		finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
}
