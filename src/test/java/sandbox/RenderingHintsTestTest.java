/*
 * Paints a RenderingHintsTest panel offscreen at 600x500 and checks that all eight rows have ink.
 * It then presses + six times through its own key manager and checks that the first row grew by
 * more than 20 percent.
 */
package sandbox;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class RenderingHintsTestTest {
	
	/**
	 * A channel sum under 600 means an average under 200, looser than the 128 of Sandbox.DARK, so
	 * light antialiased text still counts.
	 */
	static final Sandbox.Pixels INK = (Color c) -> c.getRed() + c.getGreen() + c.getBlue() < 3 * 200;
	
	/** Each of the eight rows has its text, and the + key makes the text larger. */
	@Test
	public void drawsRowsAndGrows() throws Exception {
		final KeyboardFocusManager previous = Sandbox.ownKeys();
		try {
			final RenderingHintsTest test = new RenderingHintsTest();
			BufferedImage image = Sandbox.paint(test, 600, 500);
			for (final int baseline : new int[] { 35, 70, 105, 140, 210, 245, 315, 350 })
				assertTrue("row at " + baseline, Sandbox.count(image, 20, baseline - 12, 300, baseline + 4, INK) > 150);
			// The band from y 15 to 45 holds the first row, whose baseline is 35.
			final int ink = Sandbox.count(image, 20, 15, 300, 45, INK);
			for (int i = 0; i < 6; i++)
				Sandbox.press(KeyEvent.VK_EQUALS);
			image = Sandbox.paint(test, 600, 500);
			assertTrue(Sandbox.count(image, 20, 15, 300, 45, INK) > ink * 1.2);
		}
		finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
}
