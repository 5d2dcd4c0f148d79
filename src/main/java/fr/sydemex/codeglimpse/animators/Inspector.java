package fr.sydemex.codeglimpse.animators;

import java.util.ArrayList;

/**
 * Inspectors get the text and position information that is used during animation.
 */
public interface Inspector {
	
	/**
	 * Test if the specified object can be inspected by this inspector.
	 */
	public boolean canInspect(Object jcomponent);
	
	/**
	 * Extracts the raw text out of the code.
	 */
	public String getRawText(Object codeview);
	

	/**
	 * Extract text and returns an array of text properties.
	 */
	public ArrayList<InspectionObject> inspectTextView(Object rendered_view);
}
