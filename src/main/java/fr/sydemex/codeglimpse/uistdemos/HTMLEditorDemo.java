/*
 * Shows an HTML, RTF or wiki-markup source in the editor's code view next to a live rendering in a
 * read-only editor pane. Each entry of the example menu calls setExample, which picks the content
 * type, loads the example file, applies its display options and then schedules the rendering task.
 * That task copies the code text into the rendered pane. It first turns wiki markup into HTML when
 * setContentType has set the wiki flag. The animator and the rendered pane are built on first
 * request and reused by later calls.
 */
package fr.sydemex.codeglimpse.uistdemos;

import fr.sydemex.codeglimpse.Constants;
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLEditorDemo extends SimpleEditor{

	/**
	 * Created lazily by getCodeRenderingTasks; setExample schedules it after loading new text.
	 */
	Task setTextTask;
	/**
	 * Holder for the rendered text
	 */
	JEditorPane renderedTextComponent;

	TextComponentAnimator textAnimator;

	/**
	 * Holds the type actually given to the rendered pane, so a wiki/html source is stored here as
	 * text/html.
	 */
	String contentType;

	/**
	 * True when the current source is wiki markup that must be converted to HTML before display.
	 */
	boolean wikiSyntax;

	/**
	 * Image and link URL templates used by the bliki renderer when wiki markup is turned into
	 * HTML.
	 */
	WikiModel wikiModel = new WikiModel("./img/:${image}", "file://./${title}");
	public static void main(String[] args){
		HTMLEditorDemo demo = new HTMLEditorDemo();
		demo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GUIUtils.centerOnPrimaryScreen(demo, Constants.HTML_UIST_DEMO_SIZE.width, Constants.HTML_UIST_DEMO_SIZE.height);
		demo.setVisible(true);
	}

	public HTMLEditorDemo()
	{
		super();
		setTitle("Gliimpse HTML Demo");

		final ButtonGroup bg = new ButtonGroup();

		JMenu exampleMenu = getExampleMenu();
		if (exampleMenu != null)
		{	
			for (int i = 0; i < Constants.HTML_UIST_EXAMPLES.length; i++) 
			{
				final int index = i;
				// The radio items share one button group, so only one example is marked at a time;
				// the first is preselected to match the setExample(0) call below.
				exampleMenu.add(new JRadioButtonMenuItem(Constants.HTML_UIST_EXAMPLES[i][0]){ {
					bg.add(this);
					setSelected(index == 0);
					addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent event) {
							setExample(index);
						} });
				} });

			}
			setExample(0);	
		}
	}


	public void setExample(int i)
	{	
		if (getCodeComponent() != null)
		{
			setContentType(Constants.HTML_UIST_EXAMPLES[i][1]);
			// Tabs become three spaces before the text reaches the code view.
			getCodeComponent().setText(EditorCommons.loadFile(Constants.HTML_UIST_EXAMPLES[i][2]).replaceAll("\t", "   "));

			// Columns 0 to 2 are the menu label, the content type and the file path; any further
			// columns are key=value options such as wp=yes or fs=14.
			if (Constants.HTML_UIST_EXAMPLES[i].length >= 4)			
				for (int j = 3; j < Constants.HTML_UIST_EXAMPLES[i].length; j++) 
				{
					String [] parts = Constants.HTML_UIST_EXAMPLES[i][j].split("=");
					if (parts[0].equals("wp")) // wrap paragraphs
					{
						boolean value = parts[1].equals("yes");
						// Each option changes both the animation setting and the matching check
						// box in the second menu of the menu bar, so the menu shows the state the
						// example chose.
						getAnimator().setBuildParagraphs(value);
						((JCheckBoxMenuItem)getJMenuBar().getMenu(1).getItem(6)).setSelected(value);			
						getAnimatedText().getRoot().wrapParagraphs = value;
						((JCheckBoxMenuItem)getJMenuBar().getMenu(1).getItem(7)).setSelected(value);						
					}
					else
						if (parts[0].equals("cp")) // curved paths
						{
							boolean value = parts[1].equals("yes");
							getAnimatedText().setCurvedPaths(value);						
							((JCheckBoxMenuItem)getJMenuBar().getMenu(1).getItem(4)).setSelected(value);
							getAnimatedText().getRoot().precisePaths = value;
							((JCheckBoxMenuItem)getJMenuBar().getMenu(1).getItem(5)).setSelected(value);							
						}
						else if (parts[0].equals("fs")) // font size
						{
							// The value must be an integer string; parseInt throws otherwise.
							int value = Integer.parseInt(parts[1]);
							fontSize.setValue(value);
							updateStyles();
						}

				}

			EditorCommons.formatCode(this);
			// Rendering is left to the scheduled task rather than done here.
			setTextTask.schedule();
		}
	}


	/**
	 * Set the content type for a file
	 * @param contentType 
	 * text/html 
	 * text/rtf
	 * wiki/html
	 * 
	 */
	private void setContentType(String contentType)
	{
		// The animator gets the type as passed in, before wiki/html is rewritten to text/html.
		textAnimator.setContentType(contentType);
		if (contentType.equals("wiki/html"))
		{
			wikiSyntax = true;
			contentType = "text/html";
		}
		else
		{
			wikiSyntax = false;
		}
		renderedTextComponent.setContentType(contentType);
		// The style rule is added after setContentType, which installs the HTML editor kit whose
		// style sheet is changed here.
		if (contentType.equals("text/html"))
			((HTMLEditorKit)renderedTextComponent.getEditorKit()).getStyleSheet().addRule("body {font-family: Verdana, sans-serif; margin: 10px 10px 10px 10px;}");

		this.contentType = contentType;

	}


	@Override
	public Rectangle getRenderedFocus() {
		return TextComponentInspector.getCaretBounds(renderedTextComponent);

	}

	@Override
	public Task[] getCodeRenderingTasks() {
		if (setTextTask == null)
		{
			setTextTask = new Task("Rendering code", "editor")
			{

				@Override
				public void run() {

					// Waits 200 ms and skips the update if the task was cancelled during that
					// wait.
					try{Thread.sleep(200);} catch(Exception e){}
					if (isCanceled())
						return;


					if (renderedTextComponent != null)
					{
						String text = getCodeComponent().getText();
						// Wiki sources are rendered to HTML with the shared WikiModel; other types
						// are shown as typed.
						if (wikiSyntax)
							text = wikiModel.render(text);


						renderedTextComponent.setText(text);
					}

				}

			};
		}
		return new Task[]{setTextTask};
	}

	@Override
	public Animator getAnimator() {
		if (textAnimator == null)
		{
			textAnimator = new TextComponentAnimator();
			textAnimator.setCodeView(getCodeComponent());
			textAnimator.setRenderedView(getRenderedComponent());
			textAnimator.setOrigin(getAnimatedText());
		}
		return textAnimator;
	}

	@Override
	public JComponent getRenderedComponent() {
		if (renderedTextComponent == null)
		{
			renderedTextComponent = new JEditorPane();
			renderedTextComponent.setEditable(false);
		}
		return renderedTextComponent;
	}

	@Override
	public void setFilename(String filename) {		
		// Only .html/.htm, .rtf and .txt change the type, and .txt files are treated as wiki
		// markup; any other extension keeps the current type.
		if (filename.endsWith(".html") || filename.endsWith(".htm"))
			setContentType("text/html");
		else
			if (filename.endsWith(".rtf") )
				setContentType("text/rtf");
			else
				if (filename.endsWith(".txt") )
					setContentType("wiki/html");
	}


	@Override
	public String getContentType() {
		return contentType;
	}
}
