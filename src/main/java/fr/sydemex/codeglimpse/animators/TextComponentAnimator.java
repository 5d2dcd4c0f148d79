package fr.sydemex.codeglimpse.animators;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.mapping.JStringOperationsDebug;
import fr.sydemex.codeglimpse.mapping.StringOperations;
import fr.sydemex.codeglimpse.scheduler.Task;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * An animator for any JTextComponent (JTextArea, JEditorPane, JTextPane ...)
 *
 */
public class TextComponentAnimator extends Animator {
	// ops is mapping from file that is given by getText(into Rawcode) to one that is analysed by JStringOperations (into animated text)
    protected StringOperations ops = new StringOperations("", Constants.INDEXMAP_CAPACITY); //use an array containing at most 100000 elements
    /**
     * Holds the rendered view's raw text with placeholder tags inserted where embedded elements
     * sit, so both sides of the diff carry the same [#IMG#], [#HR#], [#INPUT#] and [#SELECT#]
     * tokens.
     */
    protected StringOperations ops2 = new StringOperations("", Constants.INDEXMAP_CAPACITY); //use an array containing at most 100000 elements
    protected String contentType;
    
    Task codeProcessingTask;

    private static String[][] entities = { {"&quot;", "\""}, {"&apos;", "\'"},
            {"&lt;", "<"}, {"&gt;", ">"}, {"&nbsp;", " "},
            {"&copy;", "\u00a9"}, {"&eacute;", "\u00e9"}, {"&amp;", "&"} };

    /**
     * In this class, the constructor sets the member variable codeProcessingTask
     * */
    public TextComponentAnimator() 
    {
        // Tasks exist as soon as the animator does, and getTasks rebuilds them if
        // codeProcessingTask is still null.
        createTasks();
    }
    
    /**
     * {@link Animator#canAnimate(Object, Object)}.
     * In this class, code and rendered code are JTextComponent.
     * */
    @Override
    public boolean canAnimate(Object codeview, Object renderedview) 
    {
        return ((codeview instanceof JTextComponent) && (renderedview instanceof JTextComponent));
        
    }
    
    /**
     * {@link Animator#setRenderedView(Object)}.
     * In this class, add a ComponentListener to the renderedview, which will launch the glyph inspection when
     * the view is resized.
     * */
    @Override
    public void setRenderedView(Object renderedview)
    {
        super.setRenderedView(renderedview);
        if (renderedview!=null) 
        {
            JComponent textcomp = (JComponent) renderedview;
            // Glyph bounds depend on layout, so every resize of the rendered view schedules a
            // fresh glyph inspection.
            textcomp.addComponentListener (
                new ComponentAdapter() 
                {
                    @Override
                    public void componentResized(ComponentEvent event) 
                    {
                        glyphInspectionTask.schedule();
                    }
                });
        }
    }
    
    /**
     * {@link Animator#getBackgroundColor(Object)}.
     * */
    @Override
    public Color getBackgroundColor(Object codeview) 
    {
        // Requires codeInspector to have been created by a run of the code processing task.
        return ((TextComponentInspector)codeInspector).getBackgroundColor((JTextComponent)codeview);
    }
    
