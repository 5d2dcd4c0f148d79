package fr.sydemex.codeglimpse.mapping;

import fr.sydemex.diff.Diff;
import fr.sydemex.diff.methods.PonsDiff;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class allows to perform a series of operations on a reference string,
 * and track the the mapping between the contents of the (initial) reference
 * string and the contents in a resulting (final) string. The following
 * operations are supported: insert, delete, copy, move, replace.
 */

public class StringOperations {

    String initialString;
    /**
     * Kept in step with indexOperations: every edit method changes both, so positions in the
     * mapping match this text.
     */
    StringBuffer finalString;
    final IndexOperations indexOperations;

    /**
     * Scratch lists for visited(). They are cleared at the start of every toString(boolean) call.
     */
    ArrayList<IndexSet> startsDone = new ArrayList<IndexSet>();
    ArrayList<IndexSet> endsDone = new ArrayList<IndexSet>();

    /**
     * Creates a new StringOperations instance with the given string.
     *
     * @param initialString The string.
     * @param capacity The suggested capacity. 0 for default.
     */
    public StringOperations (String initialString, int capacity) {
        // Indices are inclusive, so a string of length n maps to [0, n-1]. An empty string gives
        // [0, -1].
        indexOperations = new IndexOperations(0, initialString.length()-1, capacity);
        this.initialString = initialString;
        finalString = new StringBuffer(initialString);
    }
    
    /**
     * Resets this string operations. The initial length of the string passed as
     * parameter is indexed to [0,length-1].
     * @param initialString The string to index.
     */
    public void reset (String initialString) {
    	indexOperations.reset(0, initialString.length()-1);
        this.initialString = initialString;
        finalString = new StringBuffer(initialString);
    }

    /**
     * Get the string on which operations are applied.
     *
     * @return The string on which operations are applied.
     */
    public String getInitialString () {
        return initialString;
    }

    /**
     * Get the current string computed by the operations.
     *
     * @return The current string computed by the operations.
     */
    public String getFinalString () {
        return finalString.toString();
    }

    /**
     * Get the index mapping computed by the operations.
     *
     * @return The index mapping computed by the operations.
     */
    public IndexMap getIndexMapping () {
        return indexOperations.getIndexMapping();
    }

    /**
     * Deletes the range [from,to] from the text buffer.<p>
     *
     * <i>Algorithm:</i>
     * A range is deleted using an operation such as <tt>[from,to]=></tt>.
     *
     * @param from The lower bound of the range.
     * @param to The upper bound of the range.
     */
    public void delete (int from, int to) {
        indexOperations.delete(from, to);
        // StringBuffer end bounds are exclusive, hence to + 1.
        finalString.delete(from, to + 1);
    }

    /**
     * Inserts the given text at the given location.<p>
     *
     * <i>Algorithm:</i>
     * A text insertion at a location i is an operation such as
     * <tt>[i,i]=>[i,i+n-1]</tt> where n is the length of the string to
     * insert.
     *
     * @param index The location at which the given text is to be inserted.
     * @param text The text to insert.
     */
    public void insert (int index, String text) {
        indexOperations.insert (index, text.length());
        finalString.insert(index, text);
    }

    /**
     * Copies the range [from,to] at the given location.<p>
     *
     * <i>Algorithm:</i>
     * A copy operation is as follows:<br>
     * - the range <tt>[from,to]</tt> is deleted <tt>(i1)</tt><br>
     * - the range <tt>[from,to]</tt> is inserted at the target location <tt>(i1)</tt><br>
     * - the range <tt>[from,to]</tt> is re-inserted at its previous location <tt>(i2)</tt><br>
     * - the range <tt>(i1)</tt> is re-inserted at its previous location <tt>(i3)</tt>
     *
     * @param from The lower-bound of the range to be copied.
     * @param to The upper-bound of the range to be copied.
     * @param target The location at which the range [from,to] is to be copied.
     */
    public void copy (int from, int to, int target) {
        indexOperations.copy(from, to, target);
        // Positions refer to the current final text, not the initial string.
        String text = finalString.substring(from, to + 1);            
        finalString.insert(target, text);        
    }

