/*
 * Animates between a text component holding source code and a PDF view of its rendered output. A
 * processing task reads the raw text of both views and builds an index mapping from code
 * characters to rendered characters, either from a manual table keyed by the exact code text or by
 * cleaning up the LaTeX and diffing it with the rendered text, then stores it in indexMap.
 * getTasks lists this task first, ahead of the glyph inspection, paragraph and scenegraph tasks.
 * Resizing or zooming the PDF view reschedules glyph inspection.
 */
package fr.sydemex.codeglimpse.animators;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.mapping.IndexMap;
import fr.sydemex.codeglimpse.mapping.IndexSet;
import fr.sydemex.codeglimpse.mapping.JStringOperationsDebug;
import fr.sydemex.codeglimpse.mapping.LatexStringOperations;
import fr.sydemex.codeglimpse.mapping.StringOperations;
import fr.sydemex.codeglimpse.scheduler.Task;
import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class PDFComponentAnimator extends Animator {

	// the string operations used to compute the mapping
	protected LatexStringOperations ops;
	
	// tasks we'll have to run
	Task codeProcessingTask;

	
	/**
	 * The table is read in pairs of rows: an even row lists code indices and the next row the
	 * rendered indices they map to. On a hit the operations become one whole-text replacement
	 * whose automatic mapping is cleared and replaced by these pairs; otherwise nothing is touched
	 * and false is returned.
	 */
	private boolean getManualMappings(String codestr, String renderedstr, StringOperations ops) {
		
		int[][] mappings = Constants.manualMappings.get(codestr);
		
		if (mappings != null) {
			ops.reset(codestr);
			ops.replace(0, codestr.length(), renderedstr);
			IndexMap indexmap = ops.getIndexMapping();
			
			indexmap.clear();
			
			for (int mapIndex = 0; mapIndex < mappings.length; mapIndex = mapIndex + 2) {
				int[] fromIndices = mappings[mapIndex];
				int[] toIndices = mappings[mapIndex+1];
				
				indexmap.map(IndexSet.create(fromIndices, false), IndexSet.create(toIndices, false));
			}
			
			
			return true;
		}
		
		return false;
	}
	
	public PDFComponentAnimator() {
		super();
		createTasks();
		// Tasks must exist before this, since the operations object is built with the processing
		// task and would otherwise receive null.
		ops = new LatexStringOperations("", codeProcessingTask, Constants.INDEXMAP_CAPACITY);
	}
	
	public void setSectionNumbering(LatexStringOperations.SectionNumbering sectionNumbering) {
		ops.setSectionNumbering(sectionNumbering);
	}
	
	@Override
	public void setRenderedView(Object renderedview) {
		super.setRenderedView(renderedview);
		((JComponent) renderedview).addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Glyph positions are reinspected whenever the view is resized or its zoom
				// changes.
				glyphInspectionTask.schedule();
			}
		});
		((AbstractPDFView) renderedview).addPDFViewListener(new AbstractPDFView.PDFViewListener() {
			

			@Override
			public void zoomChanged(double scale) {
				glyphInspectionTask.schedule();
			}
			
			@Override
			public void pdfLoaded() {
			}
			
			@Override
			public void pdfRendered() {
			}
		});
	}
	
	@Override
	public boolean canAnimate(Object codeview, Object renderedview) {
		return codeview instanceof JTextComponent && renderedview instanceof AbstractPDFView;
	}

	@Override
	public Color getBackgroundColor(Object codeview) {
		if (codeview instanceof JTextComponent) {
			return  ((TextComponentInspector) codeInspector).getBackgroundColor((JTextComponent) codeview);
		} else return Color.WHITE;
	}
	
	@Override
	public void createTasks() {
		super.createTasks();
		codeProcessingTask = new Task("Processing code", "animator") {
			
			@Override
			public void run() {
				
				// Works on the views captured when the task was scheduled, cast to the types
				// canAnimate accepts; inspectors are created only on first use.
				codeview = (JTextComponent) scheduledCodeview;
				renderedview = (AbstractPDFView) scheduledRenderedview;
				
				if (codeInspector == null)
					codeInspector = new TextComponentInspector();
				if (renderedInspector == null)
					renderedInspector = new PDFComponentInspector();
				
				// extract raw text information
				codeText = codeInspector.getRawText(codeview);
				renderedText = renderedInspector.getRawText(renderedview);
				
				// Cancellation is checked between the costly steps, so a canceled run returns
				// before indexMap is replaced.
				if (isCanceled()) {
					return;
				}
				
				// A manual table entry takes precedence; only without one is the mapping computed
				// by cleanup and diff.
				if (!getManualMappings(codeText, renderedText, ops)) {
				
					// setting codeText as initial value for the latex string operations class.
					try {
						// An out-of-bounds error here is taken to mean the text exceeds
						// INDEXMAP_CAPACITY; the user is told and the program exits.
						ops.reset(codeText);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "Sorry, your file is too big.\n Please increase the value of INDEXMAP_CAPACITY in fr.sydemex.codeglimpse.Constants.");
						System.exit(0);
					}
	
					// the cleanup latex code could be made part of the diffing operation
					ops.cleanupLatexCode(true);
	
					if (isCanceled()) {
						return;
					}
	
					ops.applyDiffWith(renderedText, true);
					if (isCanceled()) {
						return;
					}
				}
				
				// extract final mapping information (latex operation is subClass
				// of StringOperations.)
				indexMap = ops.getIndexMapping();
	
				if (debugMapping) {
					System.out.println(ops + "\n");
					JStringOperationsDebug.showDebugWindow(ops);
				}
			}
		};
	}
	
	@Override
	public Task[] getTasks() {
		// Builds the tasks if they do not exist yet, so the returned array never holds a null
		// processing task.
		if (codeProcessingTask == null) {
			createTasks();
		}
		return new Task[] { codeProcessingTask, glyphInspectionTask, paragraphBuildingTask, scenegraphCreationTask };
	}
	
}
