/*
 * Inspects a PDF view: its plain text serves as the rendered raw text and its glyphs as the
 * inspection objects.
 */
package fr.sydemex.codeglimpse.animators;

import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

import java.util.ArrayList;

public class PDFComponentInspector implements Inspector {
	
	@Override
	public boolean canInspect(Object renderedview) {
		return renderedview instanceof AbstractPDFView;
	}
	
	@Override
	public String getRawText(Object renderedview) {
		// Any other object is rejected with an IllegalArgumentException, matching what canInspect
		// accepts.
		if (renderedview instanceof AbstractPDFView) {
			return ((AbstractPDFView) renderedview).getPlainText();
		} else throw new IllegalArgumentException();
	}

	
	@Override
	public ArrayList<InspectionObject> inspectTextView(Object renderedview) {
		if (renderedview instanceof AbstractPDFView) {
			return ((AbstractPDFView) renderedview).getGlyphs();
		} else throw new IllegalArgumentException();
	}
	
}
