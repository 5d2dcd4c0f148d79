package fr.sydemex.codeglimpse.util.pdf.gui;

// This interface is used to abstract the way PDF files are handled
// for a single pdf viewer and for a pdf viewer in an editor.
//
public interface PDFFilesController{
  /**
   * This matches JFrame.setTitle, so a JFrame subclass meets it with no extra code.
   */
  void setTitle(String title);
  /**
   * Implementations may do nothing at either end of their list.
   */
  void nextFile();
  void prevFile();
}
