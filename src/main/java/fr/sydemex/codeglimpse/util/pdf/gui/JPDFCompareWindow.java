/*
 * Shows each PDF file twice, side by side in a horizontal split pane: a JPDFPanel on the left and
 * a JDFView on the right. As the PDFFilesController of both views, the window keeps the file list
 * and current index; nextFile and prevFile step the index and reload both views. A shared key
 * listener keeps the two views on the same page.
 */
package fr.sydemex.codeglimpse.util.pdf.gui;

import fr.sydemex.codeglimpse.util.pdf.PDFOutlineExtractor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

public class JPDFCompareWindow extends JFrame implements PDFFilesController
{
	String[] filenames = null;
	int currentfilenameindex = 0;
	
	AbstractPDFPageView[] pdfviews = null;
	
	static PDFOutlineExtractor extractor = new PDFOutlineExtractor();
	static PrintWriter output1 = null, output2 = null;

	public JPDFCompareWindow(String[] filenames)
	{
		super("");
		// With no file, the program exits with status 0 before any view is built.
		if(filenames == null || filenames.length == 0)
		{
			System.err.println("You must give at least one file!!!");
			System.exit(0);
		}
		this.filenames = filenames;

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		add(split);

		pdfviews = new AbstractPDFPageView[2];
		try {
			pdfviews[0] = new JPDFPanel(this, null);
			pdfviews[0].showPDF(filenames[this.currentfilenameindex]);
			split.setLeftComponent(pdfviews[0]);
		} catch (IOException e) {	e.printStackTrace();}

		pdfviews[1] = new JDFView(this, null);
		pdfviews[1].showPDF(filenames[this.currentfilenameindex]);
		split.setRightComponent(pdfviews[1]);
		
		pack();
		// Must come after pack(), since a proportional divider location is computed from the
		// pane's current size.
		split.setDividerLocation(0.5);
        setVisible(true);

        // The view that holds the focus turns its page on Up/Down, then the other view shows the
        // same page; changing files goes through nextFile/prevFile for both.
        KeyListener follower = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                AbstractPDFPageView from = (AbstractPDFPageView) e.getSource();
                // Picks the other view: a key event from view 0 targets view 1, and one from any
                // other source targets view 0.
                AbstractPDFPageView to = pdfviews[from == pdfviews[0] ? 1 : 0];
                // Reloads only when the pages differ; both on page 3 means nothing is done.
                if(to.getCurrentPageNumber() != from.getCurrentPageNumber())
                    to.showPDF(filenames[currentfilenameindex], from.getCurrentPageNumber());
            }
        };
        pdfviews[0].addKeyListener(follower);
        pdfviews[1].addKeyListener(follower);
	}
	
	@Override
	public void nextFile()
	{
		// At the last file the call does nothing; there is no wrap-around.
		if(this.currentfilenameindex < this.filenames.length-1)
		{
			this.currentfilenameindex++;
			pdfviews[0].showPDF(this.filenames[this.currentfilenameindex], 1);
			pdfviews[1].showPDF(this.filenames[this.currentfilenameindex], 1);
		}
	}

	@Override
	public void prevFile()
	{
		if(this.currentfilenameindex > 0)
		{
			this.currentfilenameindex--;
			// A page of -1 is what JPDFPanel.showPage(int) maps to the document's last page.
			pdfviews[0].showPDF(this.filenames[this.currentfilenameindex], -1);
			pdfviews[1].showPDF(this.filenames[this.currentfilenameindex], -1);
		}
		
	}

	public static void main(String[] args)
	{
		new JPDFCompareWindow(new String[]{"examples/pdf/simple/simple.pdf", "examples/pdf/complex2/main.pdf",
				"examples/pdf/complex/IConSwStates.pdf"});
	}
}
