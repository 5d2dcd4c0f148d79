package fr.sydemex.codeglimpse;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.sydemex.codeglimpse.util.Copy;
import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

/**
 * The LaTeX editor compiles its code with pdflatex and shows the PDF beside it: each edit is
 * compiled again, and a LaTeX error shows the error PDF.
 */
public class LatexEditorDemoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Polls the condition for at most a minute. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.call())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	static void setText(final JTextComponent code, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				code.setText(text);
			}
		});
	}

	/**
	 * The job: the first example is compiled and shown, an edit shows up in the PDF, and a LaTeX
	 * error shows the error PDF.
	 */
	@Test
	public void compilesEachEditAndShowsItsPdf() throws Exception {
		final LatexEditorDemo demo = new LatexEditorDemo();
		demo.setSize(Constants.LATEX_DEMO_SIZE);
		demo.setVisible(true);
		// The editor starts its scheduler on its first paint, which Xvfb does not always ask for
		// when a window opens where another one was closed.
		demo.repaint();
		try {
			final AbstractPDFView pdf = (AbstractPDFView) demo.getRenderedComponent();
			assertTrue(waitFor(() -> pdf.getPlainText().contains("Hello world!")));

			String code = demo.getCodeComponent().getText();
			setText(demo.getCodeComponent(), code.replace("Hello world!", "Edited text."));
			assertTrue(waitFor(() -> pdf.getPlainText().contains("Edited text.")));

			setText(demo.getCodeComponent(), code.replace("Hello world!", "\\undefinedcommand"));
			assertTrue(waitFor(() -> pdf.getPlainText().contains("could not be compiled")));
		} finally {
			demo.compiler.stopCompilerThread();
			demo.getScheduler().stop(true);
			demo.dispose();
		}
	}

	/**
	 * Before compiling, the example's folder is copied into its tmp folder (so that images
	 * resolve): only tmp itself is left out, not an entry named like its own folder.
	 */
	@Test
	public void copiesTheExampleFolderIntoItsTmpFolder() throws Exception {
		File doc = tmp.newFolder("doc");
		new File(doc, "figures/figures").mkdirs();
		new File(doc, "figures/figures/plot.png").createNewFile();
		File tmpDir = new File(doc, "tmp");
		Copy.copyFolder(doc, tmpDir);
		assertTrue(new File(tmpDir, "figures/figures/plot.png").exists());
		assertTrue(!new File(tmpDir, "tmp").exists());
	}
}