    /**
     * Moves the range [from,to] at the given location.<p>
     *
     * <i>Algorithm:</i>
     * A move operation is as follows:<br>
     * - the range <tt>[from,to]</tt> is deleted <tt>(i1)</tt><br>
     * - the range <tt>[from,to]</tt> is inserted at the target location <tt>(i1)</tt><br>
     * - the range <tt>[from,to]</tt> is re-inserted at its previous location <tt>(i2)</tt><br>
     * - the range <tt>(i1)</tt> is deleted <tt>(i3)</tt>
     *
     * @param from The lower-bound of the range to be moved.
     * @param to The upper-bound of the range to be moved.
     * @param target The location at which the range [from,to] is to be moved.
     */
    public void move (int from, int to, int target) {
        indexOperations.move(from, to, target);
        // The text is inserted first. When target is after the range, the source keeps its place.
        // Otherwise it shifts right by n = to-from+1. For example, from 5, to 7, target 2: n is 3,
        // and the source now sits at 8–10.
        String text = finalString.substring(from, to + 1);
        finalString.insert(target, text);
        if (target > to)
        	finalString.delete(from, to + 1);
        else
        	finalString.delete(from + (to-from+1), to + (to-from+1) + 1);
    }

    /**
     * Replaces the range [from,to] by the given string.<p>
     *
     * <i>Algorithm:</i>
     * A replace operation is as follows:<br>
     * - the range <tt>[from,to]</tt> is deleted <tt>(i1)</tt><br>
     * - a string is inserted at location <tt>FROM</tt> <tt>(i2)</tt><br>
     * - the range <tt>(i1)</tt> is deleted <tt>(i3)</tt><br>
     * - the string is re-inserted at location <tt>FROM</tt> <tt>(i4)</tt><br>
     *
     * @param from The lower-bound of the range to be replaced.
     * @param to The upper-bound of the range to be replaced.
     * @param text The string with which the range is to be replaced.
     */
    public void replace (int from, int to, String text) {
    	indexOperations.replace(from, to, text.length());
    	finalString.replace(from, to + 1, text);
    }

    /**
     * Replaces all occurrences of a given regular expression by a string.
     *
     * @param regex A regular expression.
     * @param text The string with which the expression is to be replaced.
     */
    public void replaceAll (String regex, String text) {
        Pattern pattern = Pattern.compile(regex); 
        int from = 0;
        while (true) {
        	// The matcher is rebuilt each pass because the text changed, and the search goes on
        	// after the last replacement (one further after an empty match), so a replacement is
        	// never matched again.
        	Matcher matcher = pattern.matcher (finalString);
        	if (from <= finalString.length() && matcher.find(from)) {
                replace(matcher.start(), matcher.end() - 1, text);
                from = matcher.start() + text.length() + (matcher.end() == matcher.start() ? 1 : 0);
        	}
        	else
        		break;
        }
    }

    /**
     * Replaces all occurrences of a given regular expression by a string in a
     * range of this string.
     *
     * @param regex A regular expression.
     * @param text The string with which the expression is to be replaced.
     * @param fromIndex The start of the range.
     * @param toIndex The end of the range.
     * @return The number of characters removed.
     */
    public int replaceAll (String regex, String text, int fromIndex, int toIndex) {
        Pattern pattern = Pattern.compile(regex);
        int removedSymbols = 0;
        while (true) {
            Matcher matcher = pattern.matcher (finalString);
            // Region end is exclusive. It shrinks by the characters removed so far. For example,
            // end 20 with a 5-character match replaced by 2 gives removedSymbols 3 and a next end
            // of 17.
            matcher.region(fromIndex, toIndex - removedSymbols);
            if (matcher.find()) {
                int from = matcher.start();
                int to = matcher.end();
                replace(from, to - 1, text);
                // Goes negative when text is longer than the match, which widens the region.
                removedSymbols += to - from - text.length();
                fromIndex = from + text.length();
            }
            else
                break;
        }
        return removedSymbols;
    }

