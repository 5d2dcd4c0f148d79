package sandbox;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CharacterAlignTestTest {
	
	/** Where only one of the two overlaid glyphs (red or blue) has ink. */
	static final Sandbox.Pixels MISMATCH = new Sandbox.Pixels() {
		public boolean match(final Color c) {
			return Math.abs(c.getRed() - c.getBlue()) > 80;
		}
	};
	
	/**
	 * The glyph in two fonts and overlaid: Fine align makes the overlays match better, and the
	 * right arrow key changes the character.
	 */
	@Test
	public void alignsAndChangesCharacter() throws Exception {
		final KeyboardFocusManager previous = Sandbox.ownKeys();
		try {
			final CharacterAlignTest app = new CharacterAlignTest();
			final BufferedImage before = Sandbox.paint(app, 800, 400);
			assertTrue(Sandbox.count(before, 10, 10, 130, 130, Sandbox.DARK) > 300);
			final int mismatch = Sandbox.count(before, 250, 10, 500, 130, MISMATCH);
			
			app.fineAlign();
			final BufferedImage aligned = Sandbox.paint(app, 800, 400);
			assertTrue(Sandbox.count(aligned, 250, 10, 500, 130, MISMATCH) < mismatch);
			
			Sandbox.press(KeyEvent.VK_RIGHT);
			final BufferedImage next = Sandbox.paint(app, 800, 400);
			int changed = 0;
			for (int x = 10; x < 130; x++)
				for (int y = 10; y < 130; y++)
					if (next.getRGB(x, y) != aligned.getRGB(x, y)) changed++;
			assertTrue(changed > 100);
		}
		finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
	
	/**
	 * Fine align starts with coarse steps: on "q" it finds a closer fit than a search by one-pixel
	 * steps alone.
	 */
	@Test
	public void coarseStepsFindACloserFit() throws Exception {
		final KeyboardFocusManager previous = Sandbox.ownKeys();
		try {
			final CharacterAlignTest app = new CharacterAlignTest();
			for (int i = 0; i < 5; i++)
				Sandbox.press(KeyEvent.VK_RIGHT); // "l" to "q"
			Sandbox.paint(app, 800, 400);
			final CharacterAlignTest.LeaningRectangle start = app.alignedBounds2_a;
			CharacterAlignTest.INITIAL_PIXEL_STEP = 1;
			app.alignedBounds2_a = app.fineAlign(app.ac1, app.ac2, start);
			final int onePixel = Sandbox.count(Sandbox.paint(app, 800, 400), 250, 10, 380, 130, MISMATCH);
			CharacterAlignTest.INITIAL_PIXEL_STEP = 8;
			app.alignedBounds2_a = app.fineAlign(app.ac1, app.ac2, start);
			assertTrue(Sandbox.count(Sandbox.paint(app, 800, 400), 250, 10, 380, 130, MISMATCH) < onePixel);
		}
		finally {
			CharacterAlignTest.INITIAL_PIXEL_STEP = 8;
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}
}
