package fr.sydemex.codeglimpse.util;

import static org.junit.Assert.assertEquals;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The application-wide key listening that the editors' glimpse key and the sandbox keys rest on.
 */
public class GUIUtilsTest {

	/**
	 * An X11 auto-repeat (a release directly followed by a press of the same key) does not look
	 * like a release: a held key is pressed once, repeated on each press and released once.
	 */
	@Test
	public void autoRepeatIsNotARelease() throws Exception {
		final int[] counts = new int[3]; // pressed once, repeated, released
		// A manager of its own, so that listeners other tests' programs added (some keep the keys
		// they hear) are not in the way.
		KeyboardFocusManager previous = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager());
		try {
			GUIUtils.addAdvancedKeyListener(null, new GUIUtils.AdvancedKeyListener() {
				public void keyTyped(KeyEvent e) {}
				public void keyPressed(KeyEvent e) {}
				public void keyReleased(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_F7) counts[2]++; }
				public void keyPressedOnce(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_F7) counts[0]++; }
				public void keyRepeated(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_F7) counts[1]++; }
			}, false);
			final JPanel source = new JPanel();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					send(source, KeyEvent.KEY_PRESSED);
					for (int i = 0; i < 3; i++) {
						send(source, KeyEvent.KEY_RELEASED);
						send(source, KeyEvent.KEY_PRESSED);
					}
				}
			});
			Thread.sleep(200);
			assertEquals(1, counts[0]);
			assertEquals(4, counts[1]);
			assertEquals(0, counts[2]);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					send(source, KeyEvent.KEY_RELEASED);
				}
			});
			Thread.sleep(200);
			assertEquals(1, counts[2]);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					send(source, KeyEvent.KEY_PRESSED);
				}
			});
			assertEquals(2, counts[0]);
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
		}
	}

	private static void send(JPanel source, int id) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
				new KeyEvent(source, id, System.currentTimeMillis(), 0, KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED));
	}
}
