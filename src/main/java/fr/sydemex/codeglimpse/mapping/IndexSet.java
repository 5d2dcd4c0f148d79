/*
 * Set of indices that can be walked as IndexRange objects. The factories pick the single-index
 * form, obtained through SingleIndexSetsCache, whenever the input holds exactly one index, and
 * build a MultiIndexSet otherwise. merge returns a new set, except when the other set is null or
 * empty.
 */
package fr.sydemex.codeglimpse.mapping;

import java.util.ArrayList;

public abstract class IndexSet implements Iterable<IndexRange> {	
	
	public static IndexSet create(int from)
	{
		return SingleIndexSetsCache.getIndexSet(from);
	}
	
	public static IndexSet create(IndexRange r)
	{
		if( r.isSingleIndex() )
			return create(r.from);
		else
			return new MultiIndexSet(r);
	}
	
	public static IndexSet create(int from, int to)
	{
		if( from == to ) return create(from);
		return create(IndexRange.create(from, to));
	}
	
	public static IndexSet create(ArrayList<Integer> list, boolean list_is_sorted)
	{		
		if( list.size() == 1 )
			return create(list.get(0).intValue());
		else
			return new MultiIndexSet(list, list_is_sorted);
	}
	
	public static IndexSet create(int[] list, boolean list_is_sorted)
	{
		ArrayList<Integer> list2 = new ArrayList<Integer>();
		for( int i = 0 ; i < list.length ; i++ )
			list2.add(list[i]);
		return create(list2, list_is_sorted);
	}
	
	/**
	 * The single form is used only when the list has one range covering a single index. An empty
	 * list still gives a MultiIndexSet.
	 */
	public static IndexSet create(ArrayList<IndexRange> ranges)
	{		
		if( ranges.size() == 1 && ranges.get(0).isSingleIndex() )
			return create(ranges.get(0).from);
		else
			return new MultiIndexSet(ranges);
	}
	
	/**
	 * The two unsorted index lists are joined and then cleaned up: merging {3} with {5} gives
	 * [3,5], and with two entries that becomes a MultiIndexSet. Here this itself is returned, not
	 * a copy.
	 */
	public IndexSet merge(IndexSet is){

	  if( is == null || is.isEmpty() ) return this;
	  
	  ArrayList<Integer> indices = new ArrayList<Integer>(getIndexArray(false));
	  indices.addAll(is.getIndexArray(false));
	  IndexSet res = create(indices, false);
	  res.cleanUp();
	  return res;
	}
	
	public abstract boolean isSingleIndex();
	public abstract int getFirstIndex();
	public abstract boolean isEmpty();
	public abstract void cleanUp();
	public abstract boolean containsIndex(int a);
	public abstract int rangeCount();
	public abstract IndexRange getFirstRange();
	public abstract ArrayList<Integer> getIndexArray(boolean sorted);
	public abstract void addIndicesTo(ArrayList<Integer> dst);
	public abstract boolean contains(IndexSet a);
}
