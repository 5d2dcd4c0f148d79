package fr.sydemex.codeglimpse.util;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Represent a graphical console.
 * If the console is redirecting, no other instance of the console can be 
 * availabe.
 * 
 */
public class Console extends JFrame implements Runnable {

    /**
     * Each reader thread picks its loop in run() by comparing itself with this field or reader2.
     */
    private Thread reader;
    private Thread reader2;
    /**
     * System.out is piped into pin and System.err into pin2, and each pipe has its own reader
     * thread.
     */
    private PipedInputStream pin = new PipedInputStream();
    private PipedInputStream pin2 = new PipedInputStream();
    /**
     * The streams System.out and System.err wrote to before any redirection; stopRedirect puts
     * them back.
     */
    private static final PrintStream stdout = System.out, stderr = System.err;
    Thread errorThrower;
    /**
     * Set by dispose(). The reader loops check it after every pass and return.
     */
    private boolean quit;

    private static boolean redirect = false;
    
    private static final String DEFAULT_PROMPT;
    static {
        // The host name followed by " >", or just ">" when the local host cannot be resolved.
        String prompt;
        try {
            prompt = InetAddress.getLocalHost().getHostName() + " >";
        } catch (UnknownHostException e) {
            prompt = ">";
        }
        DEFAULT_PROMPT = prompt;
    }
    
    private static Console instance;
    JTextArea text;

    /**
     * Appended after every line break written to the window. Starts empty.
     */
    static String prompt = "";
/**
 * Constructs a new Console object
 */
    private Console() {
        createUI();
    }
        
/**
* Build the UI of the console window
*/
    private void createUI() {
        text = new JTextArea();
        text.setEditable(false);
        text.setText(prompt);

        // Add all the components
        JScrollPane sp = new JScrollPane(text);

        // The window is placed at x 0, y 650 and sized 900 by 200 pixels.
        setTitle("LatexEditor - Console");
        int x = 0;
        int y = 650;
        int width = 900;
        int height = 200;
        setLocation(x, y);
        setSize(width, height);
        setLayout(new BorderLayout());
        add(sp, BorderLayout.CENTER);
    }
        
    /**
     * @return the unique instance of the console
     */
    public static Console getInstance() {
        // Created lazily. The static writers below do the same, so any of them can be the first
        // call.
        if (instance == null) {
            instance = new Console();
        }
        return instance;
    }
    
    /**
     * @return true if the console is currently redirecting; false otherwise
     */ 
    public static boolean isRedirecting() {
        return redirect;
    }
    
    /**
     * Start the console redirection
     */
    public static void redirect() {
        getInstance();
        // New pipes, since stopRedirect closes the previous ones.
        instance.pin = new PipedInputStream();
        instance.pin2 = new PipedInputStream();

        // Redirect System.out
        try {
            PipedOutputStream pout = new PipedOutputStream(instance.pin);
            // Autoflush pushes each println into the pipe at once, so the reader sees it within
            // one polling period.
            System.setOut(new PrintStream(pout, true));
        } catch (IOException io) {
            // A failed redirection is reported in the window and the method goes on, so stderr can
            // still be redirected when stdout fails.
            instance.text.append("\n" + prompt
                    + " Couldn't redirect STDOUT to this console\n" + prompt
                    + " " + io.getMessage());
            Console.writeln();
        } catch (SecurityException se) {
            instance.text.append("\n" + prompt
                    + " Couldn't redirect STDOUT to this console\n" + prompt
                    + " " + se.getMessage());
            Console.writeln();
        }

        // Redirect System.err
        try {
            PipedOutputStream pout2 = new PipedOutputStream(instance.pin2);
            System.setErr(new PrintStream(pout2, true));
        } catch (IOException io) {
            instance.text.append("\n" + prompt
                    + " Couldn't redirect STDERR to this console\n" + prompt
                    + " " + io.getMessage());
            Console.writeln();
        } catch (SecurityException se) {
            instance.text.append("\n" + prompt
                    + " Couldn't redirect STDERR to this console\n" + prompt
                    + " " + se.getMessage());
            Console.writeln();
        }

        // Start redirect streams
        instance.quit = false; // lets the reader threads keep running

        redirect = true;

        // The field is assigned before start() because run() identifies the thread by comparing it
        // with this field.
        instance.reader = new Thread(instance, "LaTeX Compiler Console (Reader)");
        // Daemon threads, so the readers alone never keep the JVM running.
        instance.reader.setDaemon(true);
        instance.reader.start();
        instance.reader2 = new Thread(instance, "LaTeX Compiler Console (Reader2)");
        instance.reader2.setDaemon(true);
        instance.reader2.start();

        instance.errorThrower = new Thread(instance, "LaTeX Compiler Console (Error Thrower)");
        instance.errorThrower.setDaemon(true);
        instance.errorThrower.start();
    }

