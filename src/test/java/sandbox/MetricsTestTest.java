/*
 * Starts MetricsTest through its main, paints its center component at 800x450, and counts clearly
 * green pixels before and after clicking the "Underline metrics" checkbox.
 */
package sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MetricsTestTest {
	
	/** The underline metrics checkbox, off at the start, adds the green bands to the rows. */
	@Test
	public void checkboxShowsUnderlineMetrics() throws Exception {
		// Green must exceed both red and blue by more than 40, so gray text and its antialiased
		// edges do not count.
		final Sandbox.Pixels green = (Color c) -> c.getGreen() > c.getRed() + 40 && c.getGreen() > c.getBlue() + 40;
		final List<JFrame> frames = Sandbox.start(() -> MetricsTest.main(new String[0]));
		try {
			final MetricsTest test = (MetricsTest) Sandbox.center(frames.get(0));
			assertEquals(0, Sandbox.count(Sandbox.paint(test, 800, 450), 0, 0, 800, 450, green));
			SwingUtilities.invokeAndWait(() -> Sandbox.button(frames.get(0), "Underline metrics").doClick());
			// More than 4 x 800 green pixels is about four bands that span the full width.
			assertTrue(Sandbox.count(Sandbox.paint(test, 800, 450), 0, 0, 800, 450, green) > 4 * 800);
		}
		finally {
			Sandbox.dispose(frames);
		}
	}
}
