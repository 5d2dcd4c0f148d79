/*
 * Shows a source editor next to a read-only JEditorPane that renders the source as HTML, RTF, or
 * wiki markup converted to HTML by a bliki WikiModel. The constructor fills the example menu from
 * Constants.HTML_EXAMPLES and loads the first entry. Picking an entry calls setExample, which sets
 * the content type, loads and formats the text, and schedules the rendering task. That task waits
 * 200 ms, then copies or wiki-renders the editor text into the pane. setContentType and setExample
 * use the lazily built animator, pane and task, so getAnimator, getRenderedComponent and
 * getCodeRenderingTasks must have run first.
 */
package fr.sydemex.codeglimpse;

import fr.sydemex.codeglimpse.animators.Animator;
import fr.sydemex.codeglimpse.animators.TextComponentAnimator;
import fr.sydemex.codeglimpse.animators.TextComponentInspector;
import fr.sydemex.codeglimpse.editor.EditorCommons;
import fr.sydemex.codeglimpse.editor.SimpleEditor;
import fr.sydemex.codeglimpse.scheduler.Task;
import fr.sydemex.codeglimpse.util.GUIUtils;

import info.bliki.wiki.model.WikiModel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLEditorDemo extends SimpleEditor {

	Task setTextTask;
	JEditorPane renderedTextComponent;
	TextComponentAnimator textAnimator;
	String contentType;
	boolean wikiSyntax;
	WikiModel wikiModel = new WikiModel("./img/:${image}", "file://./${title}");

	public static void main(String[] args) {
		HTMLEditorDemo demo = new HTMLEditorDemo();
		demo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GUIUtils.centerOnPrimaryScreen(demo, Constants.HTML_DEMO_SIZE.width,
				Constants.HTML_DEMO_SIZE.height);
		demo.setVisible(true);
	}

	/**
	 * All items share one ButtonGroup, so exactly one stays selected. Item 0 starts selected and
	 * setExample(0) loads it, which keeps the menu and the editor in step. Nothing is loaded when
	 * there is no example menu.
	 */
	public HTMLEditorDemo() {
		final ButtonGroup bg = new ButtonGroup();
		JMenu exampleMenu = getExampleMenu();
		if (exampleMenu != null) {
			for (int i = 0; i < Constants.HTML_EXAMPLES.length; i++) {
				final int index = i;
				exampleMenu.add(new JRadioButtonMenuItem(
						Constants.HTML_EXAMPLES[i][0]) {
					{
						bg.add(this);
						setSelected(index == 0);
						addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								setExample(index);
							}
						});
					}
				});
			}
			setExample(0);
		}
	}

	public void setExample(int example) {
		if (getCodeComponent() != null) {
			setContentType(Constants.HTML_EXAMPLES[example][1]);
			getCodeComponent().setText(
					EditorCommons.loadFile(Constants.HTML_EXAMPLES[example][2])
							.replaceAll("\t", "   "));
			EditorCommons.formatCode(this);
			setTextTask.schedule();
		}
	}

	/**
	 * The animator receives the raw type, but "wiki/html" becomes "text/html" for both the pane
	 * and the field, so getContentType reports text/html for wiki files. The cast is valid because
	 * a JEditorPane given text/html installs an HTMLEditorKit.
	 */
	private void setContentType(String contentType) {
		textAnimator.setContentType(contentType);
		if (contentType.equals("wiki/html")) {
			wikiSyntax = true;
			contentType = "text/html";
		} else
			wikiSyntax = false;

		renderedTextComponent.setContentType(contentType);
		if (contentType.equals("text/html"))
			((HTMLEditorKit) renderedTextComponent.getEditorKit())
					.getStyleSheet()
					.addRule(
							"body {font-family: Verdana, sans-serif; margin: 10px 10px 10px 10px;}");
		this.contentType = contentType;
	}

	@Override
	public Rectangle getRenderedFocus() {
		return TextComponentInspector.getCaretBounds(renderedTextComponent);
	}

	@Override
	public Task[] getCodeRenderingTasks() {
		if (setTextTask == null)
			setTextTask = new Task("Rendering code", "editor") {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (Exception e) {

					}
					// A task canceled during the pause returns without rendering.
					if (isCanceled())
						return;
					if (renderedTextComponent != null) {
						String text = getCodeComponent().getText();
						if (wikiSyntax)
							text = wikiModel.render(text);
						renderedTextComponent.setText(text);
					}
				}
			};
		return new Task[] { setTextTask };
	}

	@Override
	public Animator getAnimator() {
		if (textAnimator == null) {
			textAnimator = new TextComponentAnimator();
			textAnimator.setCodeView(getCodeComponent());
			textAnimator.setRenderedView(getRenderedComponent());
			textAnimator.setOrigin(getAnimatedText());
		}
		return textAnimator;
	}

	@Override
	public JComponent getRenderedComponent() {
		if (renderedTextComponent == null) {
			renderedTextComponent = new JEditorPane();
			renderedTextComponent.setEditable(false);
		}
		return renderedTextComponent;
	}

	@Override
	public void setFilename(String filename) {
		// Any other extension leaves the current type unchanged. For example, notes.txt selects
		// wiki/html and page.htm selects text/html.
		if (filename.endsWith(".html") || filename.endsWith(".htm"))
			setContentType("text/html");
		else if (filename.endsWith(".rtf"))
			setContentType("text/rtf");
		else if (filename.endsWith(".txt"))
			setContentType("wiki/html");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

}
