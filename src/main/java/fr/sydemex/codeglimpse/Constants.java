/*
 * Holds the demo's shared settings: window sizes, refresh and animation constants, the key that
 * triggers a glimpse, the code font, and tables of example files. A static block registers
 * hand-written index mappings for two equation sources. Each mapping is keyed by the full
 * normalized text of its file, so a lookup needs exactly that text. Each example row starts with a
 * menu label, a content type and a file path, and any further entries are kept as plain strings.
 */
package fr.sydemex.codeglimpse;

import fr.sydemex.codeglimpse.editor.EditorCommons;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;

public class Constants {
	public static final Dimension HTML_DEMO_SIZE = new Dimension(806, 654);
	public static final Dimension LATEX_DEMO_SIZE = new Dimension(806, 654);
	public static final Dimension HTML_UIST_DEMO_SIZE = new Dimension(900, 700);
	public static final Dimension LATEX_UIST_DEMO_SIZE = new Dimension(900, 700);

	public static final int SCREEN_REFRESH_RATE = 60;
	public static final boolean FORCE_30HZ_REFRESH_RATE = false;
	public static final int GLIMPSE_KEY = KeyEvent.VK_ALT;
	public static final boolean GLIMPSE_TOGGLE = false;
	/**
	 * Not final, so it can be replaced at run time. An os.name containing "Mac" selects Courier at
	 * 20 points, and any other system gets Lucida Console at 13.
	 */
	public static Font CODE_FONT =  System.getProperty("os.name").contains("Mac")?new Font("Courier",Font.PLAIN,20):new Font("Lucida Console",Font.PLAIN,13);
	public static final int INDEXMAP_CAPACITY = 100000;
	public static final double NORMAL_ANIMATION_SPEED = 0.025;

	/**
	 * Maps a file's whole text to a table of int arrays. The key is the file contents with each
	 * tab replaced by three spaces and a newline appended, so a caller must normalize text the
	 * same way for a lookup to hit.
	 */
	public static HashMap<String, int[][]> manualMappings = new HashMap<String, int[][]>();
	static {
		int[][] eq1Mapping = { { 171 }, { 0 }, { 173 }, { 2 }, { 175 }, { 4 }, { 177 }, { 5 }, { 179 }, { 7 }, { 187 }, { 9 }, { 190 }, { 11 }, { 192 }, { 12 }, { 194 }, { 14 }, { 202 }, { 16 }, { 205 }, { 17 }, { 207 }, { 18 }, { 209 }, { 19 }, { 217 }, { 21 }, { 220 }, { 22 }, { 222 }, { 23 }, { 224 }, { 24 }, { 226 }, { 25 }, { 228 }, { 26 } };
		// The pdf copy is registered only when it exists on disk, while the uist copy below is
		// loaded without that check; both keys share the same table object.
		if (new File("examples/pdf/manual/eq1.tex").exists())
			manualMappings.put(EditorCommons.loadFile("examples/pdf/manual/eq1.tex").replaceAll("\t", "   ") + "\n", eq1Mapping);
		manualMappings.put(EditorCommons.loadFile("examples/uist/latex/manual/eq1.tex").replaceAll("\t", "   ") + "\n", eq1Mapping);

		// range(a, b) expands to every integer from a to b inclusive. For example, range(179, 182)
		// gives {179, 180, 181, 182}, so one slot can hold several values.
		int[][] eq2Mapping = { range(179, 182), { 0 }, { 185 }, { 2 }, { 187 }, { 3 }, { 189 }, { 4 }, { 191 }, { 5 }, { 193 }, { 6 }, range(195, 198), { 7 }, { 200 }, { 8 }, { 202 }, { 9 }, { 205 }, { 11 }, { 206 }, { 12 }, { 207 }, { 13 }, { 208 }, { 14 }, { 209 }, { 16 }, { 210 }, { 17 }, { 213 }, { 19 }, { 214 }, { 20 }, { 217 }, { 22 }, { 218 }, { 23 }, { 223 }, { 25 }, range(225, 228), { 27 }, { 242 }, { 29 }, range(243, 245), { 30 }, range(231, 236), { 32 }, { 237 }, { 33 }, { 238 }, { 34 }, range(248, 251), { 36 }, { 259 }, { 38 }, { 254 }, { 40 }, { 255 }, { 41 }, { 256 }, { 42 }, { 267 }, { 44 }, { 268 }, { 45 }, { 269 }, { 46 }, range(270, 273), range(48, 50), range(274, 279), { 52 }, { 280 }, { 53 }, { 281 }, { 55 }, range(282, 285), range(57, 59), range(286, 291), { 61 }, { 292 }, { 62 },
				{ 294 }, { 63 }, { 297 }, { 65 }, { 298 }, { 66 }, { 301 }, { 68 }, range(302, 307), { 69 }, { 308 }, { 70 } };
		if (new File("examples/pdf/manual/eq2.tex").exists())
			manualMappings.put(EditorCommons.loadFile("examples/pdf/manual/eq2.tex").replaceAll("\t", "   ") + "\n", eq2Mapping);
		manualMappings.put(EditorCommons.loadFile("examples/uist/latex/manual/eq2.tex").replaceAll("\t", "   ") + "\n", eq2Mapping);
	}

	/**
	 * Builds an ascending inclusive run of size to - from + 1, so range(5, 5) is {5} and range(5,
	 * 4) is empty. A to more than one below from gives a negative size, and new int[] throws
	 * NegativeArraySizeException.
	 */
	protected static int[] range(int from, int to) {
		int[] values = new int[to - from + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = from + i;
		}
		return values;
	}

