/*
 * Holds static shared arrays of single-index ranges and sets for indices 0 to maxIndex-1, which
 * only addIndices grows. The getters index the arrays directly, so an index must be covered by an
 * earlier addIndices call, or they throw ArrayIndexOutOfBoundsException.
 */
package fr.sydemex.codeglimpse.mapping;

class SingleIndexSetsCache {

    private static IndexRange [] singleIndexRanges = new IndexRange[0];
    private static IndexSet [] singleIndexSets = new IndexSet[0];

    static void addIndices (int maxIndex) {
        // Adds some more static objects for single indices.
        if (singleIndexRanges.length < maxIndex) {
            IndexRange [] newSingleIndexRanges = new IndexRange [maxIndex];
            for (int i = 0; i < singleIndexRanges.length; i++)
                newSingleIndexRanges[i] = singleIndexRanges[i];
            for (int i = singleIndexRanges.length; i < maxIndex; i++)
                newSingleIndexRanges [i] = new SingleIndexRange(i);
            singleIndexRanges = newSingleIndexRanges;

            IndexSet [] newSingleIndexSets = new IndexSet [maxIndex];
            for (int i = 0; i < singleIndexSets.length; i++)
                newSingleIndexSets[i] = singleIndexSets[i];
            for (int i = singleIndexSets.length; i < maxIndex; i++)
                newSingleIndexSets[i] = new SingleIndexSet(i);
            singleIndexSets = newSingleIndexSets;
        }
    }

    static IndexRange getIndexRange (int index) {
        return singleIndexRanges[index];
    }

    static IndexSet getIndexSet (int index) {
        return singleIndexSets[index];
    }

}
