/*
 * Represents an index set holding exactly one integer, keeping it as a one-element range, a
 * one-element list and a reusable iterator, all built once in the constructor. Every query answers
 * from range.from. iterator() rewinds and returns the same iterator object each time, so two
 * iterations over one instance cannot run interleaved.
 */
package fr.sydemex.codeglimpse.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class stores a single index.
 */

public class SingleIndexSet extends IndexSet {

    final IndexRange range;
    final SingletonIterator<IndexRange> iterator;
    final ArrayList<Integer> indexArray;

    /**
     * Creates a new IndexSet containing a single integer value.
     *
     * @param index The index to store.
     */
    public SingleIndexSet (int index) {
        range = IndexRange.create(index);
        indexArray = new ArrayList<Integer>();
        indexArray.add(index);
        iterator = new SingletonIterator<IndexRange>(range);
    }

    public boolean equals (Object o) {
        if (!(o instanceof SingleIndexSet))
            return false;
        // Only another SingleIndexSet can be equal, and only by its stored index; any other object
        // is unequal even if it covers the same index.
        return ((SingleIndexSet)o).range.from == range.from;
    }

    public int hashCode () {
        return range.from;
    }

    public Iterator<IndexRange> iterator () {
        // Clearing gotItem rewinds the shared iterator so it yields the range again; an iteration
        // still in progress on this set restarts too.
        iterator.gotItem = false;
        return iterator;
    }

    public boolean isSingleIndex () {
        return true;
    }

    public int getFirstIndex () {
        return range.from;
    }

    public boolean isEmpty () {
        return false;
    }

    public void addIndicesTo (ArrayList<Integer> indices) {
        indices.add(range.from);
    }

    public void cleanUp () {
        // Nothing
    }

    public boolean containsIndex (int index) {
        return range.from == index;
    }

    public int rangeCount () {
        return 1;
    }

    public IndexRange getFirstRange () {
        return range;
    }

    public ArrayList<Integer> getIndexArray (boolean sorted) {
        // The internal list itself is returned whatever sorted says, since one element is always
        // in order; a caller that edits it changes this set's list.
        return indexArray;
    }

    public boolean contains (IndexSet indexSet) {
        // Only another single-index set with the same index counts as contained; any other
        // IndexSet gives false.
        if (indexSet instanceof SingleIndexSet)
            return ((SingleIndexSet)indexSet).getFirstIndex() == range.from;
        else
            return false;
    }

    public String toString () {
        return range.from + "";
    }

    /** Iterator over a singleton (a collection with a single element). */
    static class SingletonIterator<T> implements Iterator<T> {

        private T item;
        boolean gotItem = false;

        /** Create an iterator over the given item. */
        public SingletonIterator (T item) {
            this.item = item;
        }

        /** Whether there are more elements. */
        public boolean hasNext () { return !gotItem; }
        /** Return the item. */
        public T next () {
            // A second call after the item was returned throws, as Iterator requires once hasNext
            // is false.
            if (gotItem)
                throw new NoSuchElementException();
            gotItem = true;
            return item;
        }
        /** Remove the item. */
        public void remove () {
            if (!gotItem)
                gotItem = true;
            else
                throw new NoSuchElementException();
        }
    }
}
