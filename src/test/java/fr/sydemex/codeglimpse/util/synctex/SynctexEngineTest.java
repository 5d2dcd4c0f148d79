package fr.sydemex.codeglimpse.util.synctex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SynctexEngine program queries examples/pdf/simple from the PDF to the source and back.
 */
public class SynctexEngineTest {

	/**
	 * The point of page 1 lies on words of source line 29, and source line 33 is spread over two
	 * lines of the page.
	 */
	@Test
	public void mainPrintsTheSourceLineAndThePageBoxes() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SynctexEngine.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("simple.tex at line 29"));
		assertTrue(text, text.contains("Found 2 result(s) for simple.tex at 33:0"));
		assertTrue(text, text.contains("At page 1, location "));
		assertTrue(text, !text.contains("not found"));
	}
}
