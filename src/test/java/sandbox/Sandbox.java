package sandbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** What the sandbox tests share: starting a program, pressing its keys and looking at what it paints. */
public final class Sandbox {
	
	/** A pixel test. */
	interface Pixels {
		boolean match(Color c);
	}
	
	/** Runs a program's main on the event thread and returns the frames it opened. */
	static List<JFrame> start(final Runnable main) throws Exception {
		final List<Frame> before = Arrays.asList(Frame.getFrames());
		SwingUtilities.invokeAndWait(main);
		final List<JFrame> opened = new ArrayList<JFrame>();
		for (final Frame frame : Frame.getFrames())
			if (!before.contains(frame) && frame.isDisplayable()) opened.add((JFrame) frame);
		return opened;
	}
	
	/** Closes the frames without ending the program. */
	static void dispose(final List<JFrame> frames) {
		for (final JFrame frame : frames)
			frame.dispose();
	}
	
	/** The component in the center of the frame. */
	static Component center(final JFrame frame) {
		return ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}
	
	/** The first button (or checkbox) under the container with this text. */
	public static AbstractButton button(final Container container, final String text) {
		for (final Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if (c instanceof Container) {
				final AbstractButton b = button((Container) c, text);
				if (b != null) return b;
			}
		}
		return null;
	}
	
	/** The component, at the given size, paints itself on the event thread into an image. */
	static BufferedImage paint(final JComponent component, final int width, final int height) throws Exception {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			component.setSize(width, height);
			final Graphics2D g = image.createGraphics();
			component.paint(g);
			g.dispose();
		});
		return image;
	}
	
	/** Number of pixels of the box (x0, y0)-(x1, y1), ends excluded, that match. */
	static int count(final BufferedImage image, final int x0, final int y0, final int x1, final int y1, final Pixels test) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (test.match(new Color(image.getRGB(x, y)))) n++;
		return n;
	}
	
	static final Pixels DARK = new Pixels() {
		public boolean match(final Color c) {
			return c.getRed() + c.getGreen() + c.getBlue() < 3 * 128;
		}
	};
	
	/**
	 * Gives the tests a key manager of their own, so that the key listeners that other tests'
	 * programs left behind (they keep the keys they hear) are not in the way. Returns the one to
	 * put back.
	 */
	public static KeyboardFocusManager ownKeys() {
		final KeyboardFocusManager previous = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager());
		return previous;
	}
	
	/** Presses and releases the key, as a user would, application-wide. */
	static void press(final int keyCode) throws Exception {
		final JPanel source = new JPanel();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				final KeyboardFocusManager keys = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				keys.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
				keys.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			}
		});
		Thread.sleep(100); // the release is passed on once no auto-repeat follows it
	}
}
