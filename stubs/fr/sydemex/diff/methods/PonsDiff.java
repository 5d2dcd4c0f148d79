/*
 * Stand-in for the diff library of the same maker, which can't be had: written from its callers.
 */
package fr.sydemex.diff.methods;

import fr.sydemex.diff.Diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A character diff computed at once by the constructor: Myers' O(ND) algorithm (linear-space,
 * middle-snake form) after the common prefix and suffix are stripped; short kept runs amid longer
 * changes are then taken as changed, and deleted and inserted blocks that hold the same text are
 * paired into MOVE operations.<p>
 *
 * The operations come as the deletions from left to right, then the moves, then the insertions
 * from left to right; each position is one in the text the operations before it left, so
 * applying them in order gives exactly the second string.
 */
public class PonsDiff extends Diff {

	/** The shortest block of deleted text found again among the inserted text that counts as moved. */
	static final int MIN_MOVE_LENGTH = 4;

	private final char [] a, b;
	/** Characters of each string on the longest common subsequence. */
	private final boolean [] keptA, keptB;
	/** For a moved character, the index of its counterpart in the other string; otherwise -1. */
	private final int [] movedA, movedB;

	/**
	 * Computes the diff that turns one string into another.
	 *
	 * @param from The first string.
	 * @param to The second string.
	 */
	public PonsDiff (String from, String to) {
		a = from.toCharArray();
		b = to.toCharArray();
		keptA = new boolean[a.length];
		keptB = new boolean[b.length];
		movedA = new int[a.length];
		movedB = new int[b.length];
		Arrays.fill(movedA, -1);
		Arrays.fill(movedB, -1);
		commonSubsequence(0, a.length, 0, b.length);
		dropChanceMatches();
		ArrayList<int[]> moves = findMoves();
		diffs = makeOperations(moves).toArray(new Operation[0]);
	}

