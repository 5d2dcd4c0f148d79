/*
 * Opens two frames side by side, one showing a page's HTML source as plain text and one showing
 * the same page rendered, and copies any selection made in the source pane to both panes as
 * translucent boxes drawn over each character. Each pane finds the boxes through its accessibility
 * interface, which gives screen bounds for a character offset. Offsets are passed across
 * unchanged, so in the rendered pane they index the rendered document, not the source text.
 */
package sandbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.accessibility.AccessibleText;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.html.HTMLEditorKit;

/** Side-by-side single component selection. */
public class TextComponentInspectionSideBySide {
	
	static final String URL = "http://www.sample-pages.example/web_sample1.html";
	/**
	 * Size of each frame; main places the two frames next to each other.
	 */
	static final int   width = 600, height = 500;
	
	boolean            debug = false;
	
	static public void main(final String[] args) {
		
		final Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Splits the unused screen width in three; on a 1920-wide screen (1920 - 1200) / 3 = 240,
		// so the frames sit at x = 240 and x = 840 and touch each other.
		final int offset = (screensize.width - width * 2) / 3;
		
		JFrame frame;
		
		final JHighlightableEditorPane tc_src = new JHighlightableEditorPane();
		final JScrollPane scroll_src = new JScrollPane(tc_src);
		
		frame = new JFrame();
		frame.getContentPane().add(scroll_src);
		frame.setBounds(offset, (screensize.height - height) / 2, width, height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		
		final JHighlightableEditorPane tc_rend = new JHighlightableEditorPane();
		final JScrollPane scroll_rend = new JScrollPane(tc_rend);
		
		frame = new JFrame();
		frame.getContentPane().add(scroll_rend);
		frame.setBounds(offset + width, (screensize.height - height) / 2, width, height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		
		// Every caret move copies the source selection to both panes; a bare caret gives start
		// equal to end, so nothing is highlighted.
		tc_src.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(final CaretEvent e) {
				tc_src.highlight(tc_src.getSelectionStart(), tc_src.getSelectionEnd());
				tc_rend.highlight(tc_src.getSelectionStart(), tc_src.getSelectionEnd());
			}
		});
		
		tc_rend.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				
				if ("page".equals(evt.getPropertyName())) {
					System.out.println(tc_src.getEditorKit());
					// The cast assumes the loaded page has an HTML editor kit.
					System.out.println((HTMLEditorKit) tc_rend.getEditorKit());
					
				}
			}
			
		});
		
		try {
			// The same page is shown twice: as raw HTML text in one pane and parsed and rendered
			// in the other.
			// The first program argument, if any, names the page instead of the coded URL.
			final String url = args.length > 0 ? args[0] : URL;
			tc_src.setText(downloadURLContent(url));
			// setPage fetches the page on its own, separately from the download above.
			tc_rend.setPage(url);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole response line by line in the platform's default charset and joins the lines
	 * with "\n", so every line, including the last, ends in "\n".
	 */
	protected static String downloadURLContent(final String urlString) throws MalformedURLException, IOException {
		final StringBuilder page = new StringBuilder();
		String line;
		final URL url = new URL(urlString);
		final BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		while ((line = in.readLine()) != null)
			page.append(line + "\n");
		in.close();
		return page.toString();
	}
	
	static public class JHighlightableEditorPane extends JEditorPane {
		/**
		 * Blue at 30% opacity, so the text stays readable under the boxes.
		 */
		static final Color highlightcolor = new Color(0.1f, 0.1f, 1f, .3f);
		/**
		 * Both start at 0, so nothing is highlighted until highlight is first called.
		 */
		int                highlightStart, highlightEnd;
		/**
		 * Fetched on the first paint that has a range to draw, then reused.
		 */
		AccessibleText     taccess        = null;
		
		@Override
		public void paint(final Graphics g) {
			// The component is painted first so the boxes are drawn over the text.
			super.paint(g);
			// The range is drawn only when start is non-negative and end is not before start; the
			// end is exclusive, as a selection's is, so a bare caret highlights nothing.
			if (highlightStart > -1 && highlightEnd >= highlightStart) {
				if (taccess == null)
					taccess = (AccessibleText) getAccessibleContext();
				g.setColor(highlightcolor);
				for (int i = highlightStart; i < highlightEnd; i++) {
					final Rectangle rect = taccess.getCharacterBounds(i);
					// Offsets that have no on-screen box return null and are skipped.
					if (rect != null)
						g.fillRect(rect.x, rect.y, rect.width, rect.height);
				}
			}
		}
		
		/**
		 * Stores the range and repaints the whole component; paint draws it from these fields.
		 */
		public void highlight(final int start, final int end) {
			highlightStart = start;
			highlightEnd = end;
			//TODO get Rect around this range and call repaint(rectangle).
			repaint();
		}
		
		/**
		 * getAfterIndex gives the character after offset i, so this prints the text from the
		 * second character through the end.
		 */
		public void showText() {
			final AccessibleText taccess = (AccessibleText) getAccessibleContext();
			for (int i = 0; i < getDocument().getLength(); i++)
				System.out.print(taccess.getAfterIndex(AccessibleText.CHARACTER, i));
		}
	}
}
