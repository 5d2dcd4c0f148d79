package fr.sydemex.codeglimpse.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The editors align two texts with applyDiffWith and read the links of each character from the
 * index mapping.
 */
public class StringOperationsTest {

	/**
	 * An insertion, a deletion and a moved block: the final text is the second one, kept and moved
	 * characters stay linked to the same characters, deleted ones to none.
	 */
	@Test
	public void applyDiffWithKeepsUnchangedCharactersLinked() {
		String a = "MOVED kept text here, zzz, the end";
		String b = "kept text here, MOVED the new end";
		StringOperations so = new StringOperations(a, 100);
		so.applyDiffWith(b, false);
		assertEquals(b, so.getFinalString());
		IndexMap map = so.getIndexMapping();
		for (String word : new String[] {"kept text here, ", "MOVED", " the", " end"})
			for (int k = 0; k < word.length(); k++)
				assertEquals(word + " " + k, "[" + (b.indexOf(word) + k) + "]",
						map.getEndIndices(a.indexOf(word) + k).getIndexArray(false).toString());
		for (int k = 0; k < 3; k++) {
			assertNull(map.getEndIndices(a.indexOf("zzz") + k));
			assertNull(map.getStartIndices(b.indexOf("new") + k));
		}
	}

	/**
	 * Mapping an index a second time merges the two end sets without changing the single-index set
	 * shared by every mapping.
	 */
	@Test
	public void secondMappingOfAnIndexLeavesSharedSetsAlone() {
		IndexMap map = new IndexMap(100);
		map.map(2, 5);
		map.map(2, 8);
		assertEquals("[5, 8]", map.getEndIndices(2).getIndexArray(true).toString());
		assertEquals("[5]", IndexSet.create(5).getIndexArray(false).toString());
	}
}
