package fr.sydemex.codeglimpse.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Reads a process's output or error stream to its end in its own thread, so that the process
 * never blocks on a full pipe. Each line is copied to a print stream, or dropped when there is none.
 */
public class ProcessStreamHandler extends Thread {

	private InputStream in;
	private PrintStream out;

	/**
	 * Reads the stream to its end and drops what it reads.
	 */
	public ProcessStreamHandler(InputStream in) {
		this(in, null);
	}

	/**
	 * Copies each line of the stream to out (e.g. System.out or System.err).
	 */
	public ProcessStreamHandler(InputStream in, PrintStream out) {
		super("Process Stream Handler");
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				if (out != null)
					out.println(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
