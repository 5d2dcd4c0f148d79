/*
 * Runs TextComponentDebugger.inspect on a small HTML pane with System.out redirected to a buffer.
 * It then looks for pieces of the element, view and character dumps in the captured text.
 */
package sandbox;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JEditorPane;

import org.junit.Test;

public class TextComponentDebuggerTest {
	
	/**
	 * inspect prints the element tree, the view tree pointing at the elements' numbers, and each
	 * character's bounds, font and attributes.
	 */
	@Test
	public void inspectPrintsElementsViewsAndCharacters() throws Exception {
		final JEditorPane pane = new JEditorPane("text/html", "<html><body><p>Hi <b>there</b></p></body></html>");
		// Gives the pane a size so that its views have a width to lay out in before they are
		// inspected.
		pane.setSize(300, 100);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TextComponentDebugger.inspect(pane);
		}
		finally {
			// Restored in finally, so an inspect that throws does not leave standard output
			// captured for later tests.
			System.setOut(console);
		}
		final String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("RunElement content \"there\"\n      attributes = {name=content; b=;"));
		assertTrue(printed, printed.contains("ParagraphView  -> [5] \"Hi there\\n\""));
		assertTrue(printed, printed.contains("[t] / [t] java.awt.Rectangle[x=") && printed.contains("style=bold"));
	}
}
