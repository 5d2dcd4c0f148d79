/*
 * Immutable inclusive span from..to. The factories return a single-index form, obtained through
 * SingleIndexSetsCache, when both ends are equal, and a MultiIndexRange otherwise. from is not
 * checked against to.
 */
package fr.sydemex.codeglimpse.mapping;

public abstract class IndexRange {

	final int from;
	final int to;

	protected IndexRange(int from, int to)
	{
		this.from = from;
		this.to = to;
	}
	
	public static IndexRange create(int from)
	{
		return SingleIndexSetsCache.getIndexRange(from);
	}
	
	public static IndexRange create(int from, int to)
	{
		if( from == to ) return create(from);
		
		return new MultiIndexRange(from, to);
	}
	
	public abstract boolean isSingleIndex();
	public abstract IndexRange copy();
	
	public abstract boolean contains(int i);
	public abstract boolean contains(IndexRange b);
	
	public int from(){
		return from;
	}
	
	public int to(){
		return to;
	}
	
}
