package fr.sydemex.codeglimpse.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editors map each character of the old text to the new one through IndexOperations.
 */
public class IndexOperationsTest {

	/**
	 * Replacing 3..4 by two indices keeps the indices around the replacement linked to themselves
	 * (shifted after it) and links the replaced ones to the new ones.
	 */
	@Test
	public void replaceKeepsSurroundingIndicesLinked() {
		IndexOperations op = new IndexOperations(0, 9, 100);
		op.replace(3, 4, 3);
		IndexMap map = op.getIndexMapping();
		assertEquals("[0]", map.getEndIndices(0).getIndexArray(false).toString());
		assertEquals("[2]", map.getEndIndices(2).getIndexArray(false).toString());
		assertEquals("[6]", map.getEndIndices(5).getIndexArray(false).toString());
		assertEquals("[10]", map.getEndIndices(9).getIndexArray(false).toString());
		assertTrue(map.getStartIndices(IndexSet.create(3, 5)).containsIndex(3));
		assertTrue(map.getStartIndices(IndexSet.create(3, 5)).containsIndex(4));
	}

	/**
	 * Copying one index copies only the links that lie wholly on it: the range 3..5 that starts
	 * there is not copied.
	 */
	@Test
	public void copyOfOneIndexLeavesAWiderRangeAlone() {
		IndexOperations op = new IndexOperations(0, 9, 100);
		op.replace(3, 4, 3);
		op.copy(3, 3, 0);
		IndexSet end = op.getIndexMapping().getEndIndices(IndexSet.create(3, 4));
		assertTrue(end.containsIndex(4));
		assertFalse(end.containsIndex(1));
	}
}
