/*
 * Writes a small HTML page to a temporary folder and starts TextComponentInspectionSideBySide with
 * the page's file URI. That opens two frames, each holding an editor pane inside a scroll pane.
 * The test tells the raw pane from the rendered one by content type and waits for the rendered
 * document to load. It then selects text in the raw pane and counts bluish pixels in the rendered
 * pane before and after.
 */
package sandbox;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextComponentInspectionSideBySideTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * The page the first argument names is shown raw and rendered, and a selection in the raw pane
	 * is highlighted in the rendered one.
	 */
	@Test
	public void showsPageAndHighlightsSelection() throws Exception {
		final File page = folder.newFile("page.html");
		Files.write(page.toPath(), "<html><body><h1>Title</h1><p>Some <b>bold</b> text.</p></body></html>\n".getBytes(StandardCharsets.UTF_8));
		final List<JFrame> frames = Sandbox.start(() -> TextComponentInspectionSideBySide.main(new String[] { page.toURI().toString() }));
		try {
			final JEditorPane first = pane(frames.get(0)), second = pane(frames.get(1));
			// The order of the two frames is not relied on; only the pane whose content type is
			// text/plain is taken as raw.
			final boolean firstIsRaw = "text/plain".equals(first.getContentType());
			final JEditorPane raw = firstIsRaw ? first : second, rendered = firstIsRaw ? second : first;
			assertTrue(raw.getText().contains("<h1>Title</h1>"));
			// setPage loads HTML in the background.
			for (int i = 0; i < 50 && rendered.getDocument().getLength() == 0; i++)
				Thread.sleep(100);
			// If the page has not loaded within the 50 x 100 ms wait, the document is still empty
			// and this check fails.
			assertTrue(rendered.getDocument().getText(0, rendered.getDocument().getLength()).contains("Some bold text."));
			final Sandbox.Pixels highlight = (Color c) -> c.getBlue() > c.getRed() + 40;
			final int before = Sandbox.count(Sandbox.paint(rendered, 500, 200), 0, 0, 500, 200, highlight);
			// Selects raw offsets 0 to 8; the highlight in the rendered pane comes only from the
			// program reacting to this selection.
			SwingUtilities.invokeAndWait(() -> raw.select(0, 8));
			// At least 200 more bluish pixels must appear once the selection is made.
			assertTrue(Sandbox.count(Sandbox.paint(rendered, 500, 200), 0, 0, 500, 200, highlight) > before + 200);
		}
		finally {
			Sandbox.dispose(frames);
		}
	}
	
	/**
	 * Expects the first child of the content pane to be a JScrollPane whose viewport view is the
	 * editor pane.
	 */
	private static JEditorPane pane(final JFrame frame) {
		return (JEditorPane) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
	}
}
