/*
 * Runs a LaTeX editor window in which choosing an example from the menu loads its source into the
 * code editor. When the rendering tasks run, the editor text is saved to a copy in a "tmp" folder
 * beside the source, compiled in the background, and the resulting PDF is shown, or a fixed error
 * PDF when compilation fails. setFilename sets the shared paths: the tmp directory and the .tex
 * and .pdf copies. The compile task, the render task and the shutdown hook all read those paths
 * when they run. The tasks are returned compile first and display second, and the display step
 * reads the compiler's result.
 */
package fr.sydemex.codeglimpse;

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
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;

public class LatexEditorDemo extends SimpleEditor{
	
	/**
	 * Shown by the rendering task whenever compilation has not finished with return value 0.
	 */
	static final String errorPDFFile = "./examples/pdf/error.pdf";
	
	private AbstractPDFView renderedTextComponent;
	private PDFComponentAnimator textAnimator;

	/**
	 * Editable copy inside the tmp folder; rewritten from the editor text before each compile.
	 */
	private String currentLatexFile = "";
	private String currentPDFFile = "";	
	/**
	 * Absolute path of the tmp folder beside the current source; while empty, cleanup and copying
	 * do nothing.
	 */
	private String currentTmpDir = "";
	/**
	 * Taken from column 3 of the selected example row.
	 */
	private boolean useBibtex = false;
	
	
	BackgroundLatexCompiler compiler = new BackgroundLatexCompiler();
	