	/** Marks a longest common subsequence of a[aLo,aHi) and b[bLo,bHi) in keptA and keptB. */
	private void commonSubsequence (int aLo, int aHi, int bLo, int bHi) {
		while (aLo < aHi && bLo < bHi && a[aLo] == b[bLo]) {
			keptA[aLo++] = true;
			keptB[bLo++] = true;
		}
		while (aLo < aHi && bLo < bHi && a[aHi - 1] == b[bHi - 1]) {
			keptA[--aHi] = true;
			keptB[--bHi] = true;
		}
		int n = aHi - aLo, m = bHi - bLo;
		if (n == 0 || m == 0)
			return;
		if (n == 1 || m == 1) {
			// One character left on a side, and it is not at either end of the other side.
			for (int i = aLo; i < aHi; i++)
				for (int j = bLo; j < bHi; j++)
					if (a[i] == b[j]) {
						keptA[i] = true;
						keptB[j] = true;
						return;
					}
			return;
		}

		// Forward and reverse D-paths grow together until they overlap on a middle snake; the
		// halves on each side of it are then solved on their own.
		int maxD = (n + m + 1) / 2;
		int vOffset = maxD, vLength = 2 * maxD;
		int [] v1 = new int[vLength], v2 = new int[vLength];
		Arrays.fill(v1, -1);
		Arrays.fill(v2, -1);
		v1[vOffset + 1] = 0;
		v2[vOffset + 1] = 0;
		int delta = n - m;
		boolean front = delta % 2 != 0;
		int k1start = 0, k1end = 0, k2start = 0, k2end = 0;
		for (int d = 0; d < maxD; d++) {
			for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
				int k1Offset = vOffset + k1;
				int x1;
				if (k1 == -d || (k1 != d && v1[k1Offset - 1] < v1[k1Offset + 1]))
					x1 = v1[k1Offset + 1];
				else
					x1 = v1[k1Offset - 1] + 1;
				int y1 = x1 - k1;
				while (x1 < n && y1 < m && a[aLo + x1] == b[bLo + y1]) {
					x1++;
					y1++;
				}
				v1[k1Offset] = x1;
				if (x1 > n)
					k1end += 2;
				else if (y1 > m)
					k1start += 2;
				else if (front) {
					int k2Offset = vOffset + delta - k1;
					if (k2Offset >= 0 && k2Offset < vLength && v2[k2Offset] != -1 && x1 >= n - v2[k2Offset]) {
						split(aLo, aHi, bLo, bHi, x1, y1);
						return;
					}
				}
			}
			for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
				int k2Offset = vOffset + k2;
				int x2;
				if (k2 == -d || (k2 != d && v2[k2Offset - 1] < v2[k2Offset + 1]))
					x2 = v2[k2Offset + 1];
				else
					x2 = v2[k2Offset - 1] + 1;
				int y2 = x2 - k2;
				while (x2 < n && y2 < m && a[aHi - x2 - 1] == b[bHi - y2 - 1]) {
					x2++;
					y2++;
				}
				v2[k2Offset] = x2;
				if (x2 > n)
					k2end += 2;
				else if (y2 > m)
					k2start += 2;
				else if (!front) {
					int k1Offset = vOffset + delta - k2;
					if (k1Offset >= 0 && k1Offset < vLength && v1[k1Offset] != -1) {
						int x1 = v1[k1Offset];
						int y1 = vOffset + x1 - k1Offset;
						if (x1 >= n - x2) {
							split(aLo, aHi, bLo, bHi, x1, y1);
							return;
						}
					}
				}
			}
		}
		// No character in common: everything is deleted and inserted.
	}

	private void split (int aLo, int aHi, int bLo, int bHi, int x, int y) {
		commonSubsequence(aLo, aLo + x, bLo, bLo + y);
		commonSubsequence(aLo + x, aHi, bLo + y, bHi);
	}

	/**
	 * Runs of fewer than MIN_MOVE_LENGTH kept characters, no longer than the changes on each side of
	 * them, are taken as changed, so that a changed or moved block is not cut up by letters it
	 * happens to share with the other text.
	 */
	private void dropChanceMatches () {
		boolean changed = true;
		while (changed) {
			changed = false;
			// Runs of kept characters that follow each other in both strings: {in a, in b, length}.
			ArrayList<int[]> runs = new ArrayList<int[]>();
			for (int i = 0, j = 0; i < a.length; i++) {
				if (!keptA[i])
					continue;
				while (!keptB[j])
					j++;
				int [] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
				if (last != null && last[0] + last[2] == i && last[1] + last[2] == j)
					last[2]++;
				else
					runs.add(new int[] {i, j, 1});
				j++;
			}
			int endA = 0, endB = 0;
			for (int k = 0; k < runs.size(); k++) {
				int [] run = runs.get(k);
				int nextA = k + 1 < runs.size() ? runs.get(k + 1)[0] : a.length;
				int nextB = k + 1 < runs.size() ? runs.get(k + 1)[1] : b.length;
				int before = Math.max(run[0] - endA, run[1] - endB);
				int after = Math.max(nextA - run[0] - run[2], nextB - run[1] - run[2]);
				if (run[2] < MIN_MOVE_LENGTH && run[2] <= before && run[2] <= after) {
					Arrays.fill(keptA, run[0], run[0] + run[2], false);
					Arrays.fill(keptB, run[1], run[1] + run[2], false);
					changed = true;
				}
				else {
					endA = run[0] + run[2];
					endB = run[1] + run[2];
				}
			}
		}
	}

	/**
	 * Pairs deleted text with the same inserted text, from left to right in the second string,
	 * taking the longest match each time. Returns the blocks as {start in a, start in b, length}.
	 */
	private ArrayList<int[]> findMoves () {
		ArrayList<int[]> moves = new ArrayList<int[]>();
		HashMap<String, ArrayList<Integer>> starts = new HashMap<String, ArrayList<Integer>>();
		int [] run = new int[a.length + 1];
		for (int i = a.length - 1; i >= 0; i--)
			run[i] = keptA[i] ? 0 : run[i + 1] + 1;
		for (int i = 0; i < a.length; i++)
			if (run[i] >= MIN_MOVE_LENGTH) {
				String key = new String(a, i, MIN_MOVE_LENGTH);
				ArrayList<Integer> list = starts.get(key);
				if (list == null)
					starts.put(key, list = new ArrayList<Integer>());
				list.add(i);
			}
		if (starts.isEmpty())
			return moves;
		for (int j = 0; j + MIN_MOVE_LENGTH <= b.length; ) {
			int bestStart = -1, bestLength = 0;
			ArrayList<Integer> list = isInserted(j) ? starts.get(new String(b, j, MIN_MOVE_LENGTH)) : null;
			if (list != null)
				for (int i: list) {
					int length = 0;
					while (i + length < a.length && j + length < b.length && isDeleted(i + length)
							&& isInserted(j + length) && a[i + length] == b[j + length])
						length++;
					if (length > bestLength) {
						bestStart = i;
						bestLength = length;
					}
				}
			if (bestLength >= MIN_MOVE_LENGTH) {
				for (int k = 0; k < bestLength; k++) {
					movedA[bestStart + k] = j + k;
					movedB[j + k] = bestStart + k;
				}
				moves.add(new int[] {bestStart, j, bestLength});
				j += bestLength;
			}
			else
				j++;
		}
		return moves;
	}

	private boolean isDeleted (int i) {
		return !keptA[i] && movedA[i] == -1;
	}

	private boolean isInserted (int j) {
		return !keptB[j] && movedB[j] == -1;
	}

	/** Turns the marks into deletions, moves and insertions, with positions in the current text. */
	private ArrayList<Operation> makeOperations (ArrayList<int[]> moves) {
		ArrayList<Operation> ops = new ArrayList<Operation>();

		// Deletions: the text left of a run has already lost the runs before it.
		int deleted = 0;
		for (int i = 0; i < a.length; ) {
			if (!isDeleted(i)) {
				i++;
				continue;
			}
			int start = i;
			while (i < a.length && isDeleted(i))
				i++;
			ops.add(new Operation(Type.DELETE, start - deleted, new String(a, start, i - start), -1));
			deleted += i - start;
		}

		// Moves: the text now holds the kept and moved characters of a, in the order of a. Each
		// moved block is put right after the character that comes before it in b.
		ArrayList<Integer> current = new ArrayList<Integer>();
		for (int i = 0; i < a.length; i++)
			if (!isDeleted(i))
				current.add(i);
		int [] aOfB = new int[b.length];
		for (int i = 0, j = 0; j < b.length; j++) {
			aOfB[j] = movedB[j];
			if (keptB[j]) {
				while (!keptA[i])
					i++;
				aOfB[j] = i++;
			}
		}
		for (int [] move: moves) {
			int anchor = move[1] - 1;
			while (anchor >= 0 && aOfB[anchor] == -1)
				anchor--;
			int target = anchor < 0 ? 0 : current.indexOf(aOfB[anchor]) + 1;
			int from = current.indexOf(move[0]);
			if (from == target)
				continue;
			ops.add(new Operation(Type.MOVE, from, new String(a, move[0], move[2]), target));
			ArrayList<Integer> block = new ArrayList<Integer>(current.subList(from, from + move[2]));
			current.subList(from, from + move[2]).clear();
			current.addAll(target > from ? target - move[2] : target, block);
		}

		// Insertions: everything of b left of a run is now in place.
		for (int j = 0; j < b.length; ) {
			if (!isInserted(j)) {
				j++;
				continue;
			}
			int start = j;
			while (j < b.length && isInserted(j))
				j++;
			ops.add(new Operation(Type.INSERT, start, new String(b, start, j - start), -1));
		}
		return ops;
	}
}
