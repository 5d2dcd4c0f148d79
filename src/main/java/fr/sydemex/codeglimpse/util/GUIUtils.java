package fr.sydemex.codeglimpse.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Small helpers for colors, rectangles, windows and keyboard listening.
 */
public class GUIUtils {

	/**
	 * A key listener that also hears each physical press once, and each press and auto-repeat.
	 */
	public interface AdvancedKeyListener extends KeyListener {
		/** Called once per physical press of a key. */
		public void keyPressedOnce(KeyEvent e);

		/** Called on the press of a key and on each of its auto-repeats. */
		public void keyRepeated(KeyEvent e);
	}

	/**
	 * Milliseconds a release waits for the press that follows it when X11 auto-repeats a held key.
	 */
	private static final int REPEAT_RELEASE_DELAY = 40;

	/**
	 * Makes the listener hear keys application-wide, whichever component has the focus.
	 * @param component if non-null, only the keys sent to this component or its children are heard.
	 * @param consume whether the keys heard are kept from the focused component.
	 */
	public static void addAdvancedKeyListener(final Component component, final AdvancedKeyListener listener, final boolean consume) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			HashSet<Integer> pressed = new HashSet<Integer>();
			HashMap<Integer, Timer> pendingReleases = new HashMap<Integer, Timer>();

			@Override
			public boolean dispatchKeyEvent(final KeyEvent e) {
				if (component != null && !SwingUtilities.isDescendingFrom(e.getComponent(), component))
					return false;
				final Integer code = e.getKeyCode();
				switch (e.getID()) {
				case KeyEvent.KEY_PRESSED:
					Timer pending = pendingReleases.remove(code);
					if (pending != null)
						pending.stop();
					if (pressed.add(code))
						listener.keyPressedOnce(e);
					listener.keyPressed(e);
					listener.keyRepeated(e);
					break;
				case KeyEvent.KEY_RELEASED:
					// An auto-repeat arrives as a release directly followed by a press: the release
					// is only passed on if no press of the same key follows it.
					Timer timer = new Timer(REPEAT_RELEASE_DELAY, new ActionListener() {
						public void actionPerformed(ActionEvent a) {
							pendingReleases.remove(code);
							pressed.remove(code);
							listener.keyReleased(e);
						}
					});
					timer.setRepeats(false);
					Timer previous = pendingReleases.put(code, timer);
					if (previous != null)
						previous.stop();
					timer.start();
					break;
				case KeyEvent.KEY_TYPED:
					listener.keyTyped(e);
					break;
				}
				if (consume)
					e.consume();
				return consume;
			}
		});
	}

	/**
	 * The color with its alpha multiplied by factor, kept within 0..255.
	 */
	public static Color multiplyAlpha(Color color, float factor) {
		int alpha = Math.max(0, Math.min(255, Math.round(color.getAlpha() * factor)));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/**
	 * The color between color1 (t = 0) and color2 (t = 1), alpha included; t is kept within 0..1.
	 */
	public static Color mix(Color color1, Color color2, float t) {
		t = Math.max(0, Math.min(1, t));
		return new Color(mix(color1.getRed(), color2.getRed(), t), mix(color1.getGreen(), color2.getGreen(), t),
				mix(color1.getBlue(), color2.getBlue(), t), mix(color1.getAlpha(), color2.getAlpha(), t));
	}

	private static int mix(int a, int b, float t) {
		return Math.round(a + (b - a) * t);
	}

	/**
	 * Centers the window on the primary screen, keeping its size.
	 */
	public static void centerOnPrimaryScreen(Window window) {
		centerOnPrimaryScreen(window, window.getWidth(), window.getHeight());
	}

	/**
	 * Gives the window this size and centers it on the primary screen.
	 */
	public static void centerOnPrimaryScreen(Window window, int width, int height) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		window.setBounds(screen.x + (screen.width - width) / 2, screen.y + (screen.height - height) / 2, width, height);
	}

	/**
	 * A copy of r grown by h on the left and right and by v on the top and bottom (negative values shrink it).
	 */
	public static Rectangle2D growRectangle(Rectangle2D r, double h, double v) {
		return new Rectangle2D.Double(r.getX() - h, r.getY() - v, r.getWidth() + 2 * h, r.getHeight() + 2 * v);
	}

	/**
	 * A copy of r moved by dx and dy, its width grown by dw and its height by dh.
	 */
	public static Rectangle2D growAndTranslateRectangle(Rectangle2D r, double dx, double dy, double dw, double dh) {
		return new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth() + dw, r.getHeight() + dh);
	}
}
