/*
 * Represents a range of consecutive indices, from and to inclusive, with containment and
 * intersection tests against other ranges and index sets. The public constructor rejects to <=
 * from, which leaves single indices to SingleIndexRange.
 */
package fr.sydemex.codeglimpse.mapping;

/** 
 * Represents a range of indices.
 *
 */ 
class MultiIndexRange extends IndexRange
{
   public MultiIndexRange(int from, int to)
   {
      super(from, to);
      if (to < from) throw new IllegalArgumentException("the 'to' argument is less than 'from'.");
      if (to == from) throw new IllegalArgumentException("the 'to' argument is equal to 'from'. Use SingleIndexRange.");
   }
   
   MultiIndexRange(int index)
   {
      super(index, index);
   }
   
   MultiIndexRange(IndexRange source)
   {
      super(source.from, source.to);
   }
   
   public int from() { return from; }
   public int to()  { return to; }
   
   /**
    * Inclusive count: the range 3-5 has length 3.
    */
   public int length() { return to-from+1; }
   
   public boolean isSingleIndex() { return false; }
   
   public boolean contains(int i)  { return  from <= i && to >= i; }
   public boolean contains(IndexRange other) { return from <= other.from && to >= other.to; }
   
   public boolean contains(IndexSet other)
   {
      for (IndexRange range : other)
      {
         if (! contains(range)) return false;
      }
      return true;
   }
   
   /**
    * Ranges that share at least one index intersect, so 2-4 and 4-9 do.
    */
   public boolean intersects(IndexRange other) { return to >= other.from && from <= other.to; }
   
   public boolean equals(Object o)
   {
      if (! (o instanceof IndexRange)) return false;
      return ((IndexRange) o).from == this.from && ((IndexRange) o).to == this.to;
   }
   
   /**
    * Uses only from, so ranges that are equal always share a hash.
    */
   public int hashCode() { return from; }
   
   public String toString()  { return from == to ? (from + "") : (from + "-" + to); }

   @Override
   public IndexRange copy()
   {
      // Goes through the package constructor, which makes the copy without the bound checks.
      return new MultiIndexRange(this);
   }
}
