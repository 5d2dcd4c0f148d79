/*
 * Base type for inspected items that can report bounds and be moved.
 */
package fr.sydemex.codeglimpse.animators;

import java.awt.geom.Rectangle2D;

public abstract class InspectionObject {
	public abstract void translate(double dx, double dy);

	public abstract Rectangle2D getBounds();
}
