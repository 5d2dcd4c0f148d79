/*
 * Manual driver for StringOperations that prints results of edits, regex cleanups and an applied
 * diff. main runs only diffTest.
 */
package fr.sydemex.codeglimpse.mapping;

import fr.sydemex.diff.methods.PonsDiff;

public class Test {

	public static void main (String[] args) {
		diffTest();

	}

	public static void operationTest () {
		StringOperations opr = new StringOperations ("<html>Hi.</html>", 100);
		// Trace: "<html>Hi.</html>" becomes "Hi.</html>", then "Hi.", then "blahHi.", then
		// "blahHi, world."; replacing index 5 ('i') with "ello" gives "blahHello, world.".
		opr.delete(0, 5);
		opr.delete(3, 9);
		opr.insert(0, "blah");
		opr.insert(6, ", world");

		opr.replace(5, 5, "ello");

		System.out.println(opr);
	}

	public static void replaceTest () {
		StringOperations opr = new StringOperations ("<html>\n" +
				                                     "\n" +
				                                     "  <body>\n" +
				                                     "    <p><b>Hello, <br>world </b>.</p> <hr> \n" +
				                                     "    <img src=\"bob.png\"/>  </body>\n" +
				                                     "</html>\n", 100);
		cleanupHTML(opr);
		System.out.println(opr);
		String s = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Courier New;}\\f0\\pard\n" +
		           "\\fs40{\\b This} is some\\par random text.\\par" +
		           "{\\fonttbl\\f0\\fswiss Arial Black;}{\\fs100\\par {\\i 45679/-+~#$;}}}";
		StringOperations opr2 = new StringOperations (s, 100);
		cleanupRTF(opr2);
		System.out.println(opr2);
	}

	public static void cleanupHTML (StringOperations opr) {
		opr.replaceAll("<hr[^>]*>", "[#HR#]");
		opr.replaceAll("<img [^>]*>", "[#IMG#]");
		opr.replaceAll("<[^>]*>", "");
		opr.replaceAll("\r", "");
		opr.replaceAll("\n[ \t]+", "\n");
		opr.replaceAll("[ \t]+\n", "\n");
		opr.replaceAll("\n[\n]+", "\n");
	}

	public static void cleanupRTF (StringOperations opr) {
		// Font tables are removed first, while their closing braces still exist; once 673 and 674
		// strip braces this pattern could no longer find them.
		opr.replaceAll("\\{\\\\fonttbl[^\\}]*\\}", "");
		opr.replaceAll("\\\\[^ ]*", "");
		opr.replaceAll("\\{", "");
		opr.replaceAll("\\}", "");
		opr.replaceAll("\r", "");
	}

	public static void diffTest () {
		String s = "Blahblah February MarchApril.";
		// The target swaps two words and adds a character; applyDiff replays the operations on op,
		// which is then printed and shown in a debug window.
		PonsDiff diff = new PonsDiff (s, "Blahblah March FebruaryApril2.");
		System.out.println (diff);
		StringOperations op = new StringOperations (s, 100);
		op.applyDiff(diff);
		System.out.println (op);
		JStringOperationsDebug.showDebugWindow(op);
	}

}
