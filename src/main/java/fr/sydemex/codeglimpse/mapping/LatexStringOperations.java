package fr.sydemex.codeglimpse.mapping;

import fr.sydemex.codeglimpse.scheduler.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("RedundantString")
public class LatexStringOperations extends StringOperations {

	private static String[] symbols =
			{"\\infty",
					"\\Delta",
					"\\times ",
					"*",
					"\\pi",
					"\\sim",
					"\\ddot",
					"\\eta",
					"\\leq",
					"\\delta",
					"\\Lambda",
					"\\dots",
					"\\!",
					"\\,",
					"\\log",
					"\\in",
					"\\cdots",
					"\\vdots",
					"\\ddots",
					"\\sin",
					"\\lim",
					"\\rightarrow"
					};

	private static String[] repSymbols =
			{"1",
					"\u0001",
					"\u0002",
					"\u0003",
					"\u0019",
					"\u0018",
					"\u0001",
					"\u0011",
					"\u0014",
					"\u000e",
					"\u0003",
					". . .",
					"",
					" ",
					"log",
					"2",
					"\u0001 \u0001 \u0001",
					"...\n",
					". . .\n",
					"sin",
					"lim",
					"!"
					};

	private static HashMap<String, String> symbolsMap = new HashMap<>();

	private static String[] specials =
			{"fi",
					" & ",
					"~",
					"``",
					"''"
					};

	private static String[] repSpecials =
			{"\u0002",
					" ",
					" ",
					"\u00d4\u00e6\u00ec",
					"\u00d4\u00e6\u00ee"
					};

	private static HashMap<String, String> specialsMap = new HashMap<>();

	private static String[] IEEE_SEC_NUMBERS = 
		{
			"I.",
			"II.",
			"III.",
			"IV.",
			"V.",
			"VI.",
			"VII.",
			"VIII.",
			"IX.",
			"X.",
		};
	
	private static String[] IEEE_SUBSEC_NUMBERS = 
		{
			"A.",
			"B.",
			"C.",
			"D.",
			"E.",
			"F.",
			"G.",
			"H.",
			"I.",
			"J.",
		};
	

	static {
		for (int i = 0; i< Math.min(symbols.length, repSymbols.length); i++)
			symbolsMap.put(symbols[i], repSymbols[i]);
		for (int i = 0; i< Math.min(specials.length, repSpecials.length); i++)
			specialsMap.put(specials[i], repSpecials[i]);
	}

	private enum BlockTypes {
		SECTION, SUBSECTION, SUBSUBSECTION, FIGURE, EQUATION, TABLE;
	}


	private class BlockIndexes {
		int from = 0, to = 0;
		BlockTypes type = null;
		int num = -1;
		String text = "";
		int offset = 0;
		BlockIndexes(int from, int to, BlockTypes type, int num, String text) {
			this.from = from;
			this.to = to;
			this.type = type;
			this.num = num;
			this.text = text;
		}
		public boolean isInBlock(int index) {
			return from <= index && index <= to;
		}
		public String toString() {
			return type.name() + " block [from:" + from + ";to:" + to + "], num: " + num + ", text: " + text;
		}
		public void shift(int pos) {
			this.offset += pos;
		}
	}

	private ArrayList<BlockIndexes>	sectionsIndexes			= new ArrayList<>();
	private Hashtable<Integer, ArrayList<BlockIndexes>> subsectionsIndexes = new Hashtable<>();
	private Hashtable<Integer, Hashtable<Integer, ArrayList<BlockIndexes>>> subsubsectionsIndexes = new Hashtable<>();
	private ArrayList<BlockIndexes>	figuresIndexes		= new ArrayList<>();
	private ArrayList<BlockIndexes>	tablesIndexes		= new ArrayList<>();
	private ArrayList<BlockIndexes>	equationsIndexes	= new ArrayList<>();
	private Hashtable<String, Integer> labelsIndexes = new Hashtable<>();			// label text ->	position in file
	private Hashtable<String, String>	verbatimCache		= new Hashtable<>();
	private Hashtable<String, String>	labels				= new Hashtable<>();

	private Task task = null;

	private SectionNumbering sectionNumbering = SectionNumbering.NUMERIC;

	public enum SectionNumbering {
		NUMERIC, IEEE
	};

	
	
	public LatexStringOperations(String initialString, Task task,  int length) {
		super(initialString, length);

		// fill in indexes tables
		updateSectionsIndexes();
		updateSubsectionsIndexes();
		updateSubsubsectionsIndexes();
		updateFiguresIndexes();
		updateTablesIndexes();
		updateEquationsIndexes();
		updateLabelsIndexes();

		this.task = task;
	}

	/**
	 * @return the sectionNumbering
	 */
	public SectionNumbering getSectionNumbering() {
		return sectionNumbering;
	}

	/**
	 * @param sectionNumbering the sectionNumbering to set
	 */
	public void setSectionNumbering(SectionNumbering sectionNumbering) {
		this.sectionNumbering = sectionNumbering;
	}
	
	private String getSectionNumberString(int num) {
		switch (sectionNumbering) {
		case NUMERIC:
			return "" + num;
		case IEEE:
			return (num > 0 && num <= IEEE_SEC_NUMBERS.length) ? IEEE_SEC_NUMBERS[num-1] : ""+num;
		}
		return "" + num;
	}
	
	private String getSubSectionNumberString(int num, int subNum) {
		switch (sectionNumbering) {
		case NUMERIC:
			return "" + num + "." + subNum;
		case IEEE:
			return (subNum > 0 && subNum <= IEEE_SUBSEC_NUMBERS.length) ? IEEE_SUBSEC_NUMBERS[subNum-1] : ""+subNum;
		}
		return "" + subNum;
	}
	
	private String getSubSubSectionNumberString(int num, int subNum, int subSubNum) {
		switch (sectionNumbering) {
		case NUMERIC:
			return "" + num + "." + subNum + "." + subSubNum;
		case IEEE:
			return subSubNum + ")";
		}
		return "" + subSubNum;
	}
	
	
	
	/*
	 * Cleanup full LaTeX code
	 */
	public void cleanupLatexCode(boolean fast) {
		prepare();
		cleanupMultiPass();
		finalizeCleaning();
	}