    /**
     * Replaces each match of an expression by the contents of a given group.
     *
     * @param regex A regular expression.
     * @param groupIndex The number of the group to keep.
     */
    public void replaceAll (String regex, int groupIndex) {
        replaceAll(regex, groupIndex, "", "");
    }

    /**
     * Replaces each match of an expression by the contents of a given group,
     * surrounded by the given strings.
     *
     * @param regex A regular expression.
     * @param groupIndex The number of the group to keep.
     * @param before The string to put before the group.
     * @param after The string to put after the group.
     */
    public void replaceAll (String regex, int groupIndex, String before, String after) {
    	// A null decoration is treated as no decoration.
    	if (before == null) before = "";
    	if (after == null) after = "";
        while (true) {
        	Matcher matcher = Pattern.compile(regex).matcher(finalString);
        	// Stops at the first match when groupIndex exceeds the group count. A group that did
        	// not take part in the match is concatenated as the text "null".
        	if (matcher.find() && matcher.groupCount() > 0 && groupIndex <= matcher.groupCount())
        		replace(matcher.start(), matcher.end() - 1, before + matcher.group(groupIndex) + after);
        	else
        		break;
        }
    }

    /**
     * Deletes all occurrences of a given regular expression.
     *
     * @param regex A regular expression.
     */
    public void deleteAll (String regex) {
        replaceAll(regex, "");
    }

    /**
     * Applies a list of diff operations.
     *
     * @param diff A diff.
     */
    public void applyDiff (Diff diff) {

        // Operations run in array order with offset left at 0. So each position, including a MOVE
        // target, must already refer to the text left by the previous operations.
        Diff.Operation [] diffs = diff.getDiffs();
        // Positions are taken from the diff operations as they are.
        int offset = 0;
        int currentChange = 0;
        int previousFrom = 0;
        for (int i = 0; i < diffs.length; i++) {
            Diff.Operation op = diffs[i];
            if (op.type == Diff.Type.INSERT) {
                insert(op.from + offset, op.contents);
                currentChange += op.length;
            }
            else if (op.type == Diff.Type.DELETE) {
                delete(op.from + offset, op.from + offset + op.length - 1);
                currentChange -= op.length;
            }
            else if (op.type == Diff.Type.MOVE) {
                move(op.from + offset, op.from + offset + op.length - 1, op.to);
            }
            previousFrom = op.from;
        }
    }

    /**
     * Applies diff operations to a string.
     *
     * @param text The string to apply diff operations.
     * @param ignoreCase true for a case insensitive comparison, false for a case sensitive one.
     */
    public void applyDiffWith (String text, boolean ignoreCase) {
        // The diff is taken against the current final text, so it stacks on earlier edits.
        String initialText = getFinalString();
        String diffText = text;

        // Lowercasing only changes the inputs of the comparison; the case of the final text is
        // restored below.
        if (ignoreCase) {
            initialText = initialText.toLowerCase();
            diffText = diffText.toLowerCase();
        }
        Diff diff = new PonsDiff (initialText, diffText);
        applyDiff(diff);
        // The operations rebuilt the lowercased text, so the final text takes back the given one.
        if (ignoreCase)
            finalString = new StringBuffer(text);
    }

    /**
     * Concatenates the current string operations with the given one.
     *
     * @param op2 The string operations to concatenate with.
     */
    public void concatenate (StringOperations op2) {
        StringOperations op1 = this;
        // The two strings are printed with line breaks shown as \n to make the mismatch readable
        // before throwing.
        if (!op1.finalString.toString().equals(op2.initialString)) {
            System.err.println ("\n" + removeCRs(op1.finalString.toString()) + "\n" + removeCRs(op2.initialString));
            throw new IllegalArgumentException("Can only concatenate op1 and op2 if op1.finalString = op2.initialString");
        }
        indexOperations.concatenate(op2.indexOperations);
        // initialString stays op1's, while the final text becomes op2's, matching the concatenated
        // mapping.
        this.finalString = new StringBuffer(op2.finalString);
    }

    /**
     * Returns the capacity of the underlying index map.
     *
     * @return The capacity of the index map.
     */
    public int capacity () {
        return indexOperations.map.capacity();
    }

