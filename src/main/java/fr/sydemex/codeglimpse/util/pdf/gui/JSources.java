/*
 * Tabbed pane holding one text area per source file, keyed by its label, used to jump from a PDF
 * location to the matching source line. goToSource and getLineText both create a tab on first use
 * of a label: they build a JSourceTextArea, give it the current PDF view and its scroll pane, add
 * the tab, cache it and load the file's text. setPDFView must come before the first such call,
 * since an area keeps the view it got when it was created. goToSource then selects the tab, moves
 * the caret and highlights the line; getLineText only returns the text of one line.
 */
package fr.sydemex.codeglimpse.util.pdf.gui;

import java.io.File;
import java.util.Hashtable;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class JSources extends JTabbedPane{
  AbstractPDFView pdfview;
  /**
   * Label to area; a label gets at most one tab. A null label makes Hashtable.get throw
   * NullPointerException.
   */
  Hashtable<String, JSourceTextArea> sourceAreas = new Hashtable<String,JSourceTextArea>();

  public JSources(){
    super();
  }

  //////////////////////////////////////////////////////////////////////
  ///// Synchronization code
  /////
  //////////////////////////////////////////////////////////////////////

  
  
  
  public void setPDFView(AbstractPDFView pdfview){
    this.pdfview = pdfview;
  }

  // synctexLabel is the name of the file corresponding to the source file
  // synctexJobname is the name of the file corresponding to the pdf file
  // (jobname is the name of the prefix of the aux file)
  //
  // line goes from 1 to N
  //
  public void goToSource(String synctexJobname, String synctexLabel, int line, int startColumn, int endColumn){
    JSourceTextArea area = sourceAreas.get(synctexLabel);
    JScrollPane pane;
    if (area == null){
      area = new JSourceTextArea(synctexJobname, synctexLabel);      
      area.setPDFView(pdfview);
      pane = new JScrollPane(area);
      area.setScrollPane(pane);
      
      addTab(synctexLabel, pane);
      sourceAreas.put(synctexLabel, area);
      
     // The label is tried first as given and then relative to the jobname's directory; a jobname
     // without '/' lies in the current directory.
     File f = new File(synctexLabel);
      if(!f.exists()){
        // For jobname "docs/main" and label "intro.tex" the path is "docs/", giving
        // "docs/intro.tex".
        String path = synctexJobname.substring(0, synctexJobname.lastIndexOf('/')+1);
        f = new File(path+synctexLabel);
      }
        
      if(f.exists()){        
        // The file is read in chunks of up to 1024 chars, using the platform default charset,
        // until read returns -1.
        char[] bf = new char[1024];
        int n;
        StringBuilder src = new StringBuilder(1000);
        java.io.BufferedReader reader = null;
        try{
          reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f)));
          while((n=reader.read(bf))>0) src.append(bf,0,n);
        }
        catch(java.io.IOException e){
          // After a read error, whatever was read before it still goes into the area.
          System.out.println("Problem while reading the source file: "+synctexLabel);
        }
        finally{
          if(reader!=null) try{reader.close();}catch(java.io.IOException e){};
        }
        area.setText(src.toString());
      } 
      else{
        // The empty area stays cached, so later calls for this label do not try to read the file
        // again.
        System.out.println("Unable to find source file: "+synctexLabel+"(tried in "+f.getAbsolutePath()+")");
      }  
    }
    else{
      pane = area.getScrollPane();
    }//area!=null
    
    
    if(area!=null){
      setSelectedComponent(pane);
      // The newly selected tab is laid out before the caret is moved into it.
      validate();
      try{
        area.setCaretPosition(area.getLineStartOffset(line-1)+startColumn);
        area.highlightLine(line-1, startColumn, endColumn);
        area.grabFocus();
      }catch(javax.swing.text.BadLocationException e){e.printStackTrace();}
    }
    
    
  }//goToSource
  
  
  
  
  /**
   * Builds and caches the tab exactly as goToSource does, but never selects it or moves the caret.
   */
  public String getLineText(String synctexJobname, String synctexLabel, int line){
    JSourceTextArea area = sourceAreas.get(synctexLabel);
    JScrollPane pane;
    if (area == null){
      area = new JSourceTextArea(synctexJobname, synctexLabel);      
      area.setPDFView(pdfview);
      pane = new JScrollPane(area);
      area.setScrollPane(pane);
      
      addTab(synctexLabel, pane);
      sourceAreas.put(synctexLabel, area);
      
     File f = new File(synctexLabel);
      if(!f.exists()){
        String path = synctexJobname.substring(0, synctexJobname.lastIndexOf('/')+1);
        f = new File(path+synctexLabel);
      }
        
      if(f.exists()){        
        char[] bf = new char[1024];
        int n;
        StringBuilder src = new StringBuilder(1000);
        java.io.BufferedReader reader = null;
        try{
          reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f)));
          while((n=reader.read(bf))>0) src.append(bf,0,n);
        }
        catch(java.io.IOException e){
          System.out.println("Problem while reading the source file: "+synctexLabel);
        }
        finally{
          if(reader!=null) try{reader.close();}catch(java.io.IOException e){};
        }
        area.setText(src.toString());
      } 
      else{
        System.out.println("Unable to find source file: "+synctexLabel+"(tried in "+f.getAbsolutePath()+")");
      }  
    }
        
    // Converts the 1-based line to the area's 0-based numbering, as goToSource does.
    return (area!=null)?area.getLineText(line-1):null;
    
  }//getLineText

  
} // end of JSources
