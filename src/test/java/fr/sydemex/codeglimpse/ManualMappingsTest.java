/*
 * Each example file is compiled with a background pdflatex thread in its own temporary folder, and
 * its PDF's plain text is extracted. Every mapping pair is then checked against both the code text
 * and that PDF text. The code text has to be built exactly as the mapping table's keys were, or
 * the lookup finds nothing.
 */
package fr.sydemex.codeglimpse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.sydemex.codeglimpse.editor.EditorCommons;
import fr.sydemex.codeglimpse.latexeditor.BackgroundLatexCompiler;
import fr.sydemex.codeglimpse.util.pdf.PDFOutlineExtractor;

/**
 * "Equation 1" and "Equation 2" are animated through Constants' hand-made mappings: the editor's
 * text of each file must be a key, and each pair must link the equation's characters in the code
 * to the same characters in the text of the PDF that pdflatex makes.
 */
public class ManualMappingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mappingsFallOnTheSameCharactersInCodeAndPdf() throws Exception {
		String[] files = { "examples/pdf/manual/eq1.tex", "examples/pdf/manual/eq2.tex",
				"examples/uist/latex/manual/eq1.tex", "examples/uist/latex/manual/eq2.tex" };
		BackgroundLatexCompiler compiler = new BackgroundLatexCompiler();
		compiler.setSleepTime(20);
		compiler.startCompilerThread();
		try {
			for (String file : files) {
				// Tabs become three spaces and a newline is appended; a key built any other way
				// makes get return null.
				String code = EditorCommons.loadFile(file).replaceAll("\t", "   ") + "\n";
				int[][] mapping = Constants.manualMappings.get(code);
				assertNotNull(file, mapping);

				// A fresh folder for each file, so the eq.pdf read below comes from this compile
				// and not from an earlier file's.
				File tex = new File(tmp.newFolder(), "eq.tex");
				Files.copy(new File(file).toPath(), tex.toPath());
				compiler.compile(tex.getPath(), false);
				// Polls every 20 ms for at most 3000 rounds, about a minute, and stops as soon as
				// the compiler is idle.
				for (int i = 0; i < 3000 && compiler.isWorking(); i++)
					Thread.sleep(20);
				assertTrue(file, compiler.compilationDone());
				PDFOutlineExtractor extractor = new PDFOutlineExtractor();
				extractor.load(new File(tex.getParentFile(), "eq.pdf").getPath());
				String pdf = extractor.getTextLines().getPlainText();
				extractor.close();

				// Rows come in pairs: an even row holds code indices and the next row the matching
				// PDF indices; no endpoint may be whitespace.
				for (int m = 0; m < mapping.length; m += 2) {
					for (int c : mapping[m])
						assertFalse(file + " code " + c, Character.isWhitespace(code.charAt(c)));
					for (int p : mapping[m + 1])
						assertFalse(file + " pdf " + p, Character.isWhitespace(pdf.charAt(p)));
					char c = code.charAt(mapping[m][0]);
					// Only a single-index code entry that is a letter, a digit or one of = + ( )
					// must be the same character in the PDF; for example, '=' must land on '='.
					if (mapping[m].length == 1 && (Character.isLetterOrDigit(c) || "=+()".indexOf(c) >= 0))
						assertEquals(file + " " + mapping[m][0], c, pdf.charAt(mapping[m + 1][0]));
				}
			}
		} finally {
			// Stopped in finally, so the thread ends even when an assertion fails.
			compiler.stopCompilerThread();
		}
	}
}
