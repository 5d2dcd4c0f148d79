package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JDFViewTest {

	private static JEditorPane findPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JEditorPane) {
				return (JEditorPane) child;
			}
			if (child instanceof Container) {
				JEditorPane p = findPane((Container) child);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The window opens at the size of the image given, even one that takes a while to read (a
	 * large noisy PNG).
	 */
	@Test
	public void mainShowsTheWholeLocalImageGiven() throws Exception {
		BufferedImage noise = new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < noise.getWidth(); x++)
			for (int y = 0; y < noise.getHeight(); y++)
				noise.setRGB(x, y, random.nextInt());
		File image = File.createTempFile("noise", ".png");
		image.deleteOnExit();
		ImageIO.write(noise, "png", image);

		List<Frame> before = Arrays.asList(Frame.getFrames());
		JDFView.main(new String[] { image.getPath() });
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f) && f.isVisible() && findPane(f) != null) {
				frame = (JFrame) f;
			}
		}
		assertNotNull(frame);
		try {
			assertTrue(findPane(frame).getText().contains(image.toURI().toString()));
			assertTrue(frame.getContentPane().getSize().toString(), frame.getContentPane().getWidth() >= 900 && frame.getContentPane().getHeight() >= 700);
		}
		finally {
			final JFrame shown = frame;
			SwingUtilities.invokeAndWait(() -> shown.dispose());
		}
	}
}
