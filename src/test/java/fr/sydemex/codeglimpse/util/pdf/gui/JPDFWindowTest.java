package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sandbox.Sandbox;

public class JPDFWindowTest {

	/** Clicks the component with the mouse, as a user does (a press takes the focus where it may). */
	static void click(final Component c) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		Thread.sleep(300);
	}

	/**
	 * Types the key where the keyboard focus is, as a user does, then waits until the window has
	 * handled it. A key manager of its own keeps the application-wide key listeners that other
	 * tests' programs left behind (they keep the keys they hear) out of the way.
	 */
	static void type(Window window, int key) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (window.getFocusOwner() == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		KeyboardFocusManager previous = Sandbox.ownKeys();
		try {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(new KeyEvent(window, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
			SwingUtilities.invokeAndWait(() -> {});
		}
		finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}

	/** The zoom buttons zoom, and Up/Down step through the files after a click on them. */
	@Test
	public void zoomsAndStepsThroughTheFiles() throws Exception {
		final JPDFWindow[] window = new JPDFWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new JPDFWindow(new String[] { "examples/pdf/verysimple/verysimple.pdf",
				"examples/pdf/complex/IConSwStates.pdf" }));
		JPDFWindow w = window[0];
		try {
			assertEquals("examples/pdf/verysimple/verysimple.pdf   (1 pages)", w.getTitle());
			assertTrue(w.pdfview.getPlainText().startsWith("1 Hello\nThis is a very simple document."));

			Dimension before = w.pdfview.getPreferredSize();
			click(Sandbox.button(w.getContentPane(), "zoom +"));
			assertTrue(w.pdfview.getPreferredSize().height > before.height);

			type(w, KeyEvent.VK_DOWN);
			assertEquals("examples/pdf/complex/IConSwStates.pdf   (2 pages)", w.getTitle());
			type(w, KeyEvent.VK_DOWN);
			assertEquals("examples/pdf/complex/IConSwStates.pdf   (2 pages)", w.getTitle());
			click(Sandbox.button(w.getContentPane(), "1:1"));
			type(w, KeyEvent.VK_UP);
			assertEquals("examples/pdf/verysimple/verysimple.pdf   (1 pages)", w.getTitle());
		}
		finally {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}

	/** The glyphs of the window's view give a space for an empty first character of a page. */
	@Test
	public void anEmptyFirstCharacterOfAPageGivesASpaceGlyph() throws Exception {
		final JPDFWindow[] window = new JPDFWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new JPDFWindow(new String[] { "src/test/resources/fr/sydemex/codeglimpse/util/pdf/lines.pdf" }));
		JPDFWindow w = window[0];
		try {
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(JDFViewTest.text(w.pdfview.getGlyphs()).startsWith("ab cd\nef\n"));
				fr.sydemex.codeglimpse.util.pdf.PDFTextLines.TextCharacter[] c = w.pdfview.textlines.getLinesForPage(1).get(0).getCharacters();
				c[0] = JDFViewTest.empty(c[0]);
				assertTrue(JDFViewTest.text(w.pdfview.getGlyphs()).startsWith(" b cd\nef\n"));
			});
		}
		finally {
			SwingUtilities.invokeAndWait(() -> w.dispose());
		}
	}
}