    @Override
    public void createTasks() 
    {
    	super.createTasks ();
    	
    	// Code processing task: compute the text of what is animated and rendered (JStringOperations, ops)
    	codeProcessingTask = new Task ("Processing code", "animator") 
    	{
    		@Override
    		public void run ()
    		{			
    			// Cast the information from the super class
				codeview = (JTextComponent) scheduledCodeview;
				renderedview = (JTextComponent) scheduledRenderedview;

				// Create Inspectors for this view
				if (codeInspector == null) codeInspector = new TextComponentInspector (); 
				if (renderedInspector == null) renderedInspector = new TextComponentInspector (); 
				
				// Retrieve the content type
				String ct = null;
				// Only an editor pane gets a content type; for other components ct stays null and
				// cleanupCode changes nothing.
				if (renderedview instanceof JEditorPane) ct = contentType;
				if (isCanceled ()) return;

				// Get raw text from the original code view component
				codeText = codeInspector.getRawText (codeview);
				
				// Initialize mappings
				try {
					// An ArrayIndexOutOfBoundsException from reset is treated as text exceeding
					// the 100000 capacity, and the process exits.
					ops.reset(codeText);
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, "Sorry, your file is too big.\n Please increase the value of INDEXMAP_CAPACITY in fr.sydemex.codeglimpse.TextComponentAnimator.");
					System.exit(0);
				}
		
				// Cleanup code to remove various markup
				cleanupCode (ops, ct);
				if (isCanceled ()) return;

				// Clean up the rendered text (internal Java text component representation) to make sure it is in sync with ops
				renderedText = renderedInspector.getRawText (renderedview);
				// ops2 now maps the rendered raw text to the same text with placeholder tags added
				// at embedded elements.
				getTaggedRawText (ops2, (TextComponentInspector)renderedInspector, (JTextComponent) renderedview);
				if (isCanceled ()) return;
				// Aligns the cleaned code text with the tagged rendered text, so ops ends on
				// ops2's final string.
				ops.applyDiffWith (ops2.getFinalString (), false);
				if (isCanceled ()) return;
		
				// Inverting ops2 first turns it into tagged-to-rendered, so concatenating chains
				// code text to tagged text to rendered text; the two calls must stay in this
				// order.
				ops2.invert ();
				ops.concatenate (ops2);
				if (isCanceled ()) return;

				// Create the index mapping
				indexMap = ops.getIndexMapping ();
				
				if (debugMapping) {
					System.out.println (ops +"\n");
					JStringOperationsDebug.showDebugWindow (ops);
				}
    	    }
    	}
    	;
    }
    
    /**
     * {@link Animator#getTasks()}.
     * */
    @Override
    public Task[] getTasks() 
    {
    	// Create the tasks if needed
    	if (codeProcessingTask == null) createTasks ();
        return new Task[] {codeProcessingTask, glyphInspectionTask, paragraphBuildingTask, scenegraphCreationTask};
    }
    
    
    /**
     * Depending on the type of text displayed, parse the source code to correctly merge
     * source content with rendered content.
     * If no content type is given or if the content type of the pane is not recognized,
     * no parsing is done.
     * Constructs ops with the parsed text.
     * */
    public void cleanupCode (StringOperations ops, String contentType)
    {
        // A null or unrecognised content type leaves ops untouched.
        if (contentType == null) return;

        if (contentType.equals("text/html"))
        {
            cleanupHTML (ops);
        }
        else if (contentType.equals("text/rtf"))
        {
            cleanupRTF (ops);
        }
        else if (contentType.equals("wiki/html"))
        {
            cleanupWiki (ops);
        }
    }

    /**
     * Parse the HTML of ops to merge the HTML content with the rendered text.
     * Removes all HTML tags.
     * */
    private void cleanupHTML (StringOperations ops)
    {
    	// Remove all head contents
        ops.replaceAll ("(?s)<head>.*?</head>", "");
        // Head contents go first so that title and script text do not survive the generic tag
        // removal below.
        if (codeProcessingTask.isCanceled ()) return;
        
        // Replace the HR tags
        ops.replaceAll ("<hr[^>]*>", "[#HR#]");
        // Placeholders must be produced before the generic tag removal, which would otherwise
        // delete these elements without trace. Only img, input and select tags followed by a space
        // become placeholders.
        if (codeProcessingTask.isCanceled ()) return;

        // Replace image tags
        ops.replaceAll ("<img [^>]*>", "[#IMG#]");
        if (codeProcessingTask.isCanceled ()) return;

        // Replace checkbox tags
        ops.replaceAll ("<input [^>]*>", "[#INPUT#]");
        if (codeProcessingTask.isCanceled ()) return;

        // Replace select tags
        ops.replaceAll ("<select [^>]*>", "[#SELECT#]");
        if (codeProcessingTask.isCanceled ()) return;

        // Remove all tags
        ops.replaceAll ("<[^>]*>", "");
        if (codeProcessingTask.isCanceled ()) return;

        // Remove all Windows carriage returns
        ops.replaceAll ("\r", "");
        // Carriage returns are dropped before the line trims so that "\r\n" line ends are trimmed
        // as well.
        if (codeProcessingTask.isCanceled ()) return;

        // Remove blanks at beginning of lines
        ops.replaceAll ("\n[ \t]+", "\n");
        if (codeProcessingTask.isCanceled ()) return;
        
        // Remove blanks at end of lines
        ops.replaceAll ("[ \t]+\n", "\n");
        if (codeProcessingTask.isCanceled ()) return;
        
        // Collapse consecutive newlines
        ops.replaceAll ("\n[\n]+", "\n");
        // Runs after both trims so that lines holding only blanks also collapse.
        if (codeProcessingTask.isCanceled ()) return;
        
        // Replace entities
        for (String[] entity : entities)
        {
            // Entities are decoded after all tag removal so that decoded "<" and ">" are not taken
            // for tags.
            ops.replaceAll (entity[0], entity[1]);
            if (codeProcessingTask.isCanceled ()) return;
        }
    }

    private void cleanupWiki (StringOperations ops)
    {
        // Replace images
        ops.replaceAll ("\\[\\[Image:[^\\]]*\\]\\]", "[#IMG#]");
        if (codeProcessingTask.isCanceled ()) return;

        // Remove [[ and ]] at beginning and end of links
        ops.replaceAll ("\\[\\[", "");
        if (codeProcessingTask.isCanceled ()) return;

        ops.replaceAll ("\\]\\]", "");
        if (codeProcessingTask.isCanceled ()) return;

        // Replace bold / italics tags
        ops.replaceAll ("'''", "");
        // Triple quotes go before double quotes; in the other order "'''" would leave one quote
        // behind.
        if (codeProcessingTask.isCanceled ()) return;

        ops.replaceAll ("''", "");
        if (codeProcessingTask.isCanceled ()) return;

        // Remove links to external sites
        ops.replaceAll ("\\[http:[^ ]* ", "");
    }

    /**
     * Parse the RTF text. Removes all RTF commands.
     * */
    private void cleanupRTF (StringOperations ops)
    {
    	// Remove all fonttbl
        ops.replaceAll ("\\{\\\\fonttbl[^\\}]*\\}", "");
        if (codeProcessingTask.isCanceled ()) return;

        // Replace \par with a linefeed (but leave it there to take part in the mapping)
        ops.replaceAll ("\\\\par ", "\n");
        if (codeProcessingTask.isCanceled ()) return;

        // Remove all remaining commands
        ops.replaceAll ("\\\\[^ ]*", "");
        if (codeProcessingTask.isCanceled ()) return;
        
        // Remove all brackets
        ops.replaceAll ("\\{", "");
        if (codeProcessingTask.isCanceled ()) return;

        ops.replaceAll ("\\}", "");
        if (codeProcessingTask.isCanceled ()) return;
        
        // Windows newlines are replaced by unix newlines
        ops.replaceAll ("\r", "");
    }
    
    /**
     * Fill ops with tagged raw text.
	 *	[#IMG#] represents an image
	 *	[#HR#] represents an horizontal separator
	 *	[#INPUT#] represents a checkbox
	 *	[#SELECT#] represents a pull-down menu
     */
    protected static void getTaggedRawText (StringOperations ops, TextComponentInspector inspector, JTextComponent text)
    {
        String rawtext = inspector.getRawText(text);

        try {
			ops.reset(rawtext);
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, "Sorry, your file is too big.\n Please increase the value of INDEXMAP_CAPACITY in fr.sydemex.codeglimpse.TextComponentAnimator.");
			System.exit(0);
		}

        // Runs once per character of the raw text; each character offset's element name decides
        // whether a tag goes in.
        int docLength = rawtext.length();
        int index = 0;
        int deltaIndex = 0;

        while (index < docLength) 
        {
            String name = inspector.getElementName (text, index);
            if (name.equals("hr"))
            {
                // Offsets in ops are shifted by deltaIndex, the growth caused by earlier tags.
                // Each tag counts as taking the place of one character, so one [#HR#] (6
                // characters) moves later offsets by 5.
                ops.replace(index + deltaIndex, index + deltaIndex, "[#HR#]");
                deltaIndex += "[#HR#]".length() - 1;
            }
            else if (name.equals("img"))
            {            
                ops.replace(index + deltaIndex, index + deltaIndex, "[#IMG#]");
                deltaIndex += "[#IMG#]".length() - 1;
            }
            else if (name.equals("input"))
            {
                ops.replace(index + deltaIndex, index + deltaIndex, "[#INPUT#]");
                deltaIndex += "[#INPUT#]".length() - 1;
            }
            else if (name.equals("select"))
            {
                ops.replace(index + deltaIndex, index + deltaIndex, "[#SELECT#]");
                deltaIndex += "[#SELECT#]".length() - 1;
            }
            
            index++;
        }
    }

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
}
