package fr.sydemex.codeglimpse.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The three mapping programs, run as their main methods run them.
 */
public class MappingJobsTest {

	@After
	public void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (JStringOperationsDebug.win != null)
				JStringOperationsDebug.win.dispose();
		});
		JStringOperationsDebug.win = null;
		JStringOperationsDebug.comp = null;
	}

	/** mapping.Test: the diff turns the first string into the second and March keeps its links. */
	@Test
	public void diffTestShowsTheDiffMapping() {
		fr.sydemex.codeglimpse.mapping.Test.diffTest();
		StringOperations op = JStringOperationsDebug.comp.ops;
		assertEquals("Blahblah March FebruaryApril2.", op.getFinalString());
		assertEquals("[9]", op.getIndexMapping().getEndIndices(18).getIndexArray(false).toString());
		assertEquals("[15]", op.getIndexMapping().getEndIndices(9).getIndexArray(false).toString());
	}

	/**
	 * StringOperations.main: the window shows, and paints, the mapping main printed, where the
	 * replaced range is linked to its replacement.
	 */
	@Test
	public void stringOperationsMainShowsTheReplacement() throws Exception {
		StringOperations.main(new String[0]);
		JStringOperationsDebug c = JStringOperationsDebug.comp;
		String s = c.ops.toString(false);
		assertTrue(s, s.contains("[REPLACE_THIS]->[WITH THAT]"));
		assertTrue(s, s.contains("[C]->[C]"));
		for (int i = 0; i < 100 && !c.layoutUpdated; i++)
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics()));
	}

	/** JStringOperationsDebug.main: hovering the A of Apple highlights the A it is linked to. */
	@Test
	public void hoveringACharacterHighlightsItsLinks() throws Exception {
		JStringOperationsDebug.main(new String[0]);
		JStringOperationsDebug c = JStringOperationsDebug.comp;
		for (int i = 0; i < 100 && !c.layoutUpdated; i++)
			Thread.sleep(20);
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			int y = c.getY0() + c.getYSpacing() + c.charHeight / 2;
			c.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, c.x0[10], y, 0, false));
			c.paint(img.createGraphics());
		});
		int y = c.getY0() + c.getYSpacing() * 2 + c.charHeight * 3 / 2;
		int x = c.x1[1] - c.charWidth / 2 + 2;
		assertEquals(c.bgHighlightColor.getRGB(), img.getRGB(x, y));
		assertNotEquals(c.bgHighlightColor.getRGB(), img.getRGB(c.x1[2] - c.charWidth / 2 + 2, y));
	}

	/** A closed mapping window asked for again for the same mapping shows again. */
	@Test
	public void closedWindowShowsAgain() throws Exception {
		StringOperations so = new StringOperations("AB", 10);
		JStringOperationsDebug.showDebugWindow(so);
		SwingUtilities.invokeAndWait(() -> JStringOperationsDebug.win.dispatchEvent(
				new WindowEvent(JStringOperationsDebug.win, WindowEvent.WINDOW_CLOSING)));
		assertFalse(JStringOperationsDebug.win.isVisible());
		assertTrue(JStringOperationsDebug.showDebugWindow(so).isVisible());
	}
}
