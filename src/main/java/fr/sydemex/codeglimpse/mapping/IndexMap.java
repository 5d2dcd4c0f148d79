/*
 * Keeps a two-way mapping between groups of integer indices (IndexSet keys to IndexSet values),
 * stored as a forward map and a backward map. Every map call writes the pair into both maps, so
 * that lookups can run from either side. A repeated key merges the new value into the existing one
 * instead of replacing it. concatenate composes this mapping with another one through both maps,
 * and invert swaps copies of the two maps. Single-index keys must lie in 0..capacity-1 because
 * FastHash stores them by array position.
 */
package fr.sydemex.codeglimpse.mapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class IndexMap {

	/**
	 * Maps start sets to end sets; backwardMap holds the same pairs reversed, and each public map
	 * overload keeps the two in step.
	 */
	FastHash forwardMap;
	FastHash backwardMap;
	
	public IndexMap(int maxindex){
		forwardMap = new FastHash(maxindex);
		backwardMap = new FastHash(maxindex);
	}

	IndexMap(FastHash forwardMap, FastHash backwardMap) {
		this.forwardMap = forwardMap;
		this.backwardMap = backwardMap;
	}

	int capacity(){
		return forwardMap.capacity();
	}

	public void clear(){
		forwardMap.clear();
		backwardMap.clear();
	}

	/**
	 * The two FastHash objects built by the constructor are replaced by copies, so only the
	 * capacity comes from that call.
	 */
	public IndexMap copy(){
		IndexMap n = new IndexMap(capacity());
		n.forwardMap = forwardMap.copy();
		n.backwardMap = backwardMap.copy();
		return n;
	}

	///////////////////////////////////////////////////////////////
	// Map creation
	///////////////////////////////////////////////////////////////

	public void map(int a, int b){
		map(forwardMap, IndexSet.create(a), IndexSet.create(b));
		map(backwardMap, IndexSet.create(b), IndexSet.create(a));
	}

	public void map(int a, IndexRange b){
		map(forwardMap, IndexSet.create(a), IndexSet.create(b));
		map(backwardMap, IndexSet.create(b), IndexSet.create(a));
	}

	public void map(IndexRange a, int b){
		map(forwardMap, IndexSet.create(a), IndexSet.create(b));
		map(backwardMap, IndexSet.create(b), IndexSet.create(a));
	}

	public void map(IndexRange a, IndexRange b){
		map(forwardMap, IndexSet.create(a), IndexSet.create(b));
		map(backwardMap, IndexSet.create(b), IndexSet.create(a));
	}

	public void map(IndexSet a, IndexSet b){
		map(forwardMap, a, b);
		map(backwardMap, b, a);
	}

	/**
	 * Adds one directed pair, merging when the key is already present: after map(3,5) and
	 * map(3,7), forward holds 3→{5,7} while backward holds 5→{3} and 7→{3}. A null or empty side
	 * is ignored, so no half-pairs are stored.
	 */
	private static void map(FastHash map, IndexSet a, IndexSet b){

		if( a == null || b == null || a.isEmpty() || b.isEmpty() ) return;

		if( !map.containsKey(a) )
		{
			map.put(a, b);
		}
		else
		{
			IndexSet mi = map.get(a); 

			// An equal value would only be merged with itself, so the step is skipped.
			if( mi.equals(b) )
				return;

			map.remove(a);
			map.put(a, mi.merge(b));
		}
	}

	///////////////////////////////////////////////////////////////
	// Map retrieval
	///////////////////////////////////////////////////////////////

	public IndexSet getEndIndices(int a){
		return this.getEndIndices( IndexSet.create(a) );
	}

	public IndexSet getEndIndices(IndexSet a){
		return get(forwardMap, a);
	}

	public IndexSet getStartIndices(int a){
		return this.getStartIndices( IndexSet.create(a) );
	}

	public IndexSet getStartIndices(IndexSet a){
		return get(backwardMap, a);
	}

	public IndexSet rebuildEndIndices(IndexSet a){
		return rebuildIndices(forwardMap, a);
	}

	public IndexSet rebuildStartIndices(IndexSet a){
		return rebuildIndices(backwardMap, a);
	}

	/**
	 * Exact-key lookup only: a set that was never stored as a key gives null even when each of its
	 * indices is mapped on its own. An empty stored value is also reported as null.
	 */
	private static IndexSet get(FastHash map, IndexSet a){
		if( a == null ) return null;

		IndexSet res = map.get(a);

		if( res == null || res.isEmpty() )
			return null;

		return res;
	}

	/**
	 * Falls back from the exact key to each range of a as a key, then to each single index of a
	 * range, and pools every hit into one set. For example, with 2→{4} and 3→{5} stored, looking
	 * up {2..3} finds no key for the range, so it tries 2 and 3 and builds the set from [4,5].
	 * Returns null when nothing maps.
	 */
	public static IndexSet rebuildIndices(FastHash map, IndexSet a){
		if( a == null ) return null;

		IndexSet res = get(map, a);

		if( res == null || res.isEmpty() ){

			ArrayList<Integer> n = new ArrayList<Integer>();

			for( IndexRange r : a ){
				IndexSet ri = get(map, IndexSet.create(r));

				if( ri != null )
					ri.addIndicesTo(n);
				else
					for( int i = r.from() ; i <= r.to() ; i++ ){
						ri = get(map, IndexSet.create(i));
						if( ri != null ) ri.addIndicesTo(n);
					}

			}

			res = IndexSet.create(n, false);
		}

		if( res != null && !res.isEmpty() ){
			res.cleanUp();
			return res;
		}

		return null;
	}

	///////////////////////////////////////////////////////////////
	// Map querying
	///////////////////////////////////////////////////////////////

	public ArrayList<IndexSet> getStartIndexSets(){
		return getIndexSets(forwardMap);
	}

	public ArrayList<IndexSet> getEndIndexSets(){
		return getIndexSets(backwardMap);
	}

	private ArrayList<IndexSet> getIndexSets(FastHash map){
		return map.keySet();
	}

	public ArrayList<IndexSet> getStartIndexSetsContaining(int a){
		return getIndexSetsContaining(forwardMap, a);
	}

	public ArrayList<IndexSet> getEndIndexSetsContaining(int a){
		return getIndexSetsContaining(backwardMap, a);
	}

	private ArrayList<IndexSet> getIndexSetsContaining(FastHash map, int a){
		ArrayList<IndexSet> res = new ArrayList<IndexSet>();

		for( IndexSet s : map.keySet() )
			if( s.containsIndex(a) )
				res.add(s);

		return res;
	}

	/**
	 * Runs cleanUp in place on every key and value object, so the sets in any copy that shares
	 * them are affected too.
	 */
	private void cleanupRanges(FastHash map){

		for( IndexSet i : map.keySet() )
			i.cleanUp();

		for( IndexSet i : map.values() )
			i.cleanUp();

	}

	public void cleanupRanges(){
		cleanupRanges(forwardMap);
		cleanupRanges(backwardMap);
	}

	///////////////////////////////////////////////////////////////
	// Application
	///////////////////////////////////////////////////////////////

	public void concatenate(IndexMap m){

		IndexMap n = new IndexMap(m.capacity());

		for( IndexSet a : getStartIndexSets() )
		{
			IndexSet inter = rebuildEndIndices(a);

			inter = m.rebuildEndIndices(inter);

			n.map(a, inter);
		}

		for( IndexSet b : m.getEndIndexSets() )
		{
			IndexSet inter = m.rebuildStartIndices(b);

			inter = rebuildStartIndices(inter);

			n.map(inter, b);
		}

		forwardMap = n.forwardMap;
		backwardMap = n.backwardMap;
	}

	public IndexMap invert(){
		return new IndexMap(backwardMap.copy(), forwardMap.copy());
	}

	///////////////////////////////////////////////////////////////
	// Internal classes
	///////////////////////////////////////////////////////////////

	static class FastHash
	{
		IndexSet[] simple_maps;
		/**
		 * High-water mark, one past the largest single-index key that was ever put. remove and get
		 * leave it alone, so scans go up to it and skip null slots.
		 */
		int simple_maps_size = 0;
		Hashtable<IndexSet, IndexSet> complex_maps = new Hashtable<IndexSet, IndexSet>();

		ArrayList<IndexSet> cachedkeySet = new ArrayList<IndexSet>();
		ArrayList<IndexSet> cachedvalueSet = new ArrayList<IndexSet>();

		boolean rebuildKeySet = false;
		boolean rebuildValueSet = false;

		FastHash(int size){
			simple_maps = new IndexSet[size];
			SingleIndexSetsCache.addIndices(size);
		}

		/**
		 * Shallow copy: the array slots, the Hashtable entries and the cached lists point to the
		 * same IndexSet objects as the original.
		 */
		FastHash copy(){
			FastHash n = new FastHash(capacity());

			for( int i = 0; i < simple_maps_size ; i++) n.simple_maps[i] = simple_maps[i];
			n.simple_maps_size = simple_maps_size;

			for( Map.Entry<IndexSet, IndexSet> e : complex_maps.entrySet() )
				n.complex_maps.put(e.getKey(), e.getValue());

			for( IndexSet s : cachedkeySet ) n.cachedkeySet.add(s);
			for( IndexSet s : cachedvalueSet ) n.cachedvalueSet.add(s);

			n.rebuildKeySet = this.rebuildKeySet;
			n.rebuildValueSet = this.rebuildValueSet;

			return n;
		}

		int capacity(){
			return simple_maps.length;
		}

		/**
		 * Rebuilds the key list from the occupied array slots, with each slot turned back into a
		 * single-index set, followed by the Hashtable keys. It runs only when put or remove has
		 * marked the cache as stale.
		 */
		protected void maybeRebuildKeyset(){
			if( rebuildKeySet ){

				cachedkeySet.clear();

				for( int i = 0 ;i < simple_maps_size ; i++ )
					if( simple_maps[i] != null )
						cachedkeySet.add(IndexSet.create(i));

				cachedkeySet.addAll(complex_maps.keySet());

				rebuildKeySet = false;
			}
		}

		protected void maybeRebuildValueset(){
			if( rebuildValueSet ){

				cachedvalueSet.clear();

				for( int i = 0 ;i < simple_maps_size ; i++ )
					if( simple_maps[i] != null )
						cachedvalueSet.add(simple_maps[i]);

				cachedvalueSet.addAll(complex_maps.values());

				rebuildValueSet = false;
			}
		}

		/**
		 * Returns the cache list itself, which a later rebuild clears and refills in place. A list
		 * held by a caller therefore changes after a put or remove followed by another keySet
		 * call.
		 */
		public ArrayList<IndexSet> keySet() {			
			maybeRebuildKeyset();
			return cachedkeySet;
		} 

		public ArrayList<IndexSet> values() {
			maybeRebuildValueset();
			return cachedvalueSet;
		} 

		void put(IndexSet key, IndexSet value) {

			if( key == null ) return;

			// fkey must be within the array length, otherwise array indexing throws.
			if( key.isSingleIndex() ){
				int fkey = key.getFirstIndex(); 
				simple_maps[fkey] = value;
				simple_maps_size = Math.max(fkey + 1, simple_maps_size);
			}
			else
				complex_maps.put(key, value);

			rebuildKeySet = true;
			rebuildValueSet = true;
		} 

		public void remove(IndexSet key) {
			if( key.isSingleIndex() ){
				int fkey = key.getFirstIndex();
				simple_maps[fkey] = null;
			}
			else
				complex_maps.remove(key);

			rebuildKeySet = true;
			rebuildValueSet = true;
		}

		public void clear() {
			for (int i = 0 ; i < simple_maps_size ; i++)
				simple_maps[i] = null;
			simple_maps_size = 0;
			complex_maps.clear();

			cachedkeySet.clear();
			cachedvalueSet.clear();

			rebuildKeySet = false;
			rebuildValueSet = false;
		} 

		/**
		 * A single-index key outside 0..capacity-1 throws here instead of returning null.
		 */
		public IndexSet get(IndexSet key) {
			if( key.isSingleIndex() )
				return simple_maps[key.getFirstIndex()];
			else
				return complex_maps.get(key);
		}

		public boolean containsKey(IndexSet key) {
			if( key.isSingleIndex() )
				return simple_maps[key.getFirstIndex()] != null;
			else
				return complex_maps.containsKey(key);
		}

	}

}
