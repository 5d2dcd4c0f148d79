/*
 * Stand-in for the diff library of the same maker, which can't be had: written from its callers.
 */
package fr.sydemex.diff;

/**
 * The operations that turn a first string into a second one. They are meant to be applied in
 * array order, and each position is one in the text the operations before it left.
 */
public abstract class Diff {

	/** The kinds of operations. */
	public enum Type { INSERT, DELETE, MOVE }

	/**
	 * One operation on a range of characters.
	 * INSERT puts contents at from; DELETE removes length characters at from; MOVE takes length
	 * characters at from and puts them before position to, counted in the text before the move.
	 */
	public static class Operation {
		/** The kind of the operation. */
		public Type type;
		/** Where the operation starts in the current text. */
		public int from;
		/** The number of characters concerned. */
		public int length;
		/** The characters inserted, deleted or moved. */
		public String contents;
		/** For a MOVE, where the characters go in the text before the move; otherwise -1. */
		public int to;

		/**
		 * Creates an operation.
		 *
		 * @param type The kind of the operation.
		 * @param from Where it starts in the current text.
		 * @param contents The characters concerned.
		 * @param to For a MOVE, where they go; otherwise -1.
		 */
		public Operation (Type type, int from, String contents, int to) {
			this.type = type;
			this.from = from;
			this.length = contents.length();
			this.contents = contents;
			this.to = to;
		}

		/** Gives the operation as for example <tt>INSERT 3 "abc"</tt> or <tt>MOVE 3 "abc" -> 10</tt>. */
		public String toString () {
			String s = type + " " + from + " \"" + contents.replace("\n", "\\n") + "\"";
			if (type == Type.MOVE)
				s += " -> " + to;
			return s;
		}
	}

	/** The operations, in the order they are to be applied. */
	protected Operation [] diffs = new Operation[0];

	/**
	 * Returns the operations, in the order they are to be applied.
	 *
	 * @return The operations.
	 */
	public Operation [] getDiffs () {
		return diffs;
	}

	/** Lists the operations, one a line. */
	public String toString () {
		StringBuilder s = new StringBuilder();
		for (Operation op: diffs)
			s.append(op).append('\n');
		return s.toString();
	}
}
