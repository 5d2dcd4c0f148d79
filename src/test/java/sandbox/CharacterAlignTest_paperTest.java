package sandbox;

import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CharacterAlignTest_paperTest {
	
	/**
	 * "Fine align" does not throw, before or after "Visual bounds align", and then makes the
	 * overlays of the third column match better.
	 */
	@Test
	public void fineAlign() throws Exception {
		final List<JFrame> frames = Sandbox.start(() -> CharacterAlignTest_paper.main(new String[0]));
		try {
			final CharacterAlignTest_paper app = (CharacterAlignTest_paper) Sandbox.center(frames.get(0));
			SwingUtilities.invokeAndWait(() -> Sandbox.button(frames.get(0), "Fine align").doClick());
			SwingUtilities.invokeAndWait(() -> Sandbox.button(frames.get(0), "Visual bounds align").doClick());
			final int mismatch = Sandbox.count(Sandbox.paint(app, 800, 500), 480, 100, 760, 340, CharacterAlignTestTest.MISMATCH);
			SwingUtilities.invokeAndWait(() -> Sandbox.button(frames.get(0), "Fine align").doClick());
			assertTrue(Sandbox.count(Sandbox.paint(app, 800, 500), 480, 100, 760, 340, CharacterAlignTestTest.MISMATCH) < mismatch);
		}
		finally {
			Sandbox.dispose(frames);
		}
	}
}
