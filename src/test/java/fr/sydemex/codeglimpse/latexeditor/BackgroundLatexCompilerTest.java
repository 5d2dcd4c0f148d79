package fr.sydemex.codeglimpse.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The LaTeX demos compile each edit with pdflatex (and bibtex for the "yes" rows) through
 * BackgroundLatexCompiler, and show the PDF only when the compiler says it is done.
 */
public class BackgroundLatexCompilerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BackgroundLatexCompiler compiler = new BackgroundLatexCompiler();

	@After
	public void stop() {
		compiler.stopCompilerThread();
	}

	/** Compiles as the demos do and waits, at most a minute, until the compiler is idle. */
	private void compileAndWait(File tex, boolean bibtex) throws InterruptedException {
		compiler.setSleepTime(20);
		compiler.startCompilerThread();
		compiler.compile(tex.getPath(), bibtex);
		for (int i = 0; i < 3000 && compiler.isWorking(); i++)
			Thread.sleep(20);
	}

	private void copyVerySimple() throws Exception {
		for (String name : new String[] { "verysimple.tex", "verysimple.bib" })
			Files.copy(new File("examples/pdf/verysimple", name).toPath(), new File(tmp.getRoot(), name).toPath());
	}

	/**
	 * The job: verysimple.tex compiles with bibtex, returns 0 and is done; bibtex wrote the
	 * bibliography that the last passes put into the PDF.
	 */
	@Test
	public void compilesVerySimpleWithBibtex() throws Exception {
		copyVerySimple();
		compileAndWait(new File(tmp.getRoot(), "verysimple.tex"), true);
		assertEquals(0, compiler.returnValue());
		assertTrue(compiler.compilationDone());
		assertTrue(new File(tmp.getRoot(), "verysimple.pdf").exists());
		assertTrue(new File(tmp.getRoot(), "verysimple.bbl").exists());
	}

	/**
	 * A LaTeX error stops the passes with pdflatex's non-zero exit code, and the build is not done
	 * (so the demos show the error PDF); without bibtex, bibtex does not run.
	 */
	@Test
	public void failedCompileIsNotDone() throws Exception {
		File tex = tmp.newFile("broken.tex");
		FileWriter out = new FileWriter(tex);
		out.write("\\documentclass{article}\n\\begin{document}\n\\undefinedcommand\n\\end{document}\n");
		out.close();
		compileAndWait(tex, false);
		assertFalse(compiler.isWorking());
		assertNotEquals(0, compiler.returnValue());
		assertFalse(compiler.compilationDone());
		assertFalse(new File(tmp.getRoot(), "broken.blg").exists());
	}

	/** A file name without a dot is passed to bibtex as it is, and the build still ends. */
	@Test
	public void compilesANameWithoutDotWithBibtex() throws Exception {
		copyVerySimple();
		compileAndWait(new File(tmp.getRoot(), "verysimple"), true);
		assertTrue(compiler.compilationDone());
		assertTrue(new File(tmp.getRoot(), "verysimple.bbl").exists());
	}
}
