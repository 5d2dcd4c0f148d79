/*
 * Drives the HTML editor demo from JUnit, doing all Swing work on the event thread through
 * invokeAndWait while the test thread polls and asserts. One demo is built before any test runs
 * and disposed after all of them, so every test shares its state: tests that switch the example,
 * edit the code or resize the window set it back, and most end with waitIdle so the next test
 * starts with no editor task pending. The helpers find menu items by menu title and label, and
 * other components by type and depth-first index, so the tests depend on the order in which the
 * demo adds its components.
 */
package fr.sydemex.codeglimpse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.sydemex.codeglimpse.editor.EditorCommons;
import fr.sydemex.codeglimpse.editor.SimpleEditor;
import fr.sydemex.codeglimpse.latexeditor.BackgroundLatexCompiler;
import fr.sydemex.codeglimpse.scheduler.Scheduler;
import fr.sydemex.codeglimpse.scheduler.Task;
import fr.sydemex.codeglimpse.util.Console;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTML editor demo, built as its main method builds it and used through its menus, bars and
 * Controls window.
 */
public class HTMLEditorDemoTest {

	/**
	 * Shared by every test; it is assigned inside the invokeAndWait block of showDemo before
	 * anything else reads it.
	 */
	static HTMLEditorDemo demo;

	@BeforeClass
	public static void showDemo() throws Exception {
		// invokeAndWait blocks until the window is built and shown on the event thread, so demo is
		// set when waitIdle reads it below.
		SwingUtilities.invokeAndWait(() -> {
			demo = new HTMLEditorDemo();
			demo.setSize(Constants.HTML_DEMO_SIZE);
			demo.setVisible(true);
			// The editor starts its scheduler on its first paint, which Xvfb does not always ask for
			// when a window opens where another one was closed.
			demo.repaint();
		});
		waitIdle(demo);
	}

	@AfterClass
	public static void closeDemo() throws Exception {
		// The scheduler is stopped before the window is disposed.
		demo.getScheduler().stop(true);
		SwingUtilities.invokeAndWait(() -> demo.dispose());
	}

	/**
	 * Waits until the scheduler runs and none of the editor's tasks is scheduled or running.
	 */
	public static void waitIdle(SimpleEditor editor) throws Exception {
		// Every task the editor's scheduler owns is gathered into one array, so that the scheduled
		// and running checks below cover all of them at once.
		EditorCommons.EditorScheduler s = editor.getScheduler();
		List<Task> tasks = new ArrayList<Task>(Arrays.asList(s.codeRenderingTasks));
		tasks.addAll(Arrays.asList(s.animatorTasks));
		tasks.addAll(Arrays.asList(s.componentPreparationTask, s.viewportUpdateTask, s.glimpseReadyTask, s.animationPrerenderingTask));
		Task[] all = tasks.toArray(new Task[0]);
		// At most one minute of polling, after which the assertion below fails.
		long end = System.currentTimeMillis() + 60000;
		// Counts quiet polls in a row. A task may schedule another right after it ends, so one
		// quiet poll is not enough: three in a row, 100 ms apart, are needed, and any busy poll
		// resets the count to 0.
		int idle = 0;
		while (idle < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			idle = s.isRunning() && !Task.hasScheduledTask(all) && !Task.hasRunningTask(all) ? idle + 1 : 0;
		}
		// Reached with idle below 3 only when the minute ran out.
		assertEquals("editor still busy", 3, idle);
	}

	/**
	 * The text content of the rendered pane's document, so markup has already been interpreted and
	 * only the visible text remains; the cast holds because this demo renders into a JEditorPane.
	 */
	public static String rendered(SimpleEditor editor) throws Exception {
		JEditorPane pane = (JEditorPane) editor.getRenderedComponent();
		return pane.getDocument().getText(0, pane.getDocument().getLength());
	}

	public static void click(final AbstractButton item) throws Exception {
		// doClick(0) fires the button's actions with no press delay; because invokeAndWait waits,
		// the actions have run when click returns.
		SwingUtilities.invokeAndWait(() -> item.doClick(0));
	}

	/**
	 * Clicks an item that resizes the window, then leaves the X server the time to confirm the
	 * size: a confirmation arriving after the next resize would set the window back to this size.
	 */
	static void resize(final AbstractButton item) throws Exception {
		click(item);
		// 300 ms for the X server to answer before the next resize.
		Thread.sleep(300);
	}

