package fr.sydemex.codeglimpse.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fr.sydemex.codeglimpse.scheduler.Task;

/**
 * The editors align two texts with applyDiffWith and read the links of each character from the
 * index mapping.
 */
public class StringOperationsTest {

	/**
	 * An insertion, a deletion and a moved block: the final text is the second one, kept and moved
	 * characters stay linked to the same characters, deleted ones to none.
	 */
	@Test
	public void applyDiffWithKeepsUnchangedCharactersLinked() {
		String a = "MOVED kept text here, zzz, the end";
		String b = "kept text here, MOVED the new end";
		StringOperations so = new StringOperations(a, 100);
		so.applyDiffWith(b, false);
		assertEquals(b, so.getFinalString());
		IndexMap map = so.getIndexMapping();
		for (String word : new String[] {"kept text here, ", "MOVED", " the", " end"})
			for (int k = 0; k < word.length(); k++)
				assertEquals(word + " " + k, "[" + (b.indexOf(word) + k) + "]",
						map.getEndIndices(a.indexOf(word) + k).getIndexArray(false).toString());
		for (int k = 0; k < 3; k++) {
			assertNull(map.getEndIndices(a.indexOf("zzz") + k));
			assertNull(map.getStartIndices(b.indexOf("new") + k));
		}
	}

	/**
	 * Mapping an index a second time merges the two end sets without changing the single-index set
	 * shared by every mapping.
	 */
	@Test
	public void secondMappingOfAnIndexLeavesSharedSetsAlone() {
		IndexMap map = new IndexMap(100);
		map.map(2, 5);
		map.map(2, 8);
		assertEquals("[5, 8]", map.getEndIndices(2).getIndexArray(true).toString());
		assertEquals("[5]", IndexSet.create(5).getIndexArray(false).toString());
	}

	/**
	 * replaceAll goes on after each replacement: a replacement that matches again, or an empty
	 * match, does not loop; in a range, adjacent matches and one at the range end are replaced.
	 */
	@Test(timeout = 10000)
	public void replaceAllReplacesEachMatchOnce() {
		StringOperations so = new StringOperations("a  b \t c", 100);
		so.replaceAll("\\s+", " ");
		assertEquals("a b c", so.getFinalString());
		so = new StringOperations("axxbx", 100);
		so.deleteAll("x*");
		assertEquals("ab", so.getFinalString());
		so = new StringOperations("a,,b,", 100);
		so.replaceAll(",", ";", 0, 5);
		assertEquals("a;;b;", so.getFinalString());
	}

	/** A case-insensitive diff ends on the given text, with its own case. */
	@Test
	public void applyDiffWithIgnoringCaseKeepsTheTextsCase() {
		StringOperations so = new StringOperations("hello", 100);
		so.applyDiffWith("Hello World", true);
		assertEquals("Hello World", so.getFinalString());
	}

	/**
	 * The text that LatexStringOperations gives for a LaTeX code, by the editor's cleanup or by
	 * the block pass.
	 */
	static String latex(String code, boolean editorCleanup) {
		LatexStringOperations ops = new LatexStringOperations(code, new Task("test", "test") {
			public void run() {}
		}, 1000);
		if (editorCleanup)
			ops.cleanupLatexCode(true);
		else
			ops.cleanBlocksAndCommands();
		return ops.getFinalString();
	}

	/**
	 * Captions are numbered by their own float (another float's caption keeps its text), an
	 * escaped percent sign is text, and a label before the first subsection takes the section's
	 * number.
	 */
	@Test(timeout = 10000)
	public void latexCleanupNumbersWhatTheDocumentNumbers() {
		String s = latex("\\begin{figure}\\caption{A}\\end{figure}\n"
				+ "\\begin{table}\\caption{T}\\end{table}\n"
				+ "\\begin{algorithm}\\caption{Steps}\\end{algorithm}\n"
				+ "\\begin{figure}\\caption{B}\\end{figure}\n", true);
		assertTrue(s, s.contains("Table 1: T") && s.contains("Steps") && s.contains("Figure 2: B"));
		s = latex("\\section{One}\\label{one}\n\\subsection{Intro}\nGrows 5\\% a year, see \\ref{one}.\n"
				+ "\\section{Two}\n\\subsection{Intro}\n", true);
		assertTrue(s, s.contains("1.1 Intro") && s.contains("2.1 Intro"));
		assertTrue(s, s.contains("a year, see 1.\n"));
	}

	/**
	 * The block pass keeps a formatting command's text and an unnumbered caption's text, and
	 * takes a starred section or a footnote with a space before its brace.
	 */
	@Test(timeout = 10000)
	public void latexBlockPassKeepsTheText() {
		String s = latex("\\section*{Intro}\nSome \\textbf{bold} text\\footnote {note}.\n"
				+ "\\begin{algorithm}\\caption{Steps}\\end{algorithm}\n", false);
		assertTrue(s, s.contains("Intro") && s.contains("bold") && s.contains("note") && s.contains("Steps"));
	}
}