    /**
     * Inverts the mapping. The initial string becomes the final string and
     * vice versa.
     */
    public void invert () {
        // The strings are swapped here and the index mapping is inverted below, so both sides
        // change together.
        String s = initialString;
        initialString = finalString.toString();
        finalString = new StringBuffer(s);
        indexOperations.invert();
    }

    /**
     * Returns a deep copy of this mapping.
     *
     * @return a deep copy of this mapping.
     */
    public StringOperations copy () {
        // The copy gets this capacity, which the initial string's identity mapping needs. The map
        // is replaced by a copy, so later edits to either object do not reach the other.
        StringOperations r = new StringOperations(this.getInitialString(), capacity());
        r.finalString = new StringBuffer(this.finalString);
        r.indexOperations.map = this.indexOperations.map.copy();
        return r;
    }

    public static void main (String [] args) {
    	StringOperations so = new StringOperations ("AB REPLACE_THIS CDE", 50);
    	so.replace(3, 14, "WITH THAT");
    	System.err.println (so.toString(true));
    	System.err.println (so.toString(false));
    	// The window shows a copy: it lays out its strings once, and main inverts so right after.
    	JStringOperationsDebug.showDebugWindow(so.copy());
    	so.invert();
    }

    @Override
    public String toString () {
        return toString(false);
    }

    /**
     * Display the current string operations in a debug mode.
     *
     * @param debugMode If true, indices will be printed between brackets such
     * as [2-15][3-20], etc. if false, the corresponding text will be printed.
     */
    public String toString (boolean debugMode) {
        // This local shadows the field within this method.
        String finalString = getFinalString();
        IndexMap indexMapping = getIndexMapping();

        String str = removeCRs(initialString)+"\n"+removeCRs(finalString)+"\n";

        startsDone.clear();
        endsDone.clear();

        // Three passes: one per character of the initial string, then per start set, then per end
        // set. visited() drops pairs already printed.
        for (int i = 0; i < initialString.length(); i++) {
            IndexSet from = IndexSet.create(i);
            IndexSet to = indexMapping.getEndIndices(from);
            // A null result means this position has no image.
            if (to == null)
                continue;
            if (visited(from, to))
                continue;
            if (debugMode)
                str += from + "->" + to + " ";
            else
                str += substring(initialString, from) + "->" + substring(finalString, to) + " ";
        }
        str += "\n";
        for (IndexSet from: indexMapping.getStartIndexSets()) {
            IndexSet to = indexMapping.getEndIndices(from);
            if (to == null)
                continue;
            if (visited(from, to))
                continue;
            if (debugMode)
                str += from + "->" + to + " ";
            else
                str += substring(initialString, from) + "->" + substring(finalString, to) + " ";
        }
        for (IndexSet to: indexMapping.getEndIndexSets()) {
            IndexSet from = indexMapping.getStartIndices(to);
            if (from == null)
                continue;
            if (visited(from, to))
                continue;
            if (debugMode)
                str += from + "->" + to + " ";
            else
                str += substring(initialString, from) + "->" + substring(finalString, to) + " ";
        }
        return str;
    }

    private static String removeCRs (String s) {
        // Each line break, with any carriage returns before it, becomes the two characters
        // backslash and n.
        return s.replaceAll("(\r)*\n", "\\\\n");
    }

    /**
     * Linear scan over the pairs seen so far. As a side effect it records the pair when it is new.
     */
    private boolean visited (IndexSet from, IndexSet to) {
        for (int i = 0; i < startsDone.size(); i++)
            if (startsDone.get(i).equals(from) && endsDone.get(i).equals(to))
                return true;
        startsDone.add(from);
        endsDone.add(to);
        return false;
    }

    private static String substring (String s, IndexSet is) {
        if (is == null || is.isEmpty())
            return "x";
        else {
            ArrayList <Integer> array = is.getIndexArray(true);
            String sub = "";
            for (int value: array) {
                String x;
                if (value >= 0 && value < s.length())
                    x = s.substring(value, value+1);
                else
                    x = value + "?";
                if (x.equals("\n")) x = "\\n";
                sub += x;
            }
            return "[" + sub + "]";
        }
    }
}
