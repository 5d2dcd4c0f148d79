package sandbox;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CompositeTestTest {
	
	/**
	 * The window paints through Swing's back buffer without an error, and each of the five rows,
	 * the SwingX Darken one last, has its text.
	 */
	@Test
	public void paintsAllFiveRows() throws Exception {
		final List<JFrame> frames = Sandbox.start(() -> CompositeTest.main(new String[0]));
		try {
			final CompositeTest test = (CompositeTest) Sandbox.center(frames.get(0));
			SwingUtilities.invokeAndWait(() -> test.paintImmediately(0, 0, test.getWidth(), test.getHeight()));
			final BufferedImage image = Sandbox.paint(test, 800, 500);
			for (int row = 0; row < 5; row++) {
				final int baseline = 90 + 90 * row;
				assertTrue("row " + row, Sandbox.count(image, 20, baseline - 80, 200, baseline + 5, (Color c) -> c.getRed() < 200) > 500);
			}
		}
		finally {
			Sandbox.dispose(frames);
		}
	}
}
