/*
 * Shows a list of PDF files one at a time in a window split in two: source text tabs on the left,
 * and on the right the PDF view in a scroll pane with zoom buttons below it. The constructor
 * builds the JSources pane, hands it and the window itself to a JDFMultiPageView, shows the first
 * file, then links the sources back to the view. nextFile and prevFile move an index through the
 * file list and ask the view to show the new file. Key events on the frame are forwarded to the
 * view.
 */
package fr.sydemex.codeglimpse.util.pdf.gui;

import fr.sydemex.codeglimpse.util.pdf.PDFOutlineExtractor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class JPDFWindow extends JFrame implements PDFFilesController{

  // initial list of pdf files
  String[] filenames = null;
  /**
   * Index into filenames of the file on screen; nextFile and prevFile keep it between 0 and
   * filenames.length-1.
   */
  int currentfilenameindex = 0;

  AbstractPDFView pdfview = null;
  JSources texts = null;

  JScrollPane scrollPane;

  public JPDFWindow(String[] filenames){
    super("");
    
    // We initialize the base list of file names
    // At least one name is required, otherwise, game ends
    // The current index is set to zero
    this.filenames = filenames;
    // A null or empty list prints a message and ends the whole process with exit status 0, before
    // any component is built.
    if ((this.filenames == null) || (this.filenames.length == 0)){
      System.err.println("You must give at least one file!!!");
      System.exit(0);
    }

    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    // *********** BEWARE *************
    //  the order is imoportant here: texts MUST be created BEFORE pdfview
    // ********************************
    this.add(pane);

    texts = new JSources();
    texts.setPreferredSize(new Dimension(500, 800));
    pane.setLeftComponent(texts);

    // The view is handed this window, which implements PDFFilesController, along with the sources
    // pane it reports to.
    pdfview = new JDFMultiPageView(this, texts);
    pdfview.setHighlightsActivated(false);
    ((JDFMultiPageView)pdfview).setAutosize(true);
    scrollPane = new JScrollPane(pdfview);

    // currentfilenameindex is still 0 here, so the first name in the list is shown.
    pdfview.showPDF(filenames[currentfilenameindex]);
      
    // This closes the two-way link: texts gives this view to every source area it creates from now
    // on.
    texts.setPDFView(pdfview);
    scrollPane.setPreferredSize(new Dimension(500, 800));

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(scrollPane, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    JButton bm = new JButton("zoom -");
    bm.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          // Each click steps the zoom by 0.1, so a zoom of 1.0 becomes 0.9 here and 1.1 with "zoom
          // +".
          JPDFWindow.this.pdfview.setZoom(JPDFWindow.this.pdfview.getZoom()-0.1);
        }
      });
    JButton b1 = new JButton("1:1");
    b1.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          JPDFWindow.this.pdfview.setZoom(1.);
        }
      });
    JButton bp = new JButton("zoom +");
    bp.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          JPDFWindow.this.pdfview.setZoom(JPDFWindow.this.pdfview.getZoom()+0.1);
        }
      });
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(bm);
    buttonPanel.add(b1);
    buttonPanel.add(bp);
    // The buttons take no focus, so that Up and Down still reach pdfview after a click.
    bm.setFocusable(false);
    b1.setFocusable(false);
    bp.setFocusable(false);

    panel.add(buttonPanel, BorderLayout.SOUTH);

    pane.setRightComponent(panel);

    this.pack();
    // A proportional divider location needs a sized split pane, so it comes after pack, which
    // gives the frame its size.
    pane.setDividerLocation(0.5);
    this.setVisible(true);
    texts.requestFocus();
    // pdfview asks for focus last, so it is the one that ends up with it.
    pdfview.requestFocus();
    // pdfview is a KeyListener, so keys typed while the frame itself has focus still reach the
    // view.
    addKeyListener(pdfview);
  }//JPDFWindow

  //////////////////////////////////////////////////////////////////////
  // A few helper methods
  //////////////////////////////////////////////////////////////////////
  public void nextFile(){
    // At the last file nothing happens; there is no wrap-around to the first.
    if (currentfilenameindex<filenames.length-1){
      currentfilenameindex++;
      // Page views get an extra argument, 1 here and -1 in prevFile; other views only get the file
      // name.
      if (pdfview instanceof AbstractPDFPageView)
        ((AbstractPDFPageView)pdfview).showPDF(filenames[currentfilenameindex], 1);
      else
        pdfview.showPDF(filenames[currentfilenameindex]);
      scrollPane.repaint();                   
    }
  }
  public void prevFile(){
    // At the first file nothing happens.
    if (currentfilenameindex>0){
      currentfilenameindex--;
      if (pdfview instanceof AbstractPDFPageView)
        ((AbstractPDFPageView)pdfview).showPDF(filenames[currentfilenameindex], -1);
      else
        pdfview.showPDF(filenames[currentfilenameindex]);
      scrollPane.repaint();
    }
  }

  static PDFOutlineExtractor extractor = new PDFOutlineExtractor();

  //////////////////////////////////////////////////////////////////////
  // Main method
  //////////////////////////////////////////////////////////////////////
  public static void main(String[] args){

    // Create a new pdf window
    // for a list of files
    new JPDFWindow(new String[]{"examples/pdf/verysimple/verysimple.pdf", "examples/pdf/simple/simple.pdf", "examples/pdf/complex2/main.pdf", "examples/pdf/complex/IConSwStates.pdf"});
  }//main

}//class
