/*
 * Represents one index, with from and to both equal to it. Equality and containment compare only
 * that index.
 */
package fr.sydemex.codeglimpse.mapping;

/** 
 * Represents a range of one index.
 *
 */ 
class SingleIndexRange extends IndexRange
{
   int index;
   
   /** Use IndexRange.create() to construct an object. */
   SingleIndexRange(int i)
   {
      super(i, i);
   }
   
   public boolean isSingleIndex() { return true; }
   
   /**
    * True only when the other range is exactly this one index.
    */
   public boolean contains(IndexRange other) { return this.from == other.from && this.from == other.to; }

   public IndexRange copy()
   {
      // Rebuilt through the IndexRange.create factory rather than a constructor.
      return IndexRange.create(this.from);
   }
   
   public boolean contains(int i)  { return this.from == i; }
   public boolean equals(Object o)
   {
      if (! (o instanceof SingleIndexRange)) return false;
      return ((SingleIndexRange) o).from == this.from;
   }
   
   public int hashCode() { return from; }
   
   public String toString()  { return from + ""; }
}
