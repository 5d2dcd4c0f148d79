package fr.sydemex.codeglimpse.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A set of indices
 * <br><br>
 * For performance, the key assumption is: 
 * the computational complexity of this data structure is mainly due to the size 
 * of the union of all IndexRanges (i.e the number of indices represented). 
 * The number of IndexRanges is assumed to remain low <em>on average, at runtime</em>.
 * <br><br>
 * Note: this class is used to describe the set of indices mapped to
 * or from a new range of indices to a another (previous) range of indices.
 *
 */
public class MultiIndexSet extends IndexSet
{
   // Ranges of indices in this set:
   private ArrayList<IndexRange> ranges;
   
   /**
    * Ranges come in insertion order and are neither merged nor sorted.
    */
   public Iterator<IndexRange> iterator()
   {
      return ranges.iterator();
   }
   
   // Factories:
   
   /** Only used internally */
   MultiIndexSet()
   {
      ranges = new ArrayList<IndexRange>();
   }
   
   /** Copy constructor */
   public MultiIndexSet(IndexSet another)
   {
      ranges = new ArrayList<IndexRange>();
      
      for (IndexRange range : another)
         ranges.add(range.copy());
   }
   
   /**
    * Stores the given range itself, not a copy.
    */
   public MultiIndexSet(IndexRange range)
   {
      ranges = new ArrayList<IndexRange>();
      ranges.add(range);
   }

   public MultiIndexSet(int i1, int i2)
   {
      this(IndexRange.create(i1, i2));
   }
   
   public MultiIndexSet(int i)
   {
      this(i, i);
   }
   
   public MultiIndexSet(ArrayList<Integer> indices, boolean indices_are_sorted)
   {
      ranges = new ArrayList<IndexRange>();
      add(indices, indices_are_sorted);
   }

   /**
    * Skips ranges equal to one already present; overlapping ranges are kept.
    */
   public MultiIndexSet(ArrayList<IndexRange> ranges)
   {
      this.ranges = new ArrayList<IndexRange>();

      for (IndexRange range : ranges)
         add(range);
   }
   
   private void add(IndexRange range)
   {
      if (! ranges.contains(range))
         ranges.add(range);
   }
   
   /**
    * Groups consecutive indices into ranges: [3, 4, 5, 8] gives 3-5 and 8.
    */
   private void add(ArrayList<Integer> indices, boolean indices_are_sorted)
   {
      if (indices.size() == 0) return;
      
      // Sorts the caller's list in place.
      if (! indices_are_sorted) Collections.sort(indices);
      
      int size = indices.size();
      int min = indices.get(0);
      
      // Create:
      
      for (int i = 0; i < size; i++)
      {
         if (i == size - 1 || indices.get(i+1) > indices.get(i)+1)
         {
            add(IndexRange.create(min, indices.get(i)));
            if (i < size-1) min = indices.get(i+1);
         }
      }
   }
   
   /**
    * The set must not be empty.
    */
   public IndexRange getFirstRange() { return ranges.get(0); }
   
   public boolean containsIndex(int i) 
   {
      for (IndexRange range : this)
         if (range.contains(i)) return true;
      return false;
   }
   
   /**
    * The indices may be spread over several ranges.
    */
   public boolean containsIndices(IndexRange other)
   {
      for (int i = other.from; i <= other.to; i++)
         if (! containsIndex(i)) return false;
      return true;
   }
   
   /**
    * Each index appears once even when ranges overlap. The unsorted result follows range order.
    */
   public ArrayList<Integer> getIndexArray(boolean sorted)
   {
      ArrayList<Integer> array = new ArrayList<Integer>();
      
      for (IndexRange range : this)
         for (int i = range.from; i <= range.to; i++)
            if (! array.contains(i)) array.add(i);

      if (sorted) Collections.sort(array);
      return array;
   }
   
   /**
    * Indices shared by overlapping ranges are counted once per range.
    */
   public int indexCount()
   {
      int count = 0;
      for (IndexRange range : this)
      {
         count += range.to - range.from + 1;
      }
      return count;
   }
   
   public int getFirstIndex() 
   {
      return ranges.get(0).from;
   }
   
   /** Utility. Cleans up the index ranges if that becomes necessary. */
   public void cleanUp()
   {
      if (ranges.size() <= 1) return;
      
      ArrayList<Integer> i_array = this.getIndexArray(true);
      HashSet<Integer> ht = new HashSet<Integer>(); 
      ht.addAll(i_array);
      i_array.clear();
      i_array.addAll(ht);
      
      ranges.clear();
 
      // Rebuilds maximal runs: 3-5 and 4-8 become 3-8, and 3-5 and 6-7 become 3-7.
      add(i_array, false);
   }
   
   /**
    * Order-sensitive: the same ranges in a different order are not equal.
    */
   public boolean equals(Object o)
   {
      if (!(o instanceof MultiIndexSet)) return false;
      return ranges.equals(((MultiIndexSet) o).ranges);
   }
   
   public int hashCode()
   {
      // Consistent with equals, since equal lists share their first range.
      if (ranges.size() == 0) return -1;
      return ranges.get(0).from;
   }
   
   public String toString()
   {
      if (ranges.size() == 0) return "empty";
      
      String s = "";
      
      int i = 0;
      for (IndexRange range : this)
      {
         s += range;
         if (i < ranges.size() - 1) s += ", ";
         i++;
      }
      
      return s;
   }

   @Override
   public boolean isEmpty()
   {
      return ranges.isEmpty();
   }

   public int rangeCount()
   {
      return ranges.size();
   }

   public boolean isSingleIndex() { return false; }

   public void addIndicesTo(ArrayList<Integer> array)
   {
      array.addAll(getIndexArray(false));
   }

   public boolean contains(IndexSet set)
   {
      if (set.isSingleIndex())
         return containsIndex(set.getFirstIndex());
      else
      {
         for (IndexRange range : set)
         {
            if (! containsIndices(range)) return false;
         }
         
         return true;
      }
   }
}