	/**
	 * Returns the first button with this label in the first menu with this title; separators are
	 * skipped because they are not buttons. A missing item fails the test with an AssertionError
	 * naming it as menu > label.
	 */
	public static AbstractButton item(SimpleEditor editor, String menu, String label) {
		for (int i = 0; i < editor.getJMenuBar().getMenuCount(); i++) {
			JMenu m = editor.getJMenuBar().getMenu(i);
			if (m.getText().equals(menu))
				for (Component c : m.getMenuComponents())
					if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(label))
						return (AbstractButton) c;
		}
		throw new AssertionError(menu + " > " + label);
	}

	/**
	 * The n-th component of the given type under root, in depth-first order.
	 */
	static <T> T find(Container root, Class<T> type, int n) {
		// Collects every match and then indexes the list, so an n past the last match throws
		// IndexOutOfBoundsException.
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found.get(n);
	}

	static <T> void collect(Container root, Class<T> type, List<T> found) {
		// Pre-order: a container is added before its children, which gives the depth-first order
		// that find indexes.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect((Container) c, type, found);
		}
	}

	/**
	 * Example 0 is shown at start; every item of the Examples menu then loads its file into the
	 * code pane and renders it (HTML and RTF by their kits, wiki text through bliki).
	 */
	@Test
	public void examplesMenuLoadsAndRendersEachExample() throws Exception {
		// words[i] is a phrase expected in the rendering of example i, in the order of the
		// Examples menu.
		String[] words = { "Bread", "Opening hours", "J. D. F.", "Registration", "simple RTF document", "Alice Martin",
				"Paul Tholey", "From code to rendering", "A. Author", "University of Somewhere", "My first page",
				"Interaction is", "Pandnulf is", "Input devices", "Reading", "Thomas Bernard" };
		assertTrue(rendered(demo).contains("Bread"));
		JMenu examples = demo.getExampleMenu();
		assertEquals(Constants.HTML_EXAMPLES.length, examples.getItemCount());
		// Example 0 is the one shown and ticked at start.
		assertTrue(examples.getItem(0).isSelected());
		for (int i = 0; i < words.length; i++) {
			click(examples.getItem(i));
			// Waits up to five seconds for the new rendering; a timeout does not fail here, but
			// the checks below would then see the old example.
			long end = System.currentTimeMillis() + 5000;
			while (!demo.getScheduler().canShowRendered() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			String code = demo.getCodeComponent().getText(), text = rendered(demo);
			// The code pane shows each tab as three spaces, so the file is expanded the same way
			// before comparing.
			assertEquals(EditorCommons.loadFile(Constants.HTML_EXAMPLES[i][2]).replaceAll("\t", "   "), code);
			assertTrue(i + ": " + text, text.contains(words[i]));
			// No tag bracket, backslash or pair of quote marks may survive: they would show that
			// raw HTML, RTF control words or wiki markup reached the rendered text.
			assertFalse(i + ": " + text, text.contains("<") || text.contains("\\") || text.contains("''"));
		}
		// Back to example 0, whose code the editing test searches for "Coffee".
		click(examples.getItem(0));
		waitIdle(demo);
	}

	/**
	 * Every row of both example lists names a file that loads, and the element its label names
	 * (a form's input and select, a table, a list) is in the document its kit builds.
	 */
	@Test
	public void exampleFilesHoldWhatTheirLabelsName() throws Exception {
		// Row columns: 0 is the menu label, 1 the content type, 2 the file path.
		List<String[]> rows = new ArrayList<String[]>(Arrays.asList(Constants.HTML_EXAMPLES));
		rows.addAll(Arrays.asList(Constants.HTML_UIST_EXAMPLES));
		for (String[] row : rows) {
			String text = EditorCommons.loadFile(row[2]);
			// loadFile reports a missing file by returning this text, not by throwing.
			assertFalse(row[2], text.equals("File not found."));
			JEditorPane pane = new JEditorPane();
			// Wiki rows are first turned into HTML by the demo's wiki model and then read as
			// text/html.
			pane.setContentType(row[1].equals("wiki/html") ? "text/html" : row[1]);
			pane.setText(row[1].equals("wiki/html") ? demo.wikiModel.render(text) : text);
			String label = row[0].toLowerCase();
			// The first matching keyword decides: "form", then "table", then "list". For example,
			// a label "form in a table" checks only input and select. Any other label checks for
			// "paragraph" in RTF and "body" otherwise.
			String[] names = label.contains("form") ? new String[] { "input", "select" } : label.contains("table") ? new String[] { "table" }
					: label.contains("list") ? new String[] { "ul" } : new String[] { row[1].equals("text/rtf") ? "paragraph" : "body" };
			for (String name : names)
				assertTrue(row[0] + " has no " + name, has(pane.getDocument().getDefaultRootElement(), name));
			// More than 20 characters, so a document that built its root element but kept no text
			// still fails.
			assertTrue(row[0], pane.getDocument().getLength() > 20);
		}
	}

	/**
	 * Depth-first search of the element tree by element name, stopping at the first match.
	 */
	static boolean has(Element element, String name) {
		if (element.getName().equals(name))
			return true;
		for (int i = 0; i < element.getElementCount(); i++)
			if (has(element.getElement(i), name))
				return true;
		return false;
	}

	/**
	 * Typing in the code pane re-renders the code.
	 */
	@Test
	public void editingTheCodeUpdatesTheRenderedPane() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			String code = demo.getCodeComponent().getText();
			// The caret goes before the first "Coffee"; replaceSelection with nothing selected
			// inserts at the caret, so the text reads "Tea and Coffee".
			demo.getCodeComponent().setCaretPosition(code.indexOf("Coffee"));
			demo.getCodeComponent().replaceSelection("Tea and ");
		});
		waitIdle(demo);
		assertTrue(rendered(demo).contains("Tea and Coffee"));
		// Reloading example 0 drops the edit for the tests that follow.
		click(demo.getExampleMenu().getItem(0));
		waitIdle(demo);
	}

	/**
	 * A glimpse animates t to 1 and brings the rendered pane to the front, the way back returns
	 * to the code; in slow motion the same glimpse is still far from its end after half a second.
	 */
	@Test
	public void glimpseAnimatesToTheRenderingAndBackAndSlowsWithShift() throws Exception {
		// The first layered pane under the content pane holds both scroll panes; position 0 is the
		// front of its layer.
		JLayeredPane layered = find(demo.getContentPane(), JLayeredPane.class, 0);
		Component renderedPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, demo.getRenderedComponent());
		Component codePane = SwingUtilities.getAncestorOfClass(JScrollPane.class, demo.getCodeComponent());
		assertTrue(demo.getScheduler().canGlimpse());
		// true glimpses towards the rendering, false back to the code.
		SwingUtilities.invokeAndWait(() -> EditorCommons.glimpse(demo, true));
		waitForT(1);
		assertEquals(0, layered.getPosition(renderedPane));
		SwingUtilities.invokeAndWait(() -> EditorCommons.glimpse(demo, false));
		waitForT(0);
		assertEquals(0, layered.getPosition(codePane));

		// Slow motion is switched on in the same event-thread run as the glimpse, so it applies to
		// this glimpse from its first frame.
		SwingUtilities.invokeAndWait(() -> {
			demo.setSlowAnimation(true);
			EditorCommons.glimpse(demo, true);
		});
		Thread.sleep(500);
		double t = demo.getAnimatedText().getT();
		// After half a second a normal glimpse would have reached 1; slowed, t must still be
		// between 0 and 0.4.
		assertTrue("t = " + t, t > 0 && t < 0.4);
		// Normal speed is restored before the way back, so it ends within the five seconds
		// waitForT allows.
		SwingUtilities.invokeAndWait(() -> {
			demo.setSlowAnimation(false);
			EditorCommons.glimpse(demo, false);
		});
		waitForT(0);
	}

	static void waitForT(double t) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for t to equal the target exactly; the assertion below then
		// uses a tolerance of 0.
		while (demo.getAnimatedText().getT() != t && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(t, demo.getAnimatedText().getT(), 0);
		Thread.sleep(100); // the layers follow t on the next timer tick
	}

	/**
	 * The font name box and the size spinner restyle the code.
	 */
	@Test
	public void fontBarRestylesTheCode() throws Exception {
		// The first combo box and spinner in depth-first order are the font bar's name box and
		// size spinner.
		final JComboBox<?> name = find(demo.getContentPane(), JComboBox.class, 0);
		final JSpinner size = find(demo.getContentPane(), JSpinner.class, 0);
		SwingUtilities.invokeAndWait(() -> {
			name.setSelectedItem("Courier");
			size.setValue(20);
		});
		StyledDocument doc = (StyledDocument) demo.getCodeComponent().getDocument();
		// The attributes of the character at offset 3 show the family and size applied to the
		// code.
		assertEquals("Courier", StyleConstants.getFontFamily(doc.getCharacterElement(3).getAttributes()));
		assertEquals(20, StyleConstants.getFontSize(doc.getCharacterElement(3).getAttributes()));
		waitIdle(demo);
	}

	/**
	 * Each item of the Animations, Panels and Debug menus sets what it names.
	 */
	@Test
	public void menuItemsDoWhatTheyName() throws Exception {
		// Each click flips one setting, so the first round checks the opposite of each start
		// value: prerendering and paragraph building off, 30 Hz forced, motion blur 5, curved and
		// precise paths on, wrapping off.
		click(item(demo, "Animations", "Prerender animations"));
		assertFalse(demo.getAnimatedText().prerenderAnimations);
		click(item(demo, "Animations", "Force 30Hz (video capture)"));
		assertEquals(30, demo.getAnimatedText().getForcedRefreshRate(), 0);
		click(item(demo, "Animations", "Motion blur"));
		assertEquals(5, demo.getAnimatedText().getMotionBlur());
		click(item(demo, "Animations", "Curved paths"));
		assertTrue(demo.getAnimatedText().getRoot().isCurvedPaths());
		click(item(demo, "Animations", "Precise paths"));
		assertTrue(demo.getAnimatedText().getRoot().precisePaths);
		click(item(demo, "Animations", "Build paragraphs"));
		assertFalse(demo.getAnimator().isBuildParagraphs());
		click(item(demo, "Animations", "Wrap paragraphs"));
		assertFalse(demo.getAnimatedText().getRoot().wrapParagraphs);
		// Clicking each item once more restores its start value; the next line checks two of them.
		for (String label : new String[] { "Prerender animations", "Force 30Hz (video capture)", "Motion blur", "Curved paths", "Precise paths", "Build paragraphs", "Wrap paragraphs" })
			click(item(demo, "Animations", label));
		assertTrue(demo.getAnimatedText().prerenderAnimations && demo.getAnimator().isBuildParagraphs());
		click(item(demo, "Animations", "Dynamic syntax highlighting"));
		assertTrue(EditorCommons.dynamicSyntaxHighlighting);
		click(item(demo, "Animations", "Dynamic syntax highlighting"));
		assertFalse(EditorCommons.dynamicSyntaxHighlighting);
		waitIdle(demo);

		// Each shown panel adds one starting width: 2 times with the rendered panel, 3 times with
		// the transition panel as well, and back to the starting width once both are hidden.
		int width = demo.getWidth();
		resize(item(demo, "Panels", "Show rendered panel"));
		assertEquals(2 * width, demo.getWidth());
		assertTrue(demo.renderedComponentExpanded());
		resize(item(demo, "Panels", "Show transition panel"));
		assertEquals(3 * width, demo.getWidth());
		assertTrue(find(demo.getContentPane(), JSlider.class, 0).isVisible());
		resize(item(demo, "Panels", "Show rendered panel"));
		resize(item(demo, "Panels", "Show transition panel"));
		assertEquals(width, demo.getWidth());
		// The same item shows the Controls window and then hides it again.
		click(item(demo, "Panels", "Control panel"));
		assertTrue(((JFrame) demo.getControlPanel()).isVisible());
		click(item(demo, "Panels", "Control panel"));
		assertFalse(((JFrame) demo.getControlPanel()).isVisible());

		click(item(demo, "Debug", "Verbose scheduler (running)"));
		click(item(demo, "Debug", "Verbose scheduler (scheduled)"));
		click(item(demo, "Debug", "Verbose LaTeX compiler"));
		assertTrue(Scheduler.isVerboseRunning() && Scheduler.isVerboseScheduled() && BackgroundLatexCompiler.VERBOSE);
		click(item(demo, "Debug", "Verbose scheduler (running)"));
		click(item(demo, "Debug", "Verbose scheduler (scheduled)"));
		click(item(demo, "Debug", "Verbose LaTeX compiler"));
		assertFalse(Scheduler.isVerboseRunning() || Scheduler.isVerboseScheduled() || BackgroundLatexCompiler.VERBOSE);

		// The original streams are kept so the finally block restores them even when an assertion
		// fails.
		PrintStream out = System.out, err = System.err;
		try {
			click(item(demo, "Debug", "Redirect to console"));
			assertTrue(Console.isRedirecting());
			// Printed after the redirect, so it goes to the console window and not to the test
			// output.
			System.out.println("to the console");
			click(item(demo, "Debug", "Show LaTeX console"));
			assertTrue(Console.isDisplayed());
			JTextArea console = find(Console.getInstance().getContentPane(), JTextArea.class, 0);
			long end = System.currentTimeMillis() + 3000;
			// The console text is polled for up to three seconds rather than read once.
			while (!console.getText().contains("to the console") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(console.getText().contains("to the console"));
			// Unticked, the output goes where it went before; ticked again, to the console again.
			click(item(demo, "Debug", "Redirect to console"));
			assertFalse(Console.isRedirecting());
			assertTrue(System.out == out && System.err == err);
			click(item(demo, "Debug", "Redirect to console"));
			System.out.println("to the console again");
			end = System.currentTimeMillis() + 3000;
			while (!console.getText().contains("to the console again") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(console.getText().contains("to the console again"));
			// The last click leaves redirecting off; the finally block also restores the streams
			// and calls stopRedirect.
			click(item(demo, "Debug", "Redirect to console"));
		} finally {
			System.setOut(out);
			System.setErr(err);
			Console.stopRedirect();
		}

		// Windows open before the click, so the mapping window is the visible one not in this
		// list.
		List<Window> before = Arrays.asList(Window.getWindows());
		click(item(demo, "Debug", "Text mapping"));
		waitIdle(demo);
		Window mapping = null;
		for (Window w : Window.getWindows())
			if (!before.contains(w) && w.isVisible())
				mapping = w;
		assertNotNull(mapping);
		mapping.dispose();
		// A second click unticks the item after its window is disposed.
		click(item(demo, "Debug", "Text mapping"));

		click(item(demo, "Debug", "Paragraphs"));
		click(item(demo, "Debug", "Content bounds"));
		click(item(demo, "Debug", "Paths"));
		assertTrue(demo.getAnimatedText().getRoot().debugParagraphs && demo.getAnimatedText().getRoot().debugContentBounds && demo.getAnimatedText().getRoot().debugPaths);
		// The debug overlays are switched off again for the tests that follow.
		click(item(demo, "Debug", "Paragraphs"));
		click(item(demo, "Debug", "Content bounds"));
		click(item(demo, "Debug", "Paths"));
		waitIdle(demo);
	}

	/**
	 * The Controls window's Set button sizes the editor, and its speed slider sets how fast a
	 * glimpse runs.
	 */
	@Test
	public void controlsWindowSetsSizeAndSpeed() throws Exception {
		// In the Controls window, the first two text fields are width and height and the first
		// button is Set.
		final JFrame controls = demo.getControlPanel();
		SwingUtilities.invokeAndWait(() -> {
			find(controls.getContentPane(), JTextField.class, 0).setText("700");
			find(controls.getContentPane(), JTextField.class, 1).setText("500");
			find(controls.getContentPane(), JButton.class, 0).doClick(0);
		});
		// The size is checked right after the click returns, without a pause as in resize.
		assertEquals(700, demo.getWidth());
		assertEquals(500, demo.getHeight());
		waitIdle(demo);

		final JSlider speed = find(controls.getContentPane(), JSlider.class, 0);
		SwingUtilities.invokeAndWait(() -> {
			// At speed 1 the glimpse must still be below 0.2 after half a second; speed 30 then
			// lets the way back end within waitForT's five seconds.
			speed.setValue(1);
			EditorCommons.glimpse(demo, true);
		});
		Thread.sleep(500);
		double t = demo.getAnimatedText().getT();
		assertTrue("t = " + t, t > 0 && t < 0.2);
		SwingUtilities.invokeAndWait(() -> {
			speed.setValue(30);
			EditorCommons.glimpse(demo, false);
		});
		waitForT(0);
		SwingUtilities.invokeAndWait(() -> {
			// The slider goes to 10 and the window back to the size showDemo gave it.
			speed.setValue(10);
			demo.setSize(Constants.HTML_DEMO_SIZE);
		});
		waitIdle(demo);
	}
}