	/**
	 * Adds one radio item per example row, labelled with column 0 and grouped so only one is
	 * selected; the first row is preselected.
	 */
	public LatexEditorDemo(){
		ButtonGroup bGroup = new ButtonGroup();
		if (getExampleMenu() != null){
			for (int i=0; i<Constants.LATEX_EXAMPLES.length; i++){
				final int exampleIndex = i;
				getExampleMenu().add(new JRadioButtonMenuItem(Constants.LATEX_EXAMPLES[i][0]){{
					bGroup.add(this);
					setSelected(exampleIndex == 0);
					addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent arg0) {
							setExample(exampleIndex);
						}});
				}});
			}
			// Loads the first example so the editor content matches the preselected item.
			setExample(0);
		}
		
		/* Shutdown hook */
		Runtime.getRuntime().addShutdownHook(
				new Thread("LaTeX Shutdown Hook"){
					@Override
					public void run(){
						cleanTMPFiles();
					}});
		
		
		// The background compiler thread is started here, once, before any compile task can run.
		compiler.startCompilerThread();
		
	}
	
	
	public static void main(String[] args) {
			
		LatexEditorDemo demo = new LatexEditorDemo();
		demo.setDefaultCloseOperation(EXIT_ON_CLOSE);
		GUIUtils.centerOnPrimaryScreen(demo,
				Constants.LATEX_DEMO_SIZE.width,
				Constants.LATEX_DEMO_SIZE.height);

		demo.setVisible(true);
	
	}
	
	/**
	 * Column 2 gives the source path and column 3 equal to "yes" in any case enables bibtex. An
	 * optional column 4 names a SectionNumbering constant, and a missing or unknown name falls
	 * back to NUMERIC. It expects textAnimator to exist already; getAnimator creates it.
	 */
	public void setExample(int exampleIndex){
		if (getCodeComponent() != null){
			setFilename(Constants.LATEX_EXAMPLES[exampleIndex][2]);
			//Naive implementation to take care of bibtex
			if (Constants.LATEX_EXAMPLES[exampleIndex][3].equalsIgnoreCase("yes"))
				useBibtex = true;
			else
				useBibtex = false;
			
			if (Constants.LATEX_EXAMPLES[exampleIndex].length >= 5){
				try{
					// valueOf throws for a name that is not a constant, which the catch turns into
					// NUMERIC.
					textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.valueOf(Constants.LATEX_EXAMPLES[exampleIndex][4]));
				}catch(Exception e){
					textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.NUMERIC);
				}
			}else{
				textAnimator.setSectionNumbering(LatexStringOperations.SectionNumbering.NUMERIC);
			}
		}	
	}
	
	/**
	 * Copies the tmp folder's parent, which is the source directory, into tmp so relative inputs
	 * such as images resolve for the copy; for "/ex/tmp" it copies "/ex" into "/ex/tmp". Errors
	 * are printed and ignored.
	 */
	private void copyFilesToTmpDir(){
		//Copy the other files (e.g. images) of the original dir into the tmp dir
		if (currentTmpDir != null && !currentTmpDir.equals("")){
			try {
				Copy.copyFolder(new File(currentTmpDir.substring(0, currentTmpDir.lastIndexOf(File.separator))),new File(currentTmpDir));
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
	}

	/* Returns the path to the tmpfile in the tmp folder of the original file, creates it if needed*/
	private String getTmpFileName(String fileName){
		// For "/w/ex/doc.tex" this sets currentTmpDir to "/w/ex/tmp" and returns
		// "/w/ex/tmp/doc.tex", creating the folder if absent.
		File file = new File(fileName);
		currentTmpDir = file.getAbsolutePath();
		currentTmpDir = currentTmpDir.substring(0,currentTmpDir.lastIndexOf(File.separator))+File.separator+"tmp";
		File tmp = new File(currentTmpDir);
		if (!tmp.exists()){
			tmp.mkdirs();
		}
		return tmp.getAbsolutePath() + File.separator + file.getName();
	}
	
	
	/* Cleaning up temporary files */
	private void cleanTMPFiles(){
		if (currentTmpDir != null && !currentTmpDir.equals(""))
			deleteDir(new File(currentTmpDir));
	}
	
	/**
	 * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
	 * leaving the rest in place.
	 */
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
		return dir.delete();
	}
	
	/* -----------------------------------------------------------------------
	 * Code Renderer interface implementation
	 * ----------------------------------------------------------------------- */
	@Override
	public Rectangle getRenderedFocus() {
		return null;
	}
	
	Task latexCompilationTask;
	Task PDFRenderingTask;
			
	@Override
	public Task[] getCodeRenderingTasks(){
		// Both tasks are created once and reused; they read the path fields when they run, so they
		// always use the file set most recently.
		if (latexCompilationTask == null){
			latexCompilationTask =  new Task("Compiling LaTeX","editor") {
				@Override
				public void run() {
					
					try {
						//Save LaTeX file
						BufferedWriter out = new BufferedWriter(new FileWriter(currentLatexFile));
						// The compiler works from the file on disk, so the current editor text
						// must be written before compiling.
						out.write(getCodeComponent().getText());
						out.close();
						//Delete PDF file
						PDFFileOpener.closeAndDeleteFile(currentPDFFile);

						compiler.compile(currentLatexFile, useBibtex);
						
						// Polls every 100 ms so this task ends only after compilation, letting the
						// render task that follows read the outcome; interrupts are ignored.
						while (compiler.isWorking()){
							try {
								Thread.sleep(100);
								} catch (InterruptedException e) {}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			};
		}
		
		if (PDFRenderingTask == null){
			PDFRenderingTask =  new Task("Rendering PDF","editor") {
				@Override
				public void run() {
					//Show PDF if there is one, or else display error message
					if (compiler.compilationDone() && compiler.returnValue() == 0)
						renderedTextComponent.showPDF(currentPDFFile, true);
					else{
						renderedTextComponent.showPDF(errorPDFFile, false);
					}
				}
			};
		}
		
		return new Task[]{latexCompilationTask, PDFRenderingTask};
	}

	@Override
	public Animator getAnimator() {
		// The animator is built once, linked to the code and rendered views, with its origin taken
		// from getAnimatedText.
		if (textAnimator == null){
			textAnimator = new PDFComponentAnimator();
			textAnimator.setCodeView(getCodeComponent());
			textAnimator.setRenderedView(getRenderedComponent());
			
			textAnimator.setOrigin(getAnimatedText());
		}
		return textAnimator;
	}

	@Override
	public JComponent getRenderedComponent() {
		if (renderedTextComponent == null){
			// Multi-page view with a page height of 1000 and autosize enabled.
			renderedTextComponent = new JDFMultiPageView(null,null);
			if (renderedTextComponent instanceof JDFMultiPageView){
				((JDFMultiPageView)renderedTextComponent).setPageHeight(1000);
				((JDFMultiPageView)renderedTextComponent).setAutosize(true);
			}
		}
		return renderedTextComponent;
	}

	@Override
	public void setFilename(String filename){
		//Setup tmp files (create tmp folder in local dir of original to store images)
		cleanTMPFiles();
		currentLatexFile = getTmpFileName(filename);
		currentPDFFile = getTmpFileName(filename.substring(0,filename.lastIndexOf("."))+".pdf");
		copyFilesToTmpDir();
		
		//Initialize code editor with file
		getCodeComponent().setText(EditorCommons.loadFile(filename).replaceAll("\t", "   "));
		EditorCommons.formatCode(this);
	}

	@Override
	public String getContentType() {
		return "latex";
	}
}