	private void cleanupMultiPass() {
		// remove comments... replace all until eol
		replaceAll("(?<!\\\\)%.*", "");

		// remove some commands until end of line
		replaceAll("\\\\documentclass.*", "");

		replaceAll("\\\\usepackage.*", "");

		replaceAll("\\\\newcommand.*", "");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\pagestyle.*", "");

		replaceAll("\\\\tolerance.*", "");

		replaceAll("\\\\vspace.*", "");
		if (task.isCanceled()) {
			return;
		}
		
		cleanSections();
		if (task.isCanceled()) {
			return;
		}

		cleanSubSections();
		if (task.isCanceled()) {
			return;
		}

		cleanSubSubSections();
		if (task.isCanceled()) {
			return;
		}
		
		cleanTables();
		if (task.isCanceled()) {
			return;
		}

		cleanCaptions();
		if (task.isCanceled()) {
			return;
		}

		cleanLabels();
		if (task.isCanceled()) {
			return;
		}

		// replace some commands by text
		replaceAll("\\\\LaTeX\\{\\}", "LATEX");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\begin\\{abstract\\}|\\\\abstract", "Abstract");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\classification", "ACM Classification:");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\terms", "General terms:");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\keywords", "Keywords:");
		if (task.isCanceled()) {
			return;
		}
		
		
		// replace includegraphics
		replaceAll("\\\\includegraphics[^\\}]*\\}", "#");
		if(task.isCanceled()) {
			return;
		}
		
		// remove begin/end commands
		replaceAll("\\\\begin\\{[^\\}]*\\}", "");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\\\end\\{[^\\}]*\\}", "");
		if (task.isCanceled()) {
			return;
		}

		cleanRefs();
		if (task.isCanceled()) {
			return;
		}

		cleanEqRefs();
		if (task.isCanceled()) {
			return;
		}

		cleanSpecials();
		if (task.isCanceled()) {
			return;
		}

		// removes remaining commands {
		replaceAll("\\\\[\\d|\\w]+(\\[[\\d|\\w]+\\])*", ""); 
		if (task.isCanceled()) {
			return;
		}

		// then formatting
		cleanFormatting();
	}

	private void cleanupLessPass() {
		cleanSpecials();

		cleanBlocksAndCommands();
		if (task.isCanceled()) {
			return;
		}

		cleanMaths();
		if (task.isCanceled()) {
			return;
		}

		// then formatting
		cleanFormatting();
	}

	@Override
	public void reset(String newString) {
		super.reset(newString);

		// fill in indexes tables
		updateSectionsIndexes();
		updateSubsectionsIndexes();
		updateSubsubsectionsIndexes();
		updateFiguresIndexes();
		updateTablesIndexes();
		updateEquationsIndexes();
		updateLabelsIndexes();
	}

	public void prepare() {
		cacheVerbatim();
	}

	public void finalizeCleaning() {
		restoreVerbatim();
	}

	/*
	 * Isolate verbatim text beforhand to not change it
	 */
	private void cacheVerbatim() {
		verbatimCache.clear();

		String pattern = "(?s)(\\\\begin\\{verbatim\\})(.*?)(\\\\end\\{verbatim\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int count = 1;
		int from = 0;
		String content = "";
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(from, finalString.length());
			found = matcher.find();
			if (found) {
				content = matcher.group(2);
				int contentFrom = matcher.start(2);
				int contentTo = matcher.end(2);
				String key = "<::VERBATIM" + count + "::>";
				verbatimCache.put(key, content);
				count++;
				// compute from
				from = contentFrom + key.length() + matcher.group(3).length();
				replace(contentFrom, contentTo - 1, key);
			}
		} while (found);
	}

	/*
	 * Restores verbatim parts in converted string
	 */
	private void restoreVerbatim() {
		for (String key : verbatimCache.keySet()) {
			replaceAll(key, verbatimCache.get(key));
		}
	}

	/*
	 * Cleanup formatting: removes \\, braces, \r and tabs, trims spaces around line breaks and collapses
	 * series of two or more line breaks
	 */
	public void cleanFormatting() {
		String pattern = "\\\\\\\\|\\{|\\}|\r|[\t]+|\n[ \t]+|[ \t]+\n|\n[\n]+";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(Math.max(0, fromFind), finalString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int end = matcher.end();
				int shift = 0;
				if (matcher.group().contains("\n")) {
					shift = replaceLineBreak(matcher);
				} else if (matcher.group().equals("\r") || matcher.group().startsWith("\t")) {
					shift = replaceTabs(matcher);
				} else {
					replace(start, end - 1, "");
				}
				fromFind = start - 1;
			}
			if (task != null && task.isCanceled()) {
				return;
			}
		} while (found);
	}

	private int replaceTabs(Matcher matcher) {
		int matcherOffset = 0;
		String string = "";
		int start = matcher.start();
		int end = matcher.end();
		replace(start, end - 1, string);
		return matcherOffset + (end - start);
	}

	private String getSpecialsRegexp() {
		String regExp = "";
		for (String string : specials) {
			String string2 = string.replaceAll("\\\\", "\\\\\\\\").replaceAll(" ", "\\\\s*");
			regExp += "|" + string2;
		}
		return regExp.substring(1);
	}

	public void cleanSpecials() {
		String pattern = getSpecialsRegexp();
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(Math.max(0, fromFind), finalString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int end = matcher.end();
				int extra = replaceSpecial(matcher);
				fromFind = start - 1;
			}
			if (task != null && task.isCanceled()) {
				return;
			}
		} while (found);
	}

	private int replaceSpecial(Matcher matcher) {
		String group = matcher.group();
		String string = specialsMap.get(group);
		if (string == null) {
			string = "";
		}
		int matcherOffset = 0;
		int start = matcher.start();
		int end = matcher.end();
		replace(start, end - 1, string);
		return matcherOffset + (end - start - string.length());
	}

	public void cleanMaths() {
		cleanInMathsEnvs();
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\$\\$|\\\\\\[|\\\\\\]", "\n");
		if (task.isCanceled()) {
			return;
		}

		replaceAll("\\$|\\\\\\(|\\\\\\)", "");
		if (task.isCanceled()) {
			return;
		}

		//manage \sum_i^N  ===> replaced by X with lines
		replaceSums();
		if (task.isCanceled()) {
			return;
		}

		//manage \int^N_1  ===> replaced by Z with lines
		replaceInts();
		if (task.isCanceled()) {
			return;
		}

		//manage \frac{a}{b}   ===> a and b on separate lines
		replaceFrac();
		if (task.isCanceled()) {
			return;
		}

		// replace some maths commands by text
		cleanMathSymbols();
		if (task.isCanceled()) {
			return;
		}

		// removes indexes _ and ^
		replaceAll("_\\{|_", "");
		if (task.isCanceled()) {
			return;
		}
		replaceAll("\\^", "");
		if (task.isCanceled()) {
			return;
		}
		
		// replace dashes by null characters
		replaceAll("-", "\u0000");
		replaceAll("si s", "sis");
	}

	private void cleanInMathsEnvs() {
		String pattern = "(?s)(\\\\begin\\{equation\\})(.*?)(\\\\end\\{equation\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int from = 0;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(from, finalString.length());
			found = matcher.find();
			if (found) {
				int shift = 0;

				// replace some characters and commands inside the equation
				shift += replaceAll(",", ";", matcher.start(), matcher.end());
				shift += replaceAll("/", "=", matcher.start(), matcher.end());
				shift += replaceAll("&", "", matcher.start(), matcher.end());
				shift += replaceAll("\\\\left\\\\\\{", "\n8\n<\n:", matcher.start(), matcher.end());
				shift += replaceAll("\\\\left\\\\\\(", "\n\u0000\n", matcher.start(), matcher.end());
				shift += replaceAll("\\\\right\\\\\\)", "\n\u0001\n", matcher.start(), matcher.end());
				shift += replaceAll("\\\\begin\\{pmatrix\\}", "\n0\nB\nB\nB\n@\n", matcher.start(), matcher.end());
				shift += replaceAll("\\\\end\\{pmatrix\\}", "1\nC\nC\nC\nA\n", matcher.start(), matcher.end());

				// compute from
				from = matcher.end() - shift;
			}
		} while (found);
	}

	private String getMathSymbolsRegexp() {
		String regExp = "";
		for (String string : symbols) {
			String string2 = string.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\*", "\\\\*").replaceAll(" ", "\\\\s*");
			regExp += "|" + string2;
		}
		return regExp.substring(1);
	}

	private void cleanMathSymbols() {
		String pattern = getMathSymbolsRegexp();
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(Math.max(0, fromFind), finalString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int end = matcher.end();
				int extra = replaceMathSymbol(matcher);
				fromFind = start - 1;
			}
			if (task != null && task.isCanceled()) {
				return;
			}
		} while (found);
	}

	private int replaceMathSymbol(Matcher matcher) {
		String group = matcher.group();
		String string = symbolsMap.get(group);
		if (string == null) {
			string = "";
		}
		int matcherOffset = 0;
		int start = matcher.start();
		int end = matcher.end();
		replace(start, end - 1, string);
		return matcherOffset + (end - start - string.length());
	}

	private void replaceFrac() {
		String pattern = "(\\\\frac\\{)([^\\}]*)(\\}\\{)([^\\}]*)(\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {
				String maths = "";
				int shift = 0;

				// delete beginning of frac command
				int openBracketStart = matcher.start(1) - shift;
				int openBracketEnd = matcher.end(1) - shift;
				replace(openBracketStart, openBracketEnd - 1, maths);
				shift += (openBracketEnd - openBracketStart);

				// insert new line after numerator
				int numeratorBracketStart = matcher.start(3) - shift;
				int numeratorBracketEnd = matcher.end(3) - shift;
				replace(numeratorBracketStart, numeratorBracketEnd - 1, maths + "\n");
				shift += (numeratorBracketEnd - numeratorBracketStart - 1);

				// delete closing bracket of frac command
				int endBracketStart = matcher.start(5) - shift;
				int endBracketEnd = matcher.end(5) - shift;
				replace(endBracketStart, endBracketEnd - 1, maths);
				shift += (endBracketEnd - endBracketStart);
			}
		} while (found);
	}

	private void replaceSums() {
		String pattern = "(\\\\sum)(_)([^\\^]+)(\\^)([^\\s]+)";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int sumStart = matcher.start(1);
				int sumEnd = matcher.end(1);
				int subMarkStart = matcher.start(2);
				int subMarkEnd = matcher.end(2);
				int supMarkStart = matcher.start(4);
				int supMarkEnd = matcher.end(4);

				int supLabel = matcher.end(5) - matcher.start(5);

				// move sup label before the formula
				move(matcher.start(5), matcher.end(5) - 1, start);

				// replace \sum by X
				replace(sumStart + supLabel, sumEnd + supLabel - 1, "X");
				int s = sumEnd - sumStart - 1;

				// replace _ by a new line
				replace(subMarkStart + supLabel - s, subMarkEnd + supLabel - s - 1, "\n");
				s += (subMarkEnd - subMarkStart - 1);

				// delete ^
				replace(supMarkStart + supLabel - s, supMarkEnd + supLabel - s - 1, "");
			}
		} while (found);

		pattern = "(\\\\sum)(\\^)([^_]+)(_)([^\\s]+)";
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int sumStart = matcher.start(1);
				int sumEnd = matcher.end(1);
				int supMarkStart = matcher.start(2);
				int supMarkEnd = matcher.end(2);
				int subMarkStart = matcher.start(4);
				int subMarkEnd = matcher.end(4);

				int supLabel = matcher.end(3) - matcher.start(3);

				// move sup label before the formula
				move(matcher.start(3), matcher.end(3) - 1, start);

				// replace \sum by X
				replace(sumStart + supLabel, sumEnd + supLabel - 1, "X");
				int s = sumEnd - sumStart - 1;

				// delete ^
				replace(supMarkStart + supLabel - s, supMarkEnd + supLabel - s - 1, "");
				s += (supMarkEnd - supMarkStart);

				// replace _ by a new line
				replace(subMarkStart - s, subMarkEnd - s - 1, "\n");
			}
		} while (found);
	}

	private void replaceInts() {
		String pattern = "(\\\\int)(\\^)([^_]+)(_)([^\\s]+)";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {
				int beginFormula = matcher.start();
				int formulaEnd = matcher.end();
				int intStart = matcher.start(1);
				int intEnd = matcher.end(1);
				int supMarkStart = matcher.start(2);
				int supMarkEnd = matcher.end(2);
				int subMarkStart = matcher.start(4);
				int subMarkEnd = matcher.end(4);
				int shift = 1;

				// insert new line at start and end of formula
				insert(beginFormula, "\n");
				insert(formulaEnd + 1, "\n");

				// replace \int by Z
				replace(intStart + shift, intEnd + shift - 1, "Z");
				int removed = intEnd - intStart - 1;

				// replace ^ by a space
				replace(supMarkStart + shift - removed, supMarkEnd + shift - removed - 1, " ");
				removed += (supMarkEnd - supMarkStart - 1);

				// replace _ by a new line
				replace(subMarkStart + shift - removed, subMarkEnd + shift - removed - 1, "\n");
			}
		} while (found);
	}

	public void cleanBlocksAndCommands() {
		String pattern = "(\\\\[\\d|\\w]+|\\\\\\\\|(?<!\\\\)%)((\\{)([^\\}]*)(\\}))?";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(Math.max(0, fromFind), finalString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				int end = matcher.end();
				int shift = 0;

				if (matcher.group(1).startsWith("%")) {
					shift = replaceCommandLine(matcher, "%");
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\documentclass")) {
					shift = replaceCommandLine(matcher, "\\\\documentclass");
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\usepackage")) {
					shift = replaceCommandLine(matcher, "\\\\usepackage");
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\\\") || matcher.group(1).equals("\\newline")) {
					shift = replaceLineBreak(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\section")) {
					shift = replaceSection(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\subsection")) {
					shift = replaceSubsection(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\subsubsection")) {
					shift = replaceSubsubsection(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\begin")) {
					if (matcher.group(4).equals("tabular")) {
						shift = replaceBeginTabular(matcher);
						fromFind = start - 1;
					} else if (matcher.group(4).equals("abstract")) {
						shift = replaceBeginAbstract(matcher);
						fromFind = start - 1;
					} else {
						shift = replaceBegin(matcher);
						fromFind = start - 1;
					}
				} else if (matcher.group(1).equals("\\end")) {
					shift = replaceEnd(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\caption")) {
					shift = replaceCaption(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\LaTeX")) {
					shift = replaceLatexMacro(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\title") ||
						matcher.group(1).equals("\\author")) {
					shift = replaceCommandWithParam(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\ref")) {
					shift = replaceRef(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\eqref")) {
					shift = replaceEqRef(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\includegraphics")) {
					shift = replaceIncludeGraphics(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\footnote")) {
					shift = replaceCommandWithParam(matcher);
					fromFind = start - 1;
				} else if (matcher.group(1).equals("\\multicolumn") ||
						matcher.group(1).equals("\\multirow")) {
					shift = replaceCommandWithParam(matcher, 3, 3);
					fromFind = start - 1;
				} else {
					// simply remove any other command
					shift = replaceCommand(matcher);
					fromFind = start - 1;
				}
			}
			if (task != null && task.isCanceled()) {
				return;
			}
		} while (found);
	}

	private int replaceCommandWithParam(Matcher matcher, int paramNum, int group) {
		int matcherOffset = 0;
		int start = matcher.start();

		// \\command\{([^\\}]*)\}
		String regex = matcher.group(1).replaceAll("\\\\", "\\\\\\\\");
		for (int i = 0; i < paramNum; i++) {
			regex += "\\{([^\\}]*)\\}";
		}

		Pattern authorPattern = Pattern.compile(regex);
		Matcher authorMatcher = authorPattern.matcher(finalString);
		authorMatcher.region(start, finalString.length());
		if (authorMatcher.find()) {
			int authorCmdStart = authorMatcher.start();
			int authorCmdEnd = authorMatcher.end();
			replace(authorCmdStart, authorCmdEnd - 1, authorMatcher.group(group));
			matcherOffset += (authorCmdEnd - authorCmdStart - 1);
		}
		return matcherOffset;
	}

	private boolean isSpecial(String string) {
		for (String string2 : specials) {
			if (string2.equals(string)) {
				return true;
			}
		}
		return false;
	}

	private int replaceCommandLine(Matcher matcher, String regex) {
		int matcherOffset = 0;
		int start = matcher.start();
		String lineRegEx = regex + ".*";
		Pattern linePattern = Pattern.compile(lineRegEx);
		Matcher lineMatcher = linePattern.matcher(finalString);
		lineMatcher.region(start, finalString.length());
		if (lineMatcher.find()) {
			int lineCmdStart = lineMatcher.start();
			int lineCmdEnd = lineMatcher.end();
			replace(lineCmdStart, lineCmdEnd - 1, "");
			matcherOffset += (lineCmdEnd - lineCmdStart);
		}
		return matcherOffset;
	}

	private int replaceIncludeGraphics(Matcher matcher) {
		int matcherOffset = 0;
		int start = matcher.start();
		String lineRegEx = "\\\\includegraphics[^\\}]*\\}";
		Pattern linePattern = Pattern.compile(lineRegEx);
		Matcher lineMatcher = linePattern.matcher(finalString);
		lineMatcher.region(start, finalString.length());
		if (lineMatcher.find()) {
			int lineCmdStart = lineMatcher.start();
			int lineCmdEnd = lineMatcher.end();
			replace(lineCmdStart, lineCmdEnd - 1, "#");
			matcherOffset += (lineCmdEnd - lineCmdStart - 1);
		}
		return matcherOffset;
	}

	private int replaceRef(Matcher matcher) {
		int shift = 0;
		int refStart = matcher.start();
		int refEnd = matcher.end();
		String labelKey = matcher.group(4);
		String label = labels.get(labelKey);

		if (label == null) {
			label = "??";
		}
		replace(refStart, refEnd - 1, label);

		shift += (refEnd - refStart - label.length());
		return shift;
	}

	private int replaceEqRef(Matcher matcher) {
		int shift = 0;
		int refStart = matcher.start();
		int refEnd = matcher.end();
		String labelKey = matcher.group(4);
		String label = labels.get(labelKey);

		if (label == null) {
			label = "??";
		}

		label = "(" + label + ")";
		replace(refStart, refEnd - 1, label);

		shift += (refEnd - refStart - label.length());
		return shift;
	}

	private int replaceSpace(Matcher matcher) {
		int shift = 0;
		int spaceStart = matcher.start();
		int spaceEnd = matcher.end();

		replace(spaceStart, spaceEnd - 1, " ");
		shift += (spaceEnd - spaceStart);

		return shift;
	}

	private int replaceLineBreak(Matcher matcher) {
		int shift = 0;
		int lineBreakStart = matcher.start();
		int lineBreakEnd = matcher.end();

		replace(lineBreakStart, lineBreakEnd - 1, "\n");
		shift += (lineBreakEnd - lineBreakStart);

		return shift;
	}

	private int replaceCommandWithParam(Matcher matcher) {
		int start, end;
		int s = 0;

		// groups: 1 command, 3 opening bracket, 5 closing bracket; without a bracket right after
		// it, only the command goes
		if (matcher.group(3) == null) return replaceCommand(matcher);
		start = matcher.start(1);
		end = matcher.end(1);
		replace(start, end - 1, "");
		s += (end - start);

		start = matcher.start(3) - s;
		end = matcher.end(3) - s;
		replace(start, end - 1, "");
		s += (end - start);

		start = matcher.start(5) - s;
		end = matcher.end(5) - s;
		replace(start, end - 1, "");
		s += (end - start);

		return s;
	}

	private int replaceCommand(Matcher matcher) {
		int matcherOffset = 0;
		// remove command; its braced argument stays, as text
		int start = matcher.start();
		int end = matcher.end(1);
		replace(start, end - 1, "");
		matcherOffset += (end - start);

		return matcherOffset;
	}

	private int replaceCaption(Matcher matcher) {
		int start,end;
		String captionBegin = "";
		int figNum = -1;
		int tabNum = -1;
		int s = 0;

		// groups: 1 command, 4 caption text
		start = matcher.start();
		end = matcher.end();

		int matchedStart = initialString.indexOf(matcher.group());

		// insert caption number
		figNum = inFigBlock(matchedStart);
		if (figNum != -1) {
			captionBegin = "Figure " + figNum + ": ";
			replace(start, end - 1, captionBegin + matcher.group(4));
			s += (end - start) - (captionBegin.length() + matcher.group(4).length());
		} else {
			tabNum = inTabBlock(matchedStart);
			if (tabNum != -1) {
				captionBegin = "Table " + tabNum + ": ";
				replace(start, end - 1, captionBegin + matcher.group(4));
				s += (end - start) - (captionBegin.length() + matcher.group(4).length());
			} else {
				// caption of another float: its text stays, unnumbered
				s += replaceCommandWithParam(matcher);
			}
		}

		return s;
	}

	private int replaceBeginAbstract(Matcher matcher) {
		int s = 0;
		int start = matcher.start();
		int end = matcher.end();
		replace(start, end - 1, "Abstract");
		s += (end - start) - "Abstract".length();
		return s;
	}

	private int replaceLatexMacro(Matcher matcher) {
		int s = 0;
		int start = matcher.start();
		int end = matcher.end();
		replace(start, end - 1, "LATEX");
		s += (end - start) - "LATEX".length();
		return s;
	}

	private int replaceBeginTabular(Matcher matcher) {
		int endShift = 0;
		int start = matcher.start();

		String lineRegEx = "\\\\begin\\{tabular\\}([^\\}]*)\\}";
		Pattern linePattern = Pattern.compile(lineRegEx);
		Matcher lineMatcher = linePattern.matcher(finalString);
		lineMatcher.region(start, finalString.length());
		if (lineMatcher.find()) {
			int lineCmdStart = lineMatcher.start();
			int lineCmdEnd = lineMatcher.end();
			replace(lineCmdStart, lineCmdEnd - 1, "");
			endShift += (lineCmdEnd - lineCmdStart);
		}
		return endShift;
	}

	private int replaceBegin(Matcher matcher) {
		int shift = 0;
		int start = matcher.start();
		int end = matcher.end();

		replace(start, end - 1, "");
		shift += (end - start);

		return shift;
	}

	private int replaceEnd(Matcher matcher) {
		int shift = 0;
		int start = matcher.start();
		int end = matcher.end();

		replace(start, end - 1, "");
		shift += (end - start);

		return shift;
	}

	private int replaceSection(Matcher matcher) {
		int shift = 0;
		int s = 0;
		int start, end;

		// a starred one, not followed by a bracket, is not numbered
		if (matcher.group(3) == null) return replaceCommand(matcher);
		int originalIndex = initialIndex(matcher.group(), BlockTypes.SECTION, 0);

		String secOffset = "" + getSectionNumber(originalIndex);
		// replace \\section by section number
		start = matcher.start(1);
		end = matcher.end(1);
		replace(start, end - 1, secOffset + " ");
		shift += (end - start) - (secOffset.length() + 1);

		// replace {
		start = matcher.start(3) - shift;
		end = matcher.end(3) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		// replace }
		start = matcher.start(5) - shift;
		end = matcher.end(5) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		return shift;
	}

	private int replaceSubsection(Matcher matcher) {
		int shift = 0;
		int s = 0;
		int start, end;

		// a starred one, not followed by a bracket, is not numbered
		if (matcher.group(3) == null) return replaceCommand(matcher);
		int originalIndex = initialIndex(matcher.group(), BlockTypes.SUBSECTION, 0);

		String secOffset = "" + getSectionNumber(originalIndex);
		String subsecOffset = "" + getSubsectionNumber(originalIndex);

		// replace \\subsection by section and subsection numbers
		start = matcher.start(1);
		end = matcher.end(1);
		replace(start, end - 1, secOffset + "." + subsecOffset + " ");
		shift += (end - start) - (secOffset.length() + 1 + subsecOffset.length() + 1);

		// replace {
		start = matcher.start(3) - shift;
		end = matcher.end(3) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		// replace }
		start = matcher.start(5) - shift;
		end = matcher.end(5) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		return shift;
	}

	private int replaceSubsubsection(Matcher matcher) {
		int shift = 0;
		int s = 0;
		int start, end;

		// a starred one, not followed by a bracket, is not numbered
		if (matcher.group(3) == null) return replaceCommand(matcher);
		int originalIndex = initialIndex(matcher.group(), BlockTypes.SUBSUBSECTION, 0);
		String secOffset = "" + getSectionNumber(originalIndex);
		String subsecOffset = "" + getSubsectionNumber(originalIndex);
		String subsubsecOffset = "" + getSubsubsectionNumber(originalIndex);

		// replace \\subsubsection by section, subsection and subsubsection numbers
		start = matcher.start(1);
		end = matcher.end(1);
		replace(start, end - 1, secOffset + "." + subsecOffset + "." + subsubsecOffset + " ");
		shift += (end - start) - (secOffset.length() + 1 + subsecOffset.length() + 1 + subsubsecOffset.length() + 1);

		// replace {
		start = matcher.start(3) - shift;
		end = matcher.end(3) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		// replace }
		start = matcher.start(5) - shift;
		end = matcher.end(5) - shift;
		replace(start, end - 1, "");
		s = (end - start);
		shift += s;

		return shift;
	}
	
	
	public void cleanSections() {
		String pattern = "\\\\section";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int sectionNum = 1;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();

			if (found) {

				// replace \\section by section number
				replace(matcher.start(), matcher.end() - 1, getSectionNumberString(sectionNum) + " ");
				sectionNum++;
			}
		} while (found);
	}
	
	
	private void updateSectionsIndexes() {

		sectionsIndexes.clear();

		String pattern = "\\\\section\\{(.*?)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		BlockIndexes lastSection = null;
		int sectionNum = 0;
		int fromFind = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {

				int start = matcher.start();
				int end = matcher.end();

				// fill last section end index
				if (lastSection != null) {
					lastSection.to = start - 1;
				}

				sectionNum ++;
				lastSection = new BlockIndexes(start, start, BlockTypes.SECTION, sectionNum, matcher.group());
				sectionsIndexes.add(lastSection);

				fromFind = end;
			}
		} while (found);

		// fill last section end index
		if (lastSection != null) {
			lastSection.to = initialString.length() - 1;
		}
	}
	
	

	public void cleanSubSections() {

		String pattern = "(\\\\subsection)(\\{(.*?)\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int sectionNum = 1;
		int subSectionNum = 1;
		int subSecStart = 0;
		int end = 0;
		int oldOriginalIndex = 0;
		int originalIndex = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();

			if (found) {

				subSecStart = matcher.start(1);
				end = matcher.end(1);

				// find section number belonging to begin index
				originalIndex = initialIndex(matcher.group(), BlockTypes.SUBSECTION, oldOriginalIndex);
				int currentSectionNum = getSectionNumber(originalIndex);

				if (currentSectionNum != sectionNum) {
					sectionNum = currentSectionNum;
					subSectionNum = 1;
				}

				// replace \\subsection by section and subsection numbers
				replace(subSecStart, end - 1, getSubSectionNumberString(sectionNum, subSectionNum) + " ");

				oldOriginalIndex = originalIndex + 1;
				subSectionNum ++;
			}

		} while (found);
	}

	/**
	 * Initial index of search pattern
	 */
	private int initialIndex(String pattern, BlockTypes type, int from) {

		switch (type) {
		case EQUATION:
			return findIndex(pattern, equationsIndexes, from);
		case FIGURE:
			return findIndex(pattern, figuresIndexes, from);
		case SECTION:
			return findIndex(pattern, sectionsIndexes, from);
		case SUBSECTION:
			return findIndexSub(pattern, subsectionsIndexes, from);
		case SUBSUBSECTION:
			return findIndexSubsub(pattern, subsubsectionsIndexes, from);
		case TABLE:
			return findIndex(pattern, tablesIndexes, from);
		}
		return -1;
	}

	private int findIndex(String pattern, ArrayList<BlockIndexes> indexes, int from) {
		for (BlockIndexes blockIndexes : indexes) {
			if(blockIndexes.from <= from) continue;
			if (blockIndexes.text.equals(pattern)) {
				return blockIndexes.from;
			}
		}
		return -1;
	}

	private int findIndexSub(String pattern, Hashtable<Integer, ArrayList<BlockIndexes>> indexes, int from) {
		// the first one after from in the text, whatever the table's order
		int res = -1;
		for (ArrayList<BlockIndexes> sub : indexes.values()) {
			int r = findIndex(pattern, sub, from);
			if(r != -1 && (res == -1 || r < res)) res = r;
		}
		return res;
	}

	private int findIndexSubsub(String pattern, Hashtable<Integer, Hashtable<Integer, ArrayList<BlockIndexes>>> indexes, int from) {
		int res = -1;
		for (Hashtable<Integer, ArrayList<BlockIndexes>> sub : indexes.values()) {
			int r = findIndexSub(pattern, sub, from);
			if(r != -1 && (res == -1 || r < res)) res = r;
		}
		return res;
	}

	private void updateSubsectionsIndexes() {

		subsectionsIndexes.clear();

		String pattern = "\\\\subsection\\{(.*?)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int sectionNum = 1;
		int subSectionNum = 1;
		int fromFind = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {

				int start = matcher.start();
				int end = matcher.end();

				// find section number belonging to begin index
				int currentSectionNum = getSectionNumber(start);
				if (currentSectionNum != sectionNum) {
					sectionNum = currentSectionNum;
					subSectionNum = 1;
				}

				ArrayList<BlockIndexes> subsections = subsectionsIndexes.get(sectionNum);
				if(subsections == null) {
					subsections = new ArrayList<LatexStringOperations.BlockIndexes>();
					subsectionsIndexes.put(sectionNum, subsections);
				}

				subsections.add(new BlockIndexes(start, start, BlockTypes.SUBSECTION, subSectionNum, matcher.group()));

				fromFind = end;
				subSectionNum ++;
			}
		} while (found);
	}

	public void cleanSubSubSections() {

		String pattern = "(\\\\subsubsection)(\\{(.*?)\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int sectionNum = 1;
		int subSectionNum = 1;
		int subsubSectionNum = 1;
		int subsubSecStart = 0;
		int end = 0;
		int oldOriginalIndex = 0;
		int originalIndex = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();

			if (found) {

				subsubSecStart = matcher.start(1);
				end = matcher.end(1);

				// find section number belonging to begin index
				originalIndex = initialIndex(matcher.group(), BlockTypes.SUBSUBSECTION, oldOriginalIndex);
				int currentSectionNum = getSectionNumber(originalIndex);
				int currentSubSectionNum = getSubsectionNumber(originalIndex);

				if (currentSectionNum != sectionNum) {
					sectionNum = currentSectionNum;
					subsubSectionNum = 1;
				}
				if (currentSubSectionNum != subSectionNum) {
					subSectionNum = currentSubSectionNum;
					subsubSectionNum = 1;
				}

				// replace \\subsubsection by section, subsection and subsubsection numbers
				replace(subsubSecStart, end - 1, getSubSubSectionNumberString(sectionNum, subSectionNum, subsubSectionNum) + " ");

				oldOriginalIndex = originalIndex + 1;
				subsubSectionNum ++;
			}

		} while (found);
	}

	private void updateSubsubsectionsIndexes() {
		subsubsectionsIndexes.clear();

		String pattern = "(\\\\subsubsection)(\\{(.*?)\\})";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int sectionNum = 1;
		int subSectionNum = 1;
		int subsubSectionNum = 1;
		int fromFind = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {

				int start = matcher.start();
				int end = matcher.end();

				// find section number belonging to begin index
				int currentSectionNum = getSectionNumber(start);
				int currentSubsectionNum = getSubsectionNumber(start);
				if (currentSectionNum != sectionNum) {
					sectionNum = currentSectionNum;
					subsubSectionNum = 1;
				}
				if (currentSubsectionNum != subSectionNum) {
					subSectionNum = currentSubsectionNum;
					subsubSectionNum = 1;
				}

				Hashtable<Integer, ArrayList<BlockIndexes>> subsubSections = subsubsectionsIndexes.get(sectionNum);
				if(subsubSections == null) {
					subsubSections = new Hashtable<Integer, ArrayList<BlockIndexes>>();
					subsubsectionsIndexes.put(sectionNum, subsubSections);
				}

				ArrayList<BlockIndexes> subSubSectionsArray = subsubSections.get(subSectionNum);
				if(subSubSectionsArray == null) {
					subSubSectionsArray = new ArrayList<LatexStringOperations.BlockIndexes>();
					subsubSections.put(subSectionNum, subSubSectionsArray);
				}

				subSubSectionsArray.add(new BlockIndexes(start, start, BlockTypes.SUBSUBSECTION, subsubSectionNum, matcher.group()));

				fromFind = end;
				subsubSectionNum ++;
			}
		} while (found);
	}

	private int getSectionNumber(int index) {
		for (BlockIndexes sectionOffset : sectionsIndexes) {
			if (sectionOffset.isInBlock(index)) {
				return sectionOffset.num;
			}
		}
		return sectionsIndexes.size();
	}

	private int getSubsectionNumber(int index) {
		int secNum = getSectionNumber(index);
		ArrayList<BlockIndexes> subsections = subsectionsIndexes.get(secNum);
		if(subsections == null || subsections.size() == 0) return 0;
		if(index < subsections.get(0).from) return 0;
		int i;
		for (i = 0; i < subsections.size(); i++) {
			if(index < subsections.get(i).from && i != 0 && i-1 >= 0) {
				return subsections.get(i-1).num;
			}
		}
		return subsections.get(subsections.size()-1).num;
	}

	private int getSubsubsectionNumber(int index) {
		int secNum = getSectionNumber(index);
		int res = 0;
		Hashtable<Integer, ArrayList<BlockIndexes>> subsubsec = subsubsectionsIndexes.get(secNum);		
		if(subsubsec == null) return res;
		ArrayList<BlockIndexes> subsubs = subsubsec.get(getSubsectionNumber(index));
		if(subsubs == null || subsubs.size() == 0) return 0;
		if(index < subsubs.get(0).from) return 0;
		int i;
		for (i = 0; i < subsubs.size(); i++) {
			if(index < subsubs.get(i).from && i != 0 && i-1 >= 0) {
				return subsubs.get(i-1).num;
			}
		}
		return subsubs.get(subsubs.size()-1).num;
	}
	
	
	public void cleanLabels() {
		labels.clear();

		String pattern = "\\\\label\\{([^\\}]*)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int start, end;
		String key = "";

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {

				// get label start end
				start = matcher.start();
				end = matcher.end();

				key = getLabelNumber(matcher.group());
				labels.put(matcher.group(1), key);

				// remove label
				replace(start, end - 1, "");

			}
		} while (found);
	}

	private String getLabelNumber(String label) {
		String res = "";
		int originalIndex = labelsIndexes.get(label);
		int eqNum = inEqBlock(originalIndex);
		if(eqNum != -1) return "" + eqNum;
		int figNum = inFigBlock(originalIndex);
		if(figNum != -1) return "" + figNum;
		int tabNum = inTabBlock(originalIndex);
		if(tabNum != -1) return "" + tabNum;

		int section = getSectionNumber(originalIndex);
		res += section;
		section = getSubsectionNumber(originalIndex);
		if(section != 0) res += "." + section;
		section = getSubsubsectionNumber(originalIndex);
		if(section != 0) res += "." + section;
		return res;
	}

	// returns -1 if in no eq block
	private int inEqBlock(int index) {
		for (BlockIndexes b : equationsIndexes) {
			if(b.isInBlock(index)) return b.num;
		}
		return -1;
	}

	// returns -1 if in no fig block
	private int inFigBlock(int index) {
		if(figuresIndexes == null || figuresIndexes.size() == 0) return -1;
		int i;
		for(i=0 ; i<figuresIndexes.size() ; i++) {
			if(figuresIndexes.get(i).from != figuresIndexes.get(i).to && figuresIndexes.get(i).isInBlock(index)) return figuresIndexes.get(i).num;
			// only a teaser (no block end) reaches on to the next figure
			if(index < figuresIndexes.get(i).from && i != 0 && figuresIndexes.get(i-1).from == figuresIndexes.get(i-1).to) {
				return figuresIndexes.get(i-1).num;
			}
		}
		return -1;
	}

	// returns -1 if in no tab block
	private int inTabBlock(int index) {
		for (BlockIndexes b : tablesIndexes) {
			if(b.isInBlock(index)) return b.num;
		}
		return -1;
	}

	private boolean inBlock(String begin, String  end, int index) {
		if(index == -1) return false;

		int start, end2;
		String pattern = begin; 
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();

			if (found) {
				// get match start end
				start = matcher.start();
				end2 = matcher.end();

				if(start < index && end2 > index) return true;

				fromFind = end2;

			}
		} while (found);
		return false;
	}

	public void cleanRefs() {
		String pattern = "\\\\ref\\{([^\\}]*)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int start, end;
		String key = "";

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {

				// get ref start end
				start = matcher.start();
				end = matcher.end();

				// find group key (label/ref)  in labels
				key = labels.get(matcher.group(1));

				if (key == null) {
					key = "??";
				}

				// replace ref by the reference to label (section number or equation number)
				replace(start, end - 1, key);
			}
		} while (found);
	}

	public void cleanEqRefs() {
		String pattern = "\\\\eqref\\{([^\\}]*)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int start, end;
		String key = "";

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			found = matcher.find();
			if (found) {

				// get ref start end
				start = matcher.start();
				end = matcher.end();

				// find group key (label/ref)  in labels
				key = labels.get(matcher.group(1));

				if (key == null) {
					key = "??";
				}

				// replace ref by the reference to label (section number or equation number)
				replace(start, end - 1, "(" + key + ")");
			}
		} while (found);
	}

	public void cleanFigures() {
		this.replaceAll("\\\\begin\\{figure\\}", "");
		this.replaceAll("\\\\end\\{figure\\}", "");
	}

	public void cleanTables() {
		this.replaceAll("\\\\begin\\{table\\}", "");
		this.replaceAll("\\\\end\\{table\\}", "");
		this.replaceAll("\\\\begin\\{tabular\\}([^\\}]*)\\}", "");
		this.replaceAll("\\\\end\\{tabular\\}", "");
		this.replaceAll("\\\\begin\\{array\\}([^\\}]*)\\}", "");
		this.replaceAll("\\\\end\\{array\\}", "");
		this.replaceAll("\\\\multicolumn\\{([^\\}]*)\\}\\{([^\\}]*)\\}\\{([^\\}]*)\\}", 3);
		this.replaceAll("\\\\multirow\\{([^\\}]*)\\}\\{([^\\}]*)\\}\\{([^\\}]*)\\}", 3);
		this.replaceAll("\\\\hline", "");
		this.replaceAll("\\s*&\\s*", " ");
	}

	public void cleanCaptions() {

		String pattern = "\\\\caption\\{([^\\}]*)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int start, end;
		String captionBegin = "";
		int figNum = -1;
		int tabNum = -1;
		int fromFind = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(finalString);
			matcher.region(fromFind, finalString.length());
			found = matcher.find();
			if (found) {

				// get caption start end
				start = matcher.start();
				end = matcher.end();

				int matchedStart = initialString.indexOf(matcher.group());

				// insert caption number
				figNum = inFigBlock(matchedStart);
				if (figNum != -1) {
					captionBegin = "Figure " + figNum + ": ";
					replace(start, end - 1, captionBegin + matcher.group(1));

				} else {
					tabNum = inTabBlock(matchedStart);
					if (tabNum != -1) {
						captionBegin = "Table " + tabNum + ": ";
						replace(start, end - 1, captionBegin + matcher.group(1));
					} else {
						// caption of another float: left to the later passes, searched past
						fromFind = end;
					}
				}
			}
		} while (found);

	}

	private void updateFiguresIndexes() {
		figuresIndexes.clear();

		String pattern = "\\\\begin\\{figure}|\\\\begin\\{figure\\*}|\\\\teaser";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		int num = 0;
		int end = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				end = matcher.end();
				int blockEnd;

				if(matcher.group().equals("\\teaser")) {
					blockEnd = start;
				}
				else if(matcher.group().equals("\\begin{figure*}")) {
					blockEnd = initialString.indexOf("\\end{figure*}", start);

				}
				else {
					blockEnd = initialString.indexOf("\\end{figure}", start);

				}

				num++;
				figuresIndexes.add(new BlockIndexes(start, blockEnd, BlockTypes.FIGURE, num, matcher.group()));

				fromFind = end;
			}
		} while (found);
	}

	private void updateTablesIndexes() {
		tablesIndexes.clear();

		String pattern = "\\\\begin\\{table}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		int num = 0;
		int end = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {
				int start = matcher.start();
				end = matcher.end();

				num++;
				tablesIndexes.add(new BlockIndexes(start, initialString.indexOf("\\end{table}", start), BlockTypes.TABLE, num, matcher.group()));

				fromFind = end;
			}
		} while (found);
	}

	private void updateEquationsIndexes() {
		equationsIndexes.clear();

		String pattern = "\\\\begin\\{equation}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		int num = 0;
		int end = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {

				int start = matcher.start();
				end = matcher.end();

				num++;
				equationsIndexes.add(new BlockIndexes(start, initialString.indexOf("\\end{equation}", start), BlockTypes.EQUATION, num, matcher.group()));

				fromFind = end;
			}
		} while (found);
	}

	private void updateLabelsIndexes() {
		labelsIndexes.clear();

		String pattern = "\\\\label\\{([^\\}]*)\\}";
		Pattern pattern2 = null;
		Matcher matcher = null;
		boolean found = false;
		int fromFind = 0;
		int end = 0;

		do {
			pattern2 = Pattern.compile(pattern);
			matcher = pattern2.matcher(initialString);
			matcher.region(fromFind, initialString.length());
			found = matcher.find();
			if (found) {

				int start = matcher.start();
				end = matcher.end();
				labelsIndexes.put(matcher.group(), start);
				String key = getLabelNumber(matcher.group());
				labels.put(matcher.group(1), key);

				fromFind = end;
			}
		} while (found);
	}



}
