/*
 * Shows a LaTeX source in the editor next to the PDF compiled from it. Choosing a file, through
 * setFilename or an example, deletes the previous tmp directory and points the work files at a tmp
 * directory beside the source. It then copies the source's folder into that directory and loads
 * the text. On each rendering pass the first task writes the editor text into the tmp copy and
 * waits for the background compiler. The second task shows the resulting PDF, or a fixed error PDF
 * when compilation failed. A shutdown hook also removes the tmp directory.
 */
package fr.sydemex.codeglimpse.uistdemos;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.animators.Animator;
import fr.sydemex.codeglimpse.animators.PDFComponentAnimator;
import fr.sydemex.codeglimpse.editor.EditorCommons;
import fr.sydemex.codeglimpse.editor.SimpleEditor;
import fr.sydemex.codeglimpse.latexeditor.BackgroundLatexCompiler;
import fr.sydemex.codeglimpse.mapping.LatexStringOperations;
import fr.sydemex.codeglimpse.scheduler.Task;
import fr.sydemex.codeglimpse.util.Copy;
import fr.sydemex.codeglimpse.util.GUIUtils;
import fr.sydemex.codeglimpse.util.pdf.PDFFileOpener;
import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;
import fr.sydemex.codeglimpse.util.pdf.gui.JDFMultiPageView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButtonMenuItem;

public class LatexEditorDemo extends SimpleEditor
{
	/**
	 * Shown in place of the output whenever compilation is not done or returned a nonzero value.
	 */
	final static String errorPDFFile = "./examples/uist/latex/error.pdf";

	private AbstractPDFView renderedTextComponent;
	private PDFComponentAnimator textAnimator;
	private String currentLatexFile = ""; // l'endroit ou le doc est copie pour  la compilation
	private String currentPDFFile = "";  // l'endroit du pdf pour l'affichage
	private String currentTmpDir = ""; // le repertoire tmp
	/**
	 * Set per example from column 3 and passed to each compile call.
	 */
	private boolean useBibtex = false;

	/**
	 * Started at the end of the constructor; both rendering tasks read its state.
	 */
	BackgroundLatexCompiler compiler = new BackgroundLatexCompiler();
	Task latexCompilationTask;
	Task PDFRenderingTask;


	public static void main(String[] args){
		LatexEditorDemo demo = new LatexEditorDemo();
		demo.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GUIUtils.centerOnPrimaryScreen(demo, Constants.LATEX_UIST_DEMO_SIZE.width, Constants.LATEX_UIST_DEMO_SIZE.height);
		demo.setVisible(true);
	}

