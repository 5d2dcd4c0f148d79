/*
 * Runs pdflatex, and optionally bibtex, as external processes on a background polling thread, so
 * callers can request a compilation and be told when it ends. A compile call stores the file name,
 * folder and bibtex flag and raises a volatile request flag. The thread started by
 * startCompilerThread checks that flag every sleepTime milliseconds, runs the passes in the file's
 * folder and records the last exit code. A newer request during a run makes the remaining passes
 * skip, and the loop then starts over with the new file. Listeners are notified both when a
 * request invalidates a finished result and when a run succeeds, and they call compilationDone to
 * tell which.
 */
package fr.sydemex.codeglimpse.latexeditor;

import fr.sydemex.codeglimpse.scheduler.Scheduler;
import fr.sydemex.codeglimpse.util.ExecTime;
import fr.sydemex.codeglimpse.util.ProcessStreamHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class BackgroundLatexCompiler {

    /**
     * Marks that no exit code is recorded. It is set when a request is taken and after a failed
     * start, so compilationDone stays false until a pdflatex run returns 0.
     */
    private static final int NO_RETURN = -10000;
    private long startTime;
    private long startTask;

    public static boolean VERBOSE = false;

    /**
     * The running polling thread, or null when stopped; the thread keeps looping only while this
     * field still points at itself, which is how stopCompilerThread ends it.
     */
    private volatile Thread compilerThread = null;
    /**
     * Raised by doInvalidate for a pending request and cleared by the thread when it takes it; the
     * passes check it between runs, so a newer request cuts the current one short.
     */
    private volatile boolean executeTask = false;
    /**
     * True while the thread works on a taken request; together with executeTask it keeps isWorking
     * and compilationDone consistent during the handover.
     */
    private volatile boolean executingTask = false;
    /**
     * Milliseconds the thread sleeps between polls, so a new request may wait up to this long
     * before work starts.
     */
    private int sleepTime = 200;

    ArrayList<CompilerListener> listeners = new ArrayList<CompilerListener>();

    private String filename;
    private File directory = null;

    private int lastReturn = NO_RETURN;

    /**
     * Only FINISHED is tested, by compilationDone; the others record which process is running. The
     * passes set them in the order FIRST_PASS, BIBTEX, THIRD_PASS, SECOND_PASS, not the
     * declaration order.
     */
    private enum STATE {INIT, FIRST_PASS, SECOND_PASS, BIBTEX, THIRD_PASS, FINISHED};
    private STATE currentState = STATE.INIT;

    private boolean bibtex = false;

    /**
     * Folders searched in order by the constructor; the first that holds the pdflatex executable
     * is used, and bibtex is then taken from the same folder.
     */
    private String[] possiblepdflatexPaths = {"/usr/texbin/",
                                              "/usr/bin/",
                                              "C:/Program Files/MiKTeX 2.8/miktex/bin/",
                                              "C:/Program Files/MiKTeX 2.9/miktex/bin/",
                                              };
    /**
     * Appended to every executable name, so on Windows the constructor checks for pdflatex.exe and
     * the passes launch pdflatex.exe and bibtex.exe.
     */
    private String executableExtension = (getOS().contains("Windows"))?".exe":"";

    private static String getOS(){
        return System.getProperty("os.name");
    }

    private String pdflatexPath;

    /**
     * When no folder matches, a dialog lists each tried path and pdflatexPath stays null; the
     * thread then takes requests but runs nothing, and compilationDone never turns true.
     */
    public BackgroundLatexCompiler() {
        for (String path:possiblepdflatexPaths) {
            if (new File(path+"pdflatex"+executableExtension).exists()){
                setPdflatexPath(path);
                return;
            }
        }
        String message = "Cannot find pdflatex. We tried the following paths:\n\n";
        for (String path:possiblepdflatexPaths) {
            message += path+"pdflatex"+executableExtension+"\n";
        }
        JOptionPane.showMessageDialog(null, message+"\nPlease" +
                " add your own path to the class " +
                "fr.sydemex.codeglimpse.util.BackgroundLatexCompiler.");
    }

    private void setPdflatexPath(String pdflatexPath) {
        this.pdflatexPath = pdflatexPath;
    }

    /**
     * A second call returns at once while a thread is recorded. After stopCompilerThread the field
     * is null again, so a fresh thread can be started.
     */
    public void startCompilerThread() {
        if (compilerThread != null) {
            return;
        }

        compilerThread = new Thread("Background LaTeX Compiler") {
            @Override
            public void run() {
                // Compares against this thread object rather than a flag, so after a stop followed
                // by a restart the old thread still exits even though the field is non-null again.
                while (compilerThread == this) {
                    if (executeTask) {
                        lastReturn = NO_RETURN;
                        // Cleared before work starts, so a compile() call during the passes sets
                        // it again. The passes below then stop at their next check and the loop
                        // picks up the new request. executingTask is raised first, so isWorking()
                        // never reads false while the request is taken.
                        executingTask = true;
                        executeTask = false;
                        currentState = STATE.INIT;

                        // Without a pdflatex folder the request is consumed and nothing runs;
                        // lastReturn keeps NO_RETURN.
                        if (pdflatexPath != null) {
                            ExecTime.enable(true);

                        if (Scheduler.isVerboseRunning()) {
                            startTime = System.currentTimeMillis();
                            System.out.println("file "+filename+" - ");
                        }

                        // A null directory is accepted and makes ProcessBuilder use the JVM's
                        // working directory; an empty name or a folder that no longer exists skips
                        // all passes, leaving state INIT and sending no notification.
                        if (filename != null && !filename.equals("") &&
                            (directory== null ||
                             (directory!= null && directory.exists())
                            )) {

                            List<String> pdflatexCommand = new ArrayList<String>();
                            pdflatexCommand.add(pdflatexPath+"pdflatex"+executableExtension);
                            pdflatexCommand.add("-interaction=nonstopmode");
                            pdflatexCommand.add(filename);
                            List<String> bibtexCommand = null;
                            if (bibtex) {
                                bibtexCommand = new ArrayList<String>();
                                bibtexCommand.add(pdflatexPath+"bibtex"+executableExtension);
                                // bibtex takes the base name without extension, e.g. "paper.tex"
                                // gives "paper"; a name without a dot is already the base name.
                                int dot = filename.lastIndexOf(".");
                                bibtexCommand.add((dot < 0) ? filename : filename.substring(0,dot));
                            }

                            // Both builders are built once and reused, since ProcessBuilder.start
                            // can be called repeatedly, so every pdflatex pass launches the same
                            // command in the same folder.
                            ProcessBuilder pdflatexBuilder = new ProcessBuilder(pdflatexCommand);
                            pdflatexBuilder.directory(directory);
                            ProcessBuilder bibtexBuilder = null;
                            if (bibtex) {
                                bibtexBuilder = new ProcessBuilder(bibtexCommand);
                                bibtexBuilder.directory(directory);
                            }

                            try {
                                Process p;

                                if (Scheduler.isVerboseRunning()) {
                                    startTask = System.currentTimeMillis();
                                }
                                currentState = STATE.FIRST_PASS;
                                p = pdflatexBuilder.start();
                                 // Both streams go to ProcessStreamHandler threads started before
                                 // waitFor; only with VERBOSE are System.out and System.err given
                                 // as their targets.
                                 if (VERBOSE) {
                                     InputStream ls_in = p.getInputStream();
                                     InputStream ls_err = p.getErrorStream();
                                     ProcessStreamHandler locout = new ProcessStreamHandler(ls_in, System.out);
                                     ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err, System.err);
                                     locout.start();
                                     locerr.start();
                                 } else {
                                     InputStream ls_in = p.getInputStream();
                                     InputStream ls_err = p.getErrorStream();
                                     ProcessStreamHandler locout = new ProcessStreamHandler(ls_in);
                                     ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err);
                                     locout.start();
                                     locerr.start();

                                 }
                                // Blocks this thread until pdflatex exits; its exit code decides
                                // every later step, and 0 is the only success value checked.
                                lastReturn = p.waitFor();

                                if (Scheduler.isVerboseRunning()) {
                                    System.out.println("1st pass ("+(System.currentTimeMillis()-startTask)+"ms)");
                                    startTask = System.currentTimeMillis();
                                }

                                // A nonzero first pass or a newer request skips everything after
                                // it. For example, exit code 1 leaves lastReturn at 1, the state
                                // goes straight to FINISHED and compilationDone stays false.
                                if (!executeTask && (lastReturn == 0)) {
                                    if (bibtex) {
                                        if (!executeTask && (lastReturn == 0)) {
                                            currentState = STATE.BIBTEX;
                                            p = bibtexBuilder.start();
                                            if (VERBOSE) {
                                                InputStream ls_in = p.getInputStream();
                                                InputStream ls_err = p.getErrorStream();
                                                ProcessStreamHandler locout = new ProcessStreamHandler(ls_in, System.out);
                                                ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err, System.err);
                                                locout.start();
                                                locerr.start();
                                            } else {
                                                InputStream ls_in = p.getInputStream();
                                                InputStream ls_err = p.getErrorStream();
                                                ProcessStreamHandler locout = new ProcessStreamHandler(ls_in);
                                                ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err);
                                                locout.start();
                                                locerr.start();
                                            }
                                            lastReturn = p.waitFor();
                                            if (Scheduler.isVerboseRunning()) {
                                                System.out.println(" - bibtex ("+(System.currentTimeMillis()-startTask)+"ms)");
                                                startTask = System.currentTimeMillis();
                                            }
                                        }

                                        // This pdflatex run starts even when bibtex returned
                                        // nonzero, because only the request flag is tested; its
                                        // exit code then overwrites the bibtex one.
                                        if (!executeTask) {
                                            currentState = STATE.THIRD_PASS;
                                            p = pdflatexBuilder.start();
                                            if (VERBOSE) {
                                                InputStream ls_in = p.getInputStream();
                                                InputStream ls_err = p.getErrorStream();
                                                ProcessStreamHandler locout = new ProcessStreamHandler(ls_in, System.out);
                                                ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err, System.err);
                                                locout.start();
                                                locerr.start();
                                            } else {
                                                InputStream ls_in = p.getInputStream();
                                                InputStream ls_err = p.getErrorStream();
                                                ProcessStreamHandler locout = new ProcessStreamHandler(ls_in);
                                                ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err);
                                                locout.start();
                                                locerr.start();
                                            }
                                            lastReturn = p.waitFor();
                                            if (Scheduler.isVerboseRunning()) {
                                                System.out.println(" - bibtex pass ("+(System.currentTimeMillis()-startTask)+"ms)");

                                            }
                                        }
                                    }
                                }

                                // Last pdflatex run in both modes. Without bibtex a clean run is
                                // two pdflatex processes; with bibtex it is pdflatex, bibtex,
                                // pdflatex, pdflatex. This exit code is the one compilationDone
                                // sees.
                                if (!executeTask && (lastReturn == 0)) {
                                    currentState = STATE.SECOND_PASS;
                                    p = pdflatexBuilder.start();
                                    if (VERBOSE) {
                                        InputStream ls_in = p.getInputStream();
                                        InputStream ls_err = p.getErrorStream();
                                        ProcessStreamHandler locout = new ProcessStreamHandler(ls_in, System.out);
                                        ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err, System.err);
                                        locout.start();
                                        locerr.start();
                                    } else {
                                        InputStream ls_in = p.getInputStream();
                                        InputStream ls_err = p.getErrorStream();
                                        ProcessStreamHandler locout = new ProcessStreamHandler(ls_in);
                                        ProcessStreamHandler locerr = new ProcessStreamHandler(ls_err);
                                        locout.start();
                                        locerr.start();
                                    }

                                    lastReturn = p.waitFor();
                                    if (Scheduler.isVerboseRunning()) {
                                        System.out.println(" - 2nd pass ("+(System.currentTimeMillis()-startTask)+"ms)");
                                        startTask = System.currentTimeMillis();
                                    }
                                }

                                // Reached whether the passes succeeded, failed or were cut short,
                                // so FINISHED alone does not mean success; compilationDone also
                                // needs lastReturn 0 and no pending request.
                                currentState = STATE.FINISHED;
                            } catch (Exception e) {
                                // A failed process start or an interrupted wait lands here;
                                // NO_RETURN and the state of the pass that was running keep
                                // compilationDone false.
                                e.printStackTrace();
                                lastReturn = NO_RETURN;
                            }
                        }

                        if (Scheduler.isVerboseRunning()) {
                        }
                        }
                        else if (Scheduler.isVerboseRunning()) {
                            System.err.print(" - No latex compiler. ");
                        }
                        // Cleared before compilationDone is read, because that method requires
                        // executingTask to be false.
                        executingTask = false;
                        // Listeners hear about a run only when it succeeded; failed or superseded
                        // runs end without notice, and a pending request is picked up on the next
                        // loop.
                        if (compilationDone()) {
                            ExecTime.endAll();
                            fireActionEvent();
                        } else if (VERBOSE)
                            if (lastReturn != 0) {
                                System.err.println(" - Compilation error. ");
                            }
                    }

                    try {
                        // Polling delay; an interrupt only ends the sleep early, and the loop
                        // still checks the thread field.
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e) {}
                }
            }
        };
        compilerThread.start();
    }

    public void stopCompilerThread() {
        if (compilerThread == null) {
            return;
        }
        Thread t = compilerThread;
        // Clearing the field first makes the loop exit at its next check; the join then waits for
        // any passes in progress, because the running processes are not stopped.
        compilerThread = null;
        // Wait for the thread to finish.
        try {
            t.join();
        }
        catch (InterruptedException e) {}
    }

    public void compile(String pathfile, boolean bibtex) {
        compile(new File(pathfile), bibtex);
    }
    
    /**
     * Splits the absolute path at its last separator, e.g. /work/doc/paper.tex gives folder
     * /work/doc and name paper.tex, so the passes run inside the file's folder and pdflatex gets a
     * plain name. A relative path is first resolved against the working directory.
     */
    public void compile(File pathfile, boolean bibtex) {
    	 String path = pathfile.getAbsolutePath();
    	 int cutat = path.lastIndexOf(File.separator);
         String filename = pathfile.getName();
         String folder = path.substring(0,cutat);
         startCompilation(filename,new File(folder),bibtex);
    }

    private void startCompilation(String filename, boolean bibtex) {
        doInvalidate(filename, this.directory,bibtex);
    }

    private void startCompilation(String filename, File folder, boolean bibtex) {
        doInvalidate(filename, folder, bibtex);
    }

    private void startCompilation() {
        doInvalidate(this.filename, this.directory, this.bibtex);
    }

    /**
     * Writes the request fields before raising the volatile executeTask, so the thread, which
     * reads that flag first, sees the new name, folder and bibtex choice.
     */
    private void doInvalidate(String filename, File folder, boolean bibtex) {
        boolean oldValue;
        this.bibtex = bibtex;
        this.filename = filename;
        directory = folder;
        // Sampled before the flag is raised, because raising it makes compilationDone false. After
        // a successful run the old value is true and the new one false, so listeners fire with
        // compilationDone false, which is an invalidation; if nothing had finished, no event is
        // sent.
        oldValue = compilationDone();
        executeTask = true;
        if (compilationDone() != oldValue) {
            fireActionEvent();
        }
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * True only after a run whose last process returned 0, with no request pending or being worked
     * on; a new compile makes it false at once.
     */
    public boolean compilationDone() {
        return ((currentState == STATE.FINISHED) && (lastReturn == 0) && !executingTask && !executeTask);
    }

    /**
     * True from a compile call until the thread has finished the request it took, with no gap
     * between the two flags during the handover.
     */
    public boolean isWorking() {
        return (executingTask || executeTask);

    }

    /**
     * The last recorded exit code, or NO_RETURN when none is recorded; read during a run, it
     * reflects the latest process that has finished.
     */
    public int returnValue() {
        return lastReturn;
    }

    public void addCompilerListener(CompilerListener l) {
        listeners.add(l);
    }

    public void removeListeners() {
        listeners.clear();
    }
    
    /**
     * Runs each listener in turn on the calling thread: the compiler thread after a successful
     * run, or the compile caller on an invalidation.
     */
    protected void fireActionEvent (){
    	 for (CompilerListener listener : listeners) {
         	listener.compilationEnded();
         }
    }

    /**
     * The listener added here exits the JVM on its first notification. For this single request
     * that is the successful finish, since no earlier result exists to invalidate.
     */
    public static void main(String[] args) {
        final BackgroundLatexCompiler compiler = new BackgroundLatexCompiler();
        compiler.startCompilerThread();
        compiler.addCompilerListener(new CompilerListener() {
            public void compilationEnded() {
                if (compiler.compilationDone()) {
                    System.out.println("Compilation done with return value: "+compiler.returnValue());
                } else {
                    System.out.println("Invalidate...");
                }
                System.exit(0);
            }
        });

        compiler.compile("examples/pdf/verysimple/verysimple.tex",true);
    }

    /**
     * Gets no arguments; implementations call compilationDone and returnValue to tell a finished
     * compile from an invalidation.
     */
    public interface CompilerListener {
        void compilationEnded();
    }
}