    /** Runs to redirect the streams */
    @Override
    public synchronized void run() {
        try {
            // run() is synchronized, so both readers share one monitor. wait(100) releases it,
            // letting the other reader and dispose() take turns, and it bounds how long a set quit
            // flag goes unseen.
            while (Thread.currentThread() == reader) {
                try {
                    wait(100);
                } catch (InterruptedException ie) {
                }
                // Reads only when bytes are waiting, so the thread does not block on the pipe
                // while holding the monitor.
                if (pin.available() != 0) {
                    String input = this.readLine(pin);
                    writeln(input);
                }
                if (quit) {
                    return;
                }
            }

            while (Thread.currentThread() == reader2) {
                try {
                    wait(100);
                } catch (InterruptedException ie) {
                }
                if (pin2.available() != 0) {
                    String input = this.readLine(pin2);
                    writeln(input);
                }
                if (quit) {
                    return;
                }
            }
        } catch (Exception e) {
            text.append("\n" + prompt + " Console reports an Internal error.");
            text.append(" The error is: " + e);
            writeln();
        }
    }

    /** Returns a line of text read from a PipedInputStream */
    protected synchronized String readLine(PipedInputStream in)
            throws IOException {
        String input = "";

        // Gathers whatever bytes are available until the text ends with a line break, the pipe
        // runs dry or quit is set. A partial line can therefore be returned, with the rest
        // arriving in a later call. Each chunk is decoded with the platform default charset.
        do {
            int available = in.available();
            if (available == 0) {
                break;
            }
            byte b[] = new byte[available];
            in.read(b);
            input = input + new String(b, 0, b.length);
        } while (!input.endsWith("\n") && !input.endsWith("\r\n") && !quit);
        return input;
    }

    /** Removes all previous text in console window */
    public static void clear() {
        if (instance == null) {
            instance = new Console();
        }
        instance.text.setText(prompt);
        // in case the caret was where the text used to be
        instance.text.setCaretPosition(instance.text.getText().length());
    }

    /** Writes some text into the console window */
    public static void write(String s) {
        if (instance == null) {
            instance = new Console();
        }
        // Every write is prefixed with a space.
        instance.text.append(" " + s);
        // in case the caret was where the text used to be
        instance.text.setCaretPosition(instance.text.getText().length());
    }

    /** Writes some text into the console window, followed by new line */
    public static void writeln(String s) {
        if (instance == null) {
            instance = new Console();
        }
        // The prompt follows the line break, so the next output starts on a prompted line.
        instance.text.append(" " + s + "\n" + prompt);
        // in case the caret was where the text used to be
        instance.text.setCaretPosition(instance.text.getText().length());
    }

    /** Writes new line into the console window */
    public static void writeln() {
        if (instance == null) {
            instance = new Console();
        }
        instance.text.append("\n" + prompt);
        // in case the caret was where the text used to be
        instance.text.setCaretPosition(instance.text.getText().length());
    }

    /** Displays the console window */
    public static void display(boolean b) {
        if (instance == null) {
            instance = new Console();
        }
        instance.setVisible(b);
    }

    /** Tells whether the console window is visible */
    public static boolean isDisplayed() {
        return instance.isVisible();
    }

    /**
     * Always on top
     *
     * @param b
     */
    public static void alwaysOnTop(boolean b) {
        if (instance == null) {
            instance = new Console();
        }
        instance.setAlwaysOnTop(b);
    }

    /**
     * is On Top
     *
     * @return true if the console is always on top, false otherwise.
     */
    public static boolean isOnTop() {
        if (instance == null) {
            instance = new Console();
        }
        return instance.isAlwaysOnTop();
    }

    /**
     * getDateTime
     *
     * @return a string formatted with the current date time
     */
    public static String getDateTime() {
        // Year/month/day, then hours:minutes:seconds on a 24-hour clock.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Stop the redirection of the standard io (if any redirection was
     * active)
     */
    public static void stopRedirect() {
        // The flag is cleared before disposing so isRedirecting() reports false, and the output
        // goes to the streams it went to before the redirection.
        redirect = false;
        System.setOut(stdout);
        System.setErr(stderr);
        if (instance != null) {
            instance.dispose();
        }
    }

    /* Disposes the console */
    @Override
    public synchronized void dispose() {
        // Setting quit and waking the readers makes each loop return after its current pass. join
        // waits at most one second per reader before its pipe is closed.
        quit = true;
        this.notifyAll(); // stop all threads
        // Exceptions are ignored, including the one raised when redirect() never ran and reader is
        // null.
        try {
            reader.join(1000);
            pin.close();
        } catch (Exception e) {
        }
        try {
            reader2.join(1000);
            pin2.close();
        } catch (Exception e) {
        }
    }
}