	public LatexEditorDemo()
	{
		super();

		setTitle("Gliimpse LaTeX Demo");

		final ButtonGroup bg = new ButtonGroup();

		if (getExampleMenu() != null)
		{	
			for (int i = 0; i < Constants.LATEX_UIST_EXAMPLES.length; i++) 
			{
				final int index = i;
				getExampleMenu().add(new JRadioButtonMenuItem(Constants.LATEX_UIST_EXAMPLES[i][0]){ {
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

		// Removes the current tmp directory when the JVM exits.
		Runtime.getRuntime().addShutdownHook(
				new Thread("LaTeX Shutdown Hook") 
				{
					public void run() {
						cleanTMPFiles();
					}
				});

		compiler.startCompilerThread();
	}


	public void setExample(int i)
	{	
		if (getCodeComponent() != null)
		{
			setFilename(Constants.LATEX_UIST_EXAMPLES[i][2]);

			// Example columns are 0 the label, 2 the source path, 3 yes or no for BibTeX, and
			// optionally 4 a section numbering name.
			if ((Constants.LATEX_UIST_EXAMPLES[i][3]).equalsIgnoreCase("yes"))
				useBibtex = true;
			else
				useBibtex = false;

			// An unknown numbering name makes valueOf throw, and NUMERIC is used instead; NUMERIC
			// is also used when column 4 is absent.
			if (Constants.LATEX_UIST_EXAMPLES[i].length >= 5)
				try{textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.valueOf(Constants.LATEX_UIST_EXAMPLES[i][4]));}catch (Exception e) {textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.NUMERIC);}
			else
				textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.NUMERIC);

			// The option loop runs only when there are at least five columns and starts at column
			// 3. The BibTeX and numbering columns are also split, but they only take effect if the
			// text before '=' is wp, cp or fs.
			if (Constants.LATEX_UIST_EXAMPLES[i].length >= 5)
				for (int j = 3; j < Constants.LATEX_UIST_EXAMPLES[i].length; j++) 
				{
					String [] parts = Constants.LATEX_UIST_EXAMPLES[i][j].split("=");
					if (parts[0].equals("wp")) // wrap paragraphs
					{
						boolean value = parts[1].equals("yes");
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
							int value = Integer.parseInt(parts[1]);
							fontSize.setValue(value);
							updateStyles();
						}

				}


			// Each example resets the PDF view zoom to 1.2.
			renderedTextComponent.setZoom(1.2);
		}
	}


	/**
	 * Copie tous les fichiers du repertoire du full name dans un repertoire >tmp
	 * >le repertoire tmp n'est cree que une fois mais les fichiers sont recopies a chaque fois.
	 */
	private void copyFilesToTmpDir()
	{
		// Returns at once before any file has been chosen, since currentTmpDir starts empty.
		if (currentTmpDir == null || currentTmpDir.equals(""))
			return;

		try{
			// The source folder is the tmp directory's parent, so with /a/b/tmp every file of /a/b
			// is copied into /a/b/tmp.
			File src = new File(currentTmpDir.substring(0, currentTmpDir.lastIndexOf(File.separator))); 
			File dst = new File(currentTmpDir);

			Copy.copyFolder(src, dst);
		}catch(Exception e){e.printStackTrace();}		
	}


	/**
	 * Derives the tmp path for a file and, as a side effect, sets currentTmpDir and creates that
	 * directory; for example /a/b/doc.tex sets currentTmpDir to /a/b/tmp and returns
	 * /a/b/tmp/doc.tex.
	 */
	private String getTmpFileName(String filename)
	{
		File srcFile = new File(filename);
		currentTmpDir = srcFile.getAbsolutePath();
		currentTmpDir = currentTmpDir.substring(0, currentTmpDir.lastIndexOf(File.separator)) + File.separator + "tmp";

		// creer un repertoire >tmp>
		File tmpDirF = new File(currentTmpDir);
		if (!tmpDirF.exists())
		{
			tmpDirF.mkdirs();
		}

		return  tmpDirF.getAbsolutePath() + File.separator + srcFile.getName();
	}


	private void cleanTMPFiles()
	{
		if (currentTmpDir == null || currentTmpDir.equals(""))
			return;

		deleteDir(new File(currentTmpDir));
	}

	// Deletes all files and subdirectories under dir. Returns true if all deletions were successful. If a deletion fails, the method stops attempting to delete and returns false.
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}


	@Override
	public Rectangle getRenderedFocus() {
		// No focus rectangle is reported for the PDF view.
		return null;
	}

	@Override
	public Task[] getCodeRenderingTasks() {

		if (latexCompilationTask == null)
		{
			latexCompilationTask = new Task("Compiling LaTeX", "editor")
			{

				@Override
				public void run()
				{
					try {
						// The tmp copy is overwritten with the current editor text, so the
						// compiler sees edits that have not been saved.
						BufferedWriter out = new BufferedWriter(new FileWriter(currentLatexFile));
						out.write(getCodeComponent().getText());
						out.close();

						// The previously shown PDF is closed and deleted before the compiler
						// writes a new one.
						PDFFileOpener.closeAndDeleteFile(currentPDFFile);

						compiler.compile(currentLatexFile, useBibtex);

						// Polls every 100 ms, so this task ends only once the compiler has stopped
						// and the next task reads a finished state.
						while(compiler.isWorking())
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {}
						}

					} catch (IOException e) 
					{
						e.printStackTrace();				
					} 

				}

			};
		}

		if (PDFRenderingTask == null)
		{
			PDFRenderingTask = new Task("Rendering PDF", "editor")
			{

				@Override
				public void run()
				{
					// A PDF is shown only when compilation finished with return value 0; otherwise
					// the error PDF is shown, with false as the second argument.
					if (compiler.compilationDone() && compiler.returnValue() == 0)
					{
						renderedTextComponent.showPDF(currentPDFFile, true);
					}
					else
						renderedTextComponent.showPDF(errorPDFFile, false);
				}

			};
		}

		// Order matters here: the rendering task reads the compiler state that the compilation
		// task waited for.
		return new Task[]{latexCompilationTask, PDFRenderingTask};
	}

	@Override
	public Animator getAnimator() {
		if (textAnimator == null)
		{
			textAnimator = new PDFComponentAnimator();
			textAnimator.setCodeView(getCodeComponent());
			textAnimator.setRenderedView(getRenderedComponent());
			textAnimator.setOrigin(getAnimatedText());
		}
		return textAnimator;
	}

	@Override
	public JComponent getRenderedComponent() 
	{
		if (renderedTextComponent == null)
		{
			// A multi-page view with a page height of 1000 that resizes itself.
			renderedTextComponent = new JDFMultiPageView(null, null);	
			if (renderedTextComponent instanceof JDFMultiPageView)
			{
				((JDFMultiPageView)renderedTextComponent).setPageHeight(1000);
				((JDFMultiPageView)renderedTextComponent).setAutosize(true);
			}

		}
		return renderedTextComponent;
	}

	@Override
	public void setFilename(String filename) 
	{
		// The old tmp directory is deleted while currentTmpDir still names it, before
		// getTmpFileName moves it to the new file's folder.
		cleanTMPFiles(); // delete old files
		currentLatexFile = getTmpFileName(filename);
		// The PDF name is the source name with its last extension replaced by .pdf, so
		// ex/paper.tex gives paper.pdf in ex/tmp; the path must contain a dot or substring throws.
		currentPDFFile = getTmpFileName(filename.substring(0, filename.lastIndexOf(".")) + ".pdf");
		// Copying comes after both paths are set, so currentTmpDir already names the new folder.
		copyFilesToTmpDir(); // put new files

		getCodeComponent().setText(EditorCommons.loadFile(filename).replaceAll("\t", "   "));
		EditorCommons.formatCode(this);
	}



	@Override
	public String getContentType() {
		// Fixed type reported to the editor for every file.
		return "latex";
	}
}
