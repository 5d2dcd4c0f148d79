package fr.sydemex.codeglimpse.util.pdf.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.JEditorPane;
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

	@Test
	public void mainShowsTheLocalImageGiven() throws Exception {
		final String image = "examples/pdf/complex/states.png";
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JDFView.main(new String[] { image });
			}
		});
		Frame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && findPane(f) != null) {
				frame = f;
			}
		}
		assertNotNull(frame);
		try {
			JEditorPane pane = findPane(frame);
			assertTrue(pane.getText().contains(new File(image).toURI().toString()));
			// The pane grows to the 400 x 240 image once it is read.
			long end = System.currentTimeMillis() + 5000;
			while (pane.getPreferredSize().width < 400 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue(pane.getPreferredSize().width >= 400 && pane.getPreferredSize().height >= 240);
		}
		finally {
			frame.dispose();
		}
	}
}
