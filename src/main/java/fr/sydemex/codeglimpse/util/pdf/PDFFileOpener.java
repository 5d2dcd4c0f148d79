/*
 * Turns PDF files into PDFFile objects, either by reading the whole file into a heap byte array or
 * by memory-mapping it through a FileChannel, and keeps each successful opener in a static list so
 * it can be closed later by file name. open picks the strategy and records the opener, closeFile
 * closes and drops every opener registered under that name, and closeAndDeleteFile also removes
 * the file from disk. A failed open returns null and is not recorded.
 */
package fr.sydemex.codeglimpse.util.pdf;

import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Opens and closes PDFFiles, keeping track of the opened ones.
 */
public class PDFFileOpener {    
    /**
     * Openers whose open succeeded, shared by all callers. open does not look for an existing
     * entry, so the same name can appear more than once.
     */
    static ArrayList<FileOpener> filesOpen = new ArrayList<FileOpener>();
    
    /**
     * noFileChannel set to true copies the file into memory; set to false, it maps the file.
     * Returns null for a null name or when opening fails.
     */
    public static PDFFile open(String filename, boolean noFileChannel) { 
        if(filename==null)
            return null;
        
        // create a FileOpener
        FileOpener fo;
        if(noFileChannel)
            fo= new NoFileChannelMethod(filename);        
        else
            fo=new FileChannelMethod(filename);

        // Only successful opens are recorded, so closeFile only ever closes openers whose streams
        // were created.
        if(fo.open()!=null)
            filesOpen.add(fo);

        
        return fo.pdffile;
    }

    /**
     * Closes an opened PDFFile
     */
    public static void closeFile(String filename){
        if(filename==null)
            return;

        // Loops over a copy because matching entries are removed from filesOpen inside the loop.
        // Every opener with that name is closed, not just the first one.
        for(FileOpener fo: (ArrayList<FileOpener>)filesOpen.clone())
            if(fo.filename.equals(filename)){
                fo.close();
                filesOpen.remove(fo);
            }

    }

    public static void closeAndDeleteFile(String filename){
        // Closing first releases this class's own handles on the file before the delete is tried.
        closeFile(filename);
        File f = new File(filename);
        // A missing file is skipped silently; a delete that fails is only reported on stderr.
        if(f.exists() && !f.delete())
            System.err.println(" Could not delete "+f);
    }

    /**
     * Simple File opener.
     */
    abstract static class FileOpener {
        String filename;
        /**
         * Stays null until a successful open and is set back to null by close; open reuses it when
         * it is non-null.
         */
        PDFFile pdffile;
        public FileOpener(String filename){
            this.filename= filename;
        }

        public abstract PDFFile open();
        public abstract void close();
    }

    /**
     * Uses only a simple File object, without a FileChannel.
     */
    static class NoFileChannelMethod extends FileOpener {
        File file;
        RandomAccessFile raf;
        byte[] b;
        ByteBuffer buf;

        public NoFileChannelMethod(String filename){
            super(filename);
        }

        @Override
        public PDFFile open(){
            //bypass open if the file is already opened
            if(pdffile==null)
                try {
                    file = new File(filename);
                    raf = new RandomAccessFile(file,"r");
                    // The length is cast to int, so the file must be under 2 GB for the array size
                    // to be right.
                    b = new byte[(int)raf.length()];
                    raf.readFully(b);
                    // wrap does not copy, so the PDFFile parses straight from the array read
                    // above.
                    buf = ByteBuffer.wrap(b);
                    pdffile = new PDFFile(buf);
                } catch (Exception e) {
                    e.printStackTrace();
                    pdffile=null;
                    // A failed open is not recorded, so its file is closed here.
                    if(raf!=null) try { raf.close(); } catch (Exception e1) {}
                }

            return pdffile;
        }

        @Override
        public void close() {
            try {
                // closeFile only calls this on openers whose open succeeded, so raf and buf are
                // set here.
                raf.close();
                buf.clear();
                pdffile=null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Uses the FileChannel method.
    */
    static class FileChannelMethod extends FileOpener {
        File file;
        RandomAccessFile raf;
        FileChannel channel;
        MappedByteBuffer buf;

        public FileChannelMethod(String filename){
            super(filename);
        }

        @Override
        public PDFFile open(){
            //bypass open if the file is already opened
            if(pdffile==null)
                try {
                    file = new File(filename);
                    raf = new RandomAccessFile(file,"r");
                    channel = raf.getChannel();
                    // Maps the whole file read-only; map rejects a size above Integer.MAX_VALUE
                    // with an exception, which the catch below handles.
                    buf =  channel.map(FileChannel.MapMode.READ_ONLY,0, channel.size());
                    pdffile = new PDFFile(buf);
                } catch (Exception e) {
                    e.printStackTrace();
                    pdffile=null;
                    // A failed open is not recorded, so its file is closed here.
                    if(raf!=null) try { raf.close(); } catch (Exception e1) {}
                }

            return pdffile;
        }

        @Override
        public void close() {
            try {
                // A mapping does not depend on its channel, so closing the channel and file does
                // not unmap buf; the memory goes when the buffer is garbage collected.
                channel.close();
                raf.close();
                buf.clear();
                pdffile=null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }



}
