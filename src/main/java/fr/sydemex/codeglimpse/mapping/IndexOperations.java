/*
 * Tracks where each original line index ends up as a text is edited. The constructor starts from
 * the identity mapping over from..to. Each edit builds concatMap from the current end sets to
 * their new positions and composes it onto map through IndexMap.concatenate. replace, copy and
 * move are made of insert, delete and extra map entries, so their order of steps matters.
 */
package fr.sydemex.codeglimpse.mapping;

import java.util.ArrayList;

public class IndexOperations {

	IndexMap map;
	/**
	 * Scratch mapping that is cleared and rebuilt by each edit before it is composed onto map.
	 */
	IndexMap concatMap;

	public IndexOperations(int from, int to, int max_index){
		map = new IndexMap(max_index);
		for( int k = from ; k <= to ; k++ )
			map.map(k, k);
		concatMap = new IndexMap(max_index);

	}

	public void reset(int from, int to){
		map.clear();
		for( int k = from ; k <= to ; k++ )
			map.map(k, k);
	}

	public IndexMap getIndexMapping(){
		return map;
	}

	public void delete(int from, int to){
		concatMap.clear();

		for( IndexSet a : map.getEndIndexSets() ){
			IndexSet copied_a = deleteAndShiftLeft(a, from, to);
			concatMap.map(a, copied_a);
		}

		map.concatenate(concatMap);
	}

	public void insert(int loc, int nb_lines){

		concatMap.clear();

		for( IndexSet a : map.getEndIndexSets() ){
			IndexSet copied_a = insertAndShiftRight(a, loc, nb_lines);
			concatMap.map(a, copied_a);
		}

		map.concatenate(concatMap);
	}

	public void replace(int from, int to, int nb_lines){  
		if( nb_lines == 0 ){
			delete(from, to);
			return;
		}
		insert(from, nb_lines);

		// The old lines now sit nb_lines further on, after the insert.
		IndexSet target = IndexSet.create(from + nb_lines, to + nb_lines);
		IndexSet n = map.rebuildStartIndices(target);

		map.map(n, IndexSet.create(from, from + nb_lines - 1));

		delete(from + nb_lines, to + nb_lines);
	}

	/**
	 * Blank lines are inserted at target first, and every end range lying wholly in the source is
	 * then also mapped to its copy. When target is at or before to, the insert has moved the
	 * source by its length, so both the bounds and the offset are moved too.
	 */
	public void copy(int from, int to, int target){   
		insert(target, to - from + 1); 

		concatMap.clear();

		for( IndexSet a : map.getEndIndexSets() )
		{	  

			IndexSet copied_a = null;

			if( target > to )
				copied_a = copy(a, from, to, target - from);
			else
				copied_a = copy(a, from + (to - from + 1), to + (to - from + 1), target - (from + (to - from + 1)));

			concatMap.map(a, copied_a);
		}

		map.concatenate(concatMap);
	}

	/**
	 * Copies first, then deletes the original lines. Their position depends on whether the copy
	 * went after them or before them, in which case the copy moved them by the block length.
	 */
	public void move(int from, int to, int target){ 
		copy(from, to, target);
		if( target > to )
			delete( from, to );
		else
			delete( from + (to - from + 1), to + (to - from + 1) );

	}

	public void concatenate(IndexOperations op){ 
		map.concatenate(op.getIndexMapping());    
	}

	public void invert(){
		map = map.invert();
	}

	/**
	 * Deleting 3..4 leaves index 1 unchanged, moves 7 to 5 and drops 3. A set whose ranges are all
	 * deleted gives null.
	 */
	private static IndexSet deleteAndShiftLeft(IndexSet a, int from, int to){

		if( a.isSingleIndex() ){
			int ai = a.getFirstIndex();

			if( from > ai )
				return a;
			else if( to < ai )
				return IndexSet.create( ai - (to - from + 1) );
			else
				return null;
		}

		ArrayList<IndexRange> sublist = new ArrayList<IndexRange>(); 

		for( IndexRange range : a )
		{
			IndexRange posrange = deleteAndShiftLeft(range, from, to);			
			if( posrange != null )
				sublist.add(posrange); 
		}

		IndexSet res = IndexSet.create(sublist);

		if( res.isEmpty() )
			return null;

		return res;
	}

	/**
	 * Each case keeps what is left of [aif..ait] and closes the gap. With [5..10], deleting 2..3
	 * gives [3..8], deleting 4..6 gives [4..7], deleting 8..12 gives [5..7], and deleting 6..7
	 * gives [5..8]. A single index before the deleted block falls through and is returned
	 * unchanged.
	 */
	private static IndexRange deleteAndShiftLeft(IndexRange a, int from, int to){

		if( a.isSingleIndex() ){
			int ai = a.from;
			if( from <= ai && to >= ai )
				return null;
			else if( to < ai )
				return IndexRange.create( ai - (to - from + 1) );					
		}
		else{
			int aif = a.from();
			int ait = a.to();

			if( from > ait )
				return a;  
			else if( to < aif )
				return IndexRange.create( aif - (to - from + 1), ait - (to - from + 1) );   
			else if( from <= aif && to >= ait )
				return null;
			else if( from < aif && to < ait )
				return IndexRange.create( from, from + (ait - to) - 1 );
			else if( from > aif && to > ait )
				return IndexRange.create( aif, from - 1 );
			else if( from >= aif && to <= ait )       
				return IndexRange.create( aif, ait - (to - from + 1) );						           
			else
				throw new IllegalArgumentException("This should not happen!");
		}

		return a;

	}

	private static IndexSet insertAndShiftRight(IndexSet a, int loc, int nb_lines) {

		if( a.isSingleIndex() ){
			int ai = a.getFirstIndex();

			if( loc > ai )
				return a;
			else
				return IndexSet.create(ai + nb_lines);
		}

		ArrayList<IndexRange> sublist = new ArrayList<IndexRange>(); 

		for( IndexRange range : a )
			sublist.add(insertAndShiftRight(range, loc, nb_lines));

		if( sublist.isEmpty() ) return null;

		return IndexSet.create(sublist);		    
	}

	/**
	 * Inserting 3 lines at 7 leaves [1..4] unchanged, moves [8..9] to [11..12] and stretches
	 * [5..10] to [5..13], so the inserted lines join a range they split.
	 */
	private static IndexRange insertAndShiftRight(IndexRange a, int loc, int nb_lines)	{
		int aif = a.from();
		int ait = a.to();

		if( loc > ait ) // case 1
			return a; 
		else if( loc <= aif ) // case 3
			return IndexRange.create( aif + nb_lines, ait + nb_lines );		   
		else // case 2
			return IndexRange.create( aif, ait + nb_lines );		   
	}

	/**
	 * Keeps every range and adds a shifted duplicate after each one that is fully inside from..to.
	 * Ranges that are only partly inside get no copy.
	 */
	private static IndexSet copy(IndexSet a, int from, int to, int target) {
		IndexRange s = IndexRange.create(from, to);

		ArrayList<IndexRange> sublist = new ArrayList<IndexRange>();

		for( IndexRange range : a )
		{
			sublist.add(range);

			IndexRange copied_range = copy(range, s, target); 
			if( copied_range != null )
				sublist.add(copied_range);
		}

		if( sublist.isEmpty() ) return null;

		return IndexSet.create(sublist);  
	}

	private static IndexRange copy(IndexRange a, IndexRange s, int target)
	{		
		int aif = a.from();
		int ait = a.to();

		if( s.contains(a) )
		{
			return IndexRange.create(aif + target, ait + target);
		}      

		return null;
	}

}
