package fr.sydemex.codeglimpse.animatedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The two animated-text programs, started through their main methods, and the component they
 * show.
 */
public class AnimatedTextProgramsTest {

	/**
	 * A component whose prerendering task exists but has not run yet draws the animation live.
	 */
	@Test
	public void componentPaintsLiveBeforeItsFramesArePrerendered() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JAnimatedText text = new JAnimatedText();
				text.setSize(100, 100);
				text.getAnimationPrerenderingTask();
				assertTrue(rightmostInkColumn(paint(text)) < 0);
			}
		});
	}

	/**
	 * Moving Test's slider to its end paints the second layout, whose characters are wider apart
	 * than the first one's (9 pixels instead of 7).
	 */
	@Test
	public void sliderMorphsOneLayoutIntoTheOther() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fr.sydemex.codeglimpse.animatedtext.Test.main(new String[0]);
			}
		});
		final JAnimatedText text = find(JAnimatedText.class);
		final JSlider slider = find(JSlider.class);
		try {
			final BufferedImage[] images = new BufferedImage[2];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					slider.setValue(0);
					images[0] = paint(text);
					slider.setValue(1000);
					images[1] = paint(text);
				}
			});
			int right0 = rightmostInkColumn(images[0]), right1 = rightmostInkColumn(images[1]);
			assertTrue(right0 > 0);
			assertTrue(right1 > right0 + 20);
		} finally {
			SwingUtilities.getWindowAncestor(text).dispose();
		}
	}

	/**
	 * Holding Test2's "Animate" button shows the animation, then the second text; releasing it
	 * goes back to the first.
	 */
	@Test
	public void holdingAnimateMorphsTextOneIntoTextTwoAndBack() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Test2.main(new String[0]);
			}
		});
		final Test2 anim = find(Test2.class);
		final AbstractButton animate = find(AbstractButton.class);
		try {
			assertEquals("Animate", animate.getText().trim());
			long end = System.currentTimeMillis() + 5000;
			while (anim.animtext.getRoot().children().isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			press(animate, MouseEvent.MOUSE_PRESSED);
			final BufferedImage[] midway = new BufferedImage[1];
			while (!anim.editor2.isVisible() && System.currentTimeMillis() < end) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (anim.animtext.isVisible() && midway[0] == null)
							midway[0] = paint(anim.animtext);
					}
				});
				Thread.sleep(10);
			}
			assertTrue(anim.editor2.isVisible());
			assertTrue(rightmostInkColumn(midway[0]) > 0);
			press(animate, MouseEvent.MOUSE_RELEASED);
			while (!anim.editor1.isVisible() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(anim.editor1.isVisible());
			assertEquals(0, anim.animtext.getT(), 0);

			// "Animate slowly" goes at a fifth of the speed; "Animate" is back to the normal one.
			AbstractButton slow = (AbstractButton) animate.getParent().getComponent(1);
			assertEquals("Animate slowly", slow.getText());
			double normal = tAfterHalfASecond(anim, animate), slowly = tAfterHalfASecond(anim, slow);
			assertTrue(normal + " " + slowly, slowly > 0 && slowly < normal / 3);
			assertEquals(normal, tAfterHalfASecond(anim, animate), 0.2);
		} finally {
			SwingUtilities.getWindowAncestor(anim).dispose();
		}
	}

	/** Holds the button for half a second, then lets it go and waits until t is back at 0; returns t when let go. */
	private static double tAfterHalfASecond(Test2 anim, AbstractButton button) throws Exception {
		press(button, MouseEvent.MOUSE_PRESSED);
		Thread.sleep(500);
		double t = anim.animtext.getT();
		press(button, MouseEvent.MOUSE_RELEASED);
		long end = System.currentTimeMillis() + 5000;
		while (anim.animtext.getT() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return t;
	}

	private static void press(final Component button, final int id) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static BufferedImage paint(Component c) {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(image.getGraphics());
		return image;
	}

	/** The rightmost column holding a dark pixel, or -1. */
	static int rightmostInkColumn(BufferedImage image) {
		for (int x = image.getWidth() - 1; x >= 0; x--)
			for (int y = 0; y < image.getHeight(); y++)
				if (new Color(image.getRGB(x, y)).getGreen() < 128)
					return x;
		return -1;
	}

	/** The first component of that class in the newest showing frame. */
	static <T> T find(Class<T> type) {
		Frame[] frames = Frame.getFrames();
		for (int i = frames.length - 1; i >= 0; i--) {
			if (frames[i].isDisplayable()) {
				T found = find(frames[i], type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
