/*
 * Groups several inspection objects so they act as one: bounds are the union of every member's
 * bounds and translation moves every member by the same offset.
 */
package fr.sydemex.codeglimpse.animators;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class MultipleInspectionObjects extends InspectionObject {

	private InspectionObject[] objects;

	public MultipleInspectionObjects(InspectionObject[] objects) {
		this.objects = objects;
	}

	/**
	 * Copies the list into an array, so later changes to the list do not alter the group.
	 */
	public MultipleInspectionObjects(ArrayList<InspectionObject> objects) {
		InspectionObject[] array = new InspectionObject[objects.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = objects.get(i);
		}
		this.objects = array;
	}

	public InspectionObject[] getObjects() {
		return objects;
	}

	public Rectangle2D getBounds() {
		Rectangle2D totalbounds = null;
		for (InspectionObject object : objects) {
			// Starts from a copy of the first member's bounds so add never modifies a member's
			// rectangle; with no members the result is null.
			if (totalbounds == null) {
				totalbounds = new Rectangle2D.Double();
				totalbounds.setRect(object.getBounds());
			} else
				totalbounds.add(object.getBounds());
		}
		return totalbounds;
	}

	public String toString() {
		String str = "";
		for (InspectionObject object : objects) {
			str += object.toString();
		}
		return "["+str+"]";
	}

	@Override
	public void translate(double dx, double dy) {
		for (InspectionObject object : objects)
			object.translate(dx, dy);
	}
}