	/**
	 * HTMLEditorDemo lists these rows by label in this order and loads row 0 at startup.
	 * "wiki/html" rows are converted to HTML before display, and "text/rtf" rows are shown through
	 * Swing's RTF editor kit.
	 */
	public static final String[][] HTML_EXAMPLES = {
			{ "HTML - list", "text/html", "./examples/html/shopping.html" },
			{ "HTML - table", "text/html", "./examples/html/table.html" },
			{ "HTML - jdf", "text/html", "./examples/html/jdf.html" },
			{ "HTML - form", "text/html", "examples/html/form.html" },
			{ "RTF - simple", "text/rtf", "./examples/rtf/simple.rtf" },
			{ "RTF - CV", "text/rtf", "./examples/rtf/cv.rtf" },
			{ "Wiki - Tholey", "wiki/html", "./examples/wiki/tholey.txt" },
			{ "HTML - video title", "text/html", "examples/video/title.html" },
			{ "HTML - camera ready video title 1", "text/html", "examples/video/title1.html" },
			{ "HTML - camera ready video title 2", "text/html", "examples/video/title2.html" },
			{ "HTML - video first html", "text/html", "examples/video/first-html.html" },
			{ "Wiki - video", "wiki/html", "examples/video/interaction-wiki-hack.txt" },
			{ "Wiki - pandnulf", "wiki/html", "examples/wiki/pandnulf.txt" },
			{ "HTML - course website", "text/html", "examples/video/class-website.html" },
			{ "HTML - course website (camera-ready)", "text/html", "examples/video/class-website-revised.html" },
			{ "RTF (big file)- video", "text/rtf", "examples/video/resume-thom.rtf" } };

	/**
	 * Rows append "key=value" strings after the path, and their count varies (the Elements row has
	 * an extra cp entry), so a fixed column count cannot be assumed.
	 */
	public static final String[][] HTML_UIST_EXAMPLES = {
			{ "HTML - Video Title", "text/html", "examples/uist/html/title2.html", "wp=yes", "fs=20" },
			{ "HTML - Your first HTML document", "text/html", "examples/uist/html/first-html.html", "wp=yes", "fs=20" },
			{ "HTML - HTML Table", "text/html", "examples/uist/html/tables.html", "wp=no", "fs=12" },
			{ "HTML - Elements", "text/html", "examples/uist/html/elements.html", "wp=no", "cp=yes", "fs=12" },
			{ "HTML - HTML Form", "text/html", "examples/uist/html/form.html", "wp=yes", "fs=20" },
			{ "HTML - Course Website", "text/html", "examples/uist/html/class-website-revised.html", "wp=no", "fs=20" },
			{ "Wiki - Interaction", "wiki/html", "examples/uist/html/interaction-wiki-hack.txt", "wp=yes", "fs=16" } };

	/**
	 * The fourth column is always "yes" or "no", and only the Two columns row adds a fifth entry,
	 * "IEEE".
	 */
	public static final String[][] LATEX_EXAMPLES = {
			{ "Simplest Latex ever", "text", "examples/pdf/simplest/simplest.tex", "no" },
			{ "Very Simple Latex", "text", "examples/pdf/verysimple/verysimple.tex", "no" },
			{ "Simple Latex", "text", "examples/pdf/simple/simple.tex", "no" },
			{ "Two columns", "text", "examples/pdf/examples/twocolumns.tex", "no", "IEEE" },
			{ "Book", "text", "examples/pdf/examples/book.tex", "no" },
			{ "Slides", "text", "examples/pdf/beamer/conftalk.tex", "no" },
			{ "Maths", "text", "examples/pdf/maths/maths.tex", "no" },
			{ "Equation 1", "text", "examples/pdf/manual/eq1.tex", "no" },
			{ "Equation 2", "text", "examples/pdf/manual/eq2.tex", "no" },
			{ "UIST Template", "text", "examples/pdf/uist/uistSample.tex", "yes" },
			{ "UIST Paper", "text", "examples/pdf/glimpse/codeglimpse.tex", "yes" },
			{ "UIST Paper - camera ready", "text", "examples/pdf/cameraready-gliimpse/codeglimpse.tex", "yes" },
			{ "UIST Paper II", "text", "examples/pdf/glimpse2/codeglimpse.tex", "yes" },
			{ "UIST talk", "text", "examples/pdf/talk/talk.tex", "no" },
	};

	/**
	 * The eq1 and eq2 paths here are the uist files the static block registers unconditionally in
	 * manualMappings, so these rows have mappings even when the pdf copies are absent.
	 */
	public static final String[][] LATEX_UIST_EXAMPLES = {
			{ "Simple Latex", "text", "examples/uist/latex/verysimple/verysimple.tex", "no", "wp=yes", "cp=yes", "fs=20" },
			{ "Equation 1", "text", "examples/uist/latex/manual/eq1.tex", "no", "wp=no", "cp=no", "fs=20" },
			{ "Equation 2", "text", "examples/uist/latex/manual/eq2.tex", "no", "wp=no", "cp=yes", "fs=20" },
			{ "Two columns", "text", "examples/uist/latex/examples/twocolumns.tex", "no", "IEEE", "wp=yes", "cp=yes", "fs=16" },
			{ "UIST Paper", "text", "examples/uist/latex/gliimpse/codeglimpse.tex", "yes", "wp=yes", "cp=yes", "fs=14" }, };
}
