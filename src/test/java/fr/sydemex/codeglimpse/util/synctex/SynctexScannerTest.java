package fr.sydemex.codeglimpse.util.synctex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexEOFException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexErrorException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexNotOKException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parsing and queries on examples/pdf/simple (made by pdflatex -synctex=1): on page 1 the point
 * (189,434) lies on a line of words from source line 29, lines 4 and 28 of the source are blank.
 */
public class SynctexScannerTest {

	private static final String PDF = "examples/pdf/simple/simple.pdf";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static float boxV(String key, int h, int v) {
		return SynctexEngine.editorQuery(key, 1, h, v).getFirst().getNode().nodeBoxVisibleV();
	}

	/**
	 * The gzipped file and the same file unzipped give the same answers both ways.
	 */
	@Test
	public void gzippedAndPlainFilesGiveTheSameAnswers() throws Exception {
		File plain = new File(folder.getRoot(), "simple.synctex");
		InputStream in = new GZIPInputStream(new FileInputStream(PDF.replace(".pdf", ".synctex.gz")));
		OutputStream out = new FileOutputStream(plain);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
		SynctexEngine.initSynctexScanner("gz", PDF);
		SynctexEngine.initSynctexScanner("plain", new File(folder.getRoot(), "simple.pdf").getPath());

		for (String key : new String[] { "gz", "plain" }) {
			LinkedList<SynctexEditorQueryResult> edit = SynctexEngine.editorQuery(key, 1, 189, 434);
			assertEquals(29, edit.getFirst().getLine());
			assertTrue(edit.getFirst().getLatexFileName().endsWith("/simple.tex"));
			LinkedList<SynctexViewerQueryResult> view = SynctexEngine.viewerQuery(key, "simple.tex", 33, 0);
			assertEquals(2, view.size());
			assertEquals(1, view.getFirst().getPage());
		}
		assertEquals(SynctexEngine.viewerQuery("gz", "simple.tex", 33, 0).getLast().boxVisibleV(),
				SynctexEngine.viewerQuery("plain", "simple.tex", 33, 0).getLast().boxVisibleV(), 0f);
	}

	/**
	 * A point in the gap between two lines of a paragraph gives the closer line, and a point
	 * over words gives the box that holds them.
	 */
	@Test
	public void pointBetweenTwoLinesGivesTheCloserLine() throws Exception {
		SynctexEngine.initSynctexScanner("between", PDF);
		float upper = boxV("between", 189, 434);
		float lower = boxV("between", 189, 448);
		assertTrue(upper < lower);
		assertTrue(upper - 434 > 0 && upper - 434 < 4);
		assertEquals(upper, boxV("between", 189, 440), 0f);
		assertEquals(lower, boxV("between", 189, 442), 0f);
	}

	/**
	 * A blank source line or an unknown file gives no box; the recorded name that a PDF query
	 * gives leads back to a box holding the point.
	 */
	@Test
	public void sourceLineWithNoNodeGivesNothing() throws Exception {
		SynctexEngine.initSynctexScanner("lines", PDF);
		assertNull(SynctexEngine.viewerQuery("lines", "simple.tex", 4, 0));
		assertNull(SynctexEngine.viewerQuery("lines", "simple.tex", 28, 0));
		assertNull(SynctexEngine.viewerQuery("lines", "other.tex", 29, 0));

		SynctexEditorQueryResult edit = SynctexEngine.editorQuery("lines", 1, 189, 434).getFirst();
		LinkedList<SynctexViewerQueryResult> view = SynctexEngine.viewerQuery("lines", edit.getLatexFileName(), edit.getLine(), 0);
		assertNotNull(view);
		SynctexViewerQueryResult box = view.getFirst();
		assertTrue(box.boxVisibleH() <= 189 && 189 <= box.boxVisibleH() + box.boxVisibleWidth());
		assertTrue(box.boxVisibleV() - box.boxVisibleHeight() <= 434 && 434 <= box.boxVisibleV());
	}

	/**
	 * A file that is no SyncTeX file, one cut short and one with a broken record are refused.
	 */
	@Test
	public void badFilesThrow() throws Exception {
		String head = "SyncTeX Version:1\nInput:1:a.tex\nOutput:pdf\nMagnification:1000\nUnit:1\nX Offset:0\nY Offset:0\nContent:\n";
		assertParseThrows("%PDF-1.5\n", SynctexNotOKException.class);
		assertParseThrows(head + "{1\n(1,2:100,200:300,10,2\n", SynctexEOFException.class);
		assertParseThrows(head + "{1\n(1,two:100,200:300,10,2\n)\n}1\nPostamble:\n", SynctexErrorException.class);
	}

	private static void assertParseThrows(String text, Class<? extends SynctexException> expected) throws Exception {
		SynctexScanner scanner = new SynctexScanner(new ByteArrayInputStream(text.getBytes("UTF-8")), "x.synctex", "x.pdf");
		try {
			scanner.parse();
			fail("no " + expected.getSimpleName());
		} catch (SynctexException e) {
			assertEquals(expected, e.getClass());
		}
	}
}
