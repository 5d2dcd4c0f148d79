package fr.sydemex.codeglimpse.uistdemos;

import static fr.sydemex.codeglimpse.HTMLEditorDemoTest.click;
import static fr.sydemex.codeglimpse.HTMLEditorDemoTest.item;
import static fr.sydemex.codeglimpse.HTMLEditorDemoTest.rendered;
import static fr.sydemex.codeglimpse.HTMLEditorDemoTest.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.sydemex.codeglimpse.Constants;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/**
 * The UIST HTML demo: each example row applies its wrap-paragraph, curved-path and font-size
 * options.
 */
public class HTMLEditorDemoTest {

	HTMLEditorDemo demo;

	int codeFontSize() {
		StyledDocument doc = (StyledDocument) demo.getCodeComponent().getDocument();
		return StyleConstants.getFontSize(doc.getCharacterElement(3).getAttributes());
	}

	@Test
	public void examplesApplyTheirOptions() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			demo = new HTMLEditorDemo();
			demo.setSize(Constants.HTML_UIST_DEMO_SIZE);
			demo.setVisible(true);
			// The editor starts its scheduler on its first paint, which Xvfb does not always ask for
			// when a window opens where another one was closed.
			demo.repaint();
		});
		try {
			waitIdle(demo);
			// row 0: wp=yes, fs=20
			assertTrue(rendered(demo).contains("From code to rendering"));
			assertEquals(20, codeFontSize());
			assertTrue(item(demo, "Animations", "Wrap paragraphs").isSelected() && demo.getAnimator().isBuildParagraphs());

			// row 3: wp=no, cp=yes, fs=12
			click(demo.getExampleMenu().getItem(3));
			waitIdle(demo);
			assertTrue(rendered(demo).contains("Heading 1"));
			assertEquals(12, codeFontSize());
			assertFalse(demo.getAnimator().isBuildParagraphs() || demo.getAnimatedText().getRoot().wrapParagraphs);
			assertFalse(item(demo, "Animations", "Build paragraphs").isSelected() || item(demo, "Animations", "Wrap paragraphs").isSelected());
			assertTrue(demo.getAnimatedText().getRoot().isCurvedPaths() && demo.getAnimatedText().getRoot().precisePaths);
			assertTrue(item(demo, "Animations", "Curved paths").isSelected() && item(demo, "Animations", "Precise paths").isSelected());

			// row 6, wiki text: wp=yes, fs=16, no cp, so the paths stay curved
			click(demo.getExampleMenu().getItem(6));
			waitIdle(demo);
			assertTrue(rendered(demo).contains("Interaction is the way"));
			assertEquals(16, codeFontSize());
			assertTrue(demo.getAnimator().isBuildParagraphs() && demo.getAnimatedText().getRoot().wrapParagraphs);
			assertTrue(demo.getAnimatedText().getRoot().isCurvedPaths());
		} finally {
			demo.getScheduler().stop(true);
			SwingUtilities.invokeAndWait(() -> demo.dispose());
		}
	}
}
