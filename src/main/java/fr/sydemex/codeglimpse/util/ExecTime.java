package fr.sydemex.codeglimpse.util;

/**
 * Times a piece of work: enable(true) starts the clock and endAll() prints the time spent since.
 * Nothing is printed while timing is disabled.
 */
public class ExecTime {

	private static boolean enabled = false;
	private static long start;

	/**
	 * Turns timing on (and restarts the clock) or off.
	 */
	public static void enable(boolean enable) {
		enabled = enable;
		if (enable)
			start = System.currentTimeMillis();
	}

	/**
	 * Prints the time since the last enable(true) if timing is enabled, then turns timing off.
	 */
	public static void endAll() {
		if (enabled)
			System.out.println("Execution time: " + (System.currentTimeMillis() - start) + "ms");
		enabled = false;
	}
}
