/*
 * Draws a sample string in four fonts (serif, sans-serif, monospaced and serif italic) and
 * overlays its measurements. The overlays are baseline, ascent, descent and leading lines,
 * strikethrough and underline bands, maximum ascent and descent lines, per-character logical boxes
 * and per-glyph visual boxes. Five check boxes in the north panel set the boolean fields that
 * choose which overlays appear, and repaint. Keys change pan offsets, zoom and font size, and
 * paint rebuilds fonts and transforms from those fields each time. Text is drawn under a temporary
 * transform; the overlays are drawn after it is removed, so metric values are scaled and offset by
 * hand in component coordinates.
 */
package sandbox;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Example code to illustrate text layout & rendering: line metrics, logical character
 * bounds and visual glyph bounds.
 *
 */
public class MetricsTest extends JComponent implements GUIUtils.AdvancedKeyListener {
  
  /**
   * Frame size in pixels; main uses it to center the frame on the screen.
   */
  static final int width =800, height = 600;
  
  /**
   * Overlay switches read by drawSampleText on each paint; by default only basic lines and visual
   * boxes are shown.
   */
  boolean basicLineMetrics = true, secondaryLineMetrics = false, extremumLineMetrics = false,
          logicalCharacterBounds = false, visualCharacterBounds = true;
  
  /**
   * Pan offsets added to each row's base position, moved by 0.1 per repeated arrow key.
   */
  float xoffset = 0, yoffset = 0;
  float increment = 0.1f;
  /**
   * Zoom factor, multiplied or divided by 1.005 per repeated PAGE_DOWN or PAGE_UP event.
   */
  float scale = 1, scaleincrement = 1.005f;
  
  /**
   * Font size in points for all four rows, changed by one per minus or equals key press.
   */
  int fontsize = 50;

  
  public static void main(String[] args) {

        
    // Declared final so the anonymous check box listeners below can read and update its fields.
    final MetricsTest textMetricsTest = new MetricsTest();

    JFrame frame = new JFrame();
    // Entries alternate key label and description; addShortcutHelp reads them in pairs.
    addShortcutHelp(frame, new String[] {
      "\u201a\u00dc\u00ea", "Subpixel left pan",
      "\u201a\u00dc\u00ed", "Subpixel right pan",
      "\u201a\u00dc\u00eb", "Subpixel up pan",
      "\u201a\u00dc\u00ec", "Subpixel down pan",
      "\u201a\u00dc\u00fc", "Zoom in",
      "\u201a\u00dc\u00b0", "Zoom out",
      "-", "Decrease font size", 
      "+", "Increase font size"});
    JPanel panel = new JPanel();
    // Each check box starts from its field's current value, and on any change copies isSelected
    // back into the field and repaints.
    panel.add(new JCheckBox("Basic line metrics"){{
      setSelected(textMetricsTest.basicLineMetrics);
      addChangeListener(new ChangeListener(){ @Override public void stateChanged(ChangeEvent e) {textMetricsTest.basicLineMetrics=isSelected(); textMetricsTest.repaint(); }});
    }});
    panel.add(new JCheckBox("Underline metrics"){{
      setSelected(textMetricsTest.secondaryLineMetrics);
      addChangeListener(new ChangeListener(){ @Override public void stateChanged(ChangeEvent e) {textMetricsTest.secondaryLineMetrics=isSelected(); textMetricsTest.repaint(); }});
    }});
    panel.add(new JCheckBox("Extremum line metrics"){{
      setSelected(textMetricsTest.extremumLineMetrics);
      addChangeListener(new ChangeListener(){ @Override public void stateChanged(ChangeEvent e) {textMetricsTest.extremumLineMetrics=isSelected(); textMetricsTest.repaint(); }});
    }});
    panel.add(new JCheckBox("Logical bounds"){{
      setSelected(textMetricsTest.logicalCharacterBounds);
      addChangeListener(new ChangeListener(){ @Override public void stateChanged(ChangeEvent e) {textMetricsTest.logicalCharacterBounds=isSelected(); textMetricsTest.repaint(); }});
    }});
    panel.add(new JCheckBox("Visual bounds"){{
      setSelected(textMetricsTest.visualCharacterBounds);
      addChangeListener(new ChangeListener(){ @Override public void stateChanged(ChangeEvent e) {textMetricsTest.visualCharacterBounds=isSelected(); textMetricsTest.repaint(); }});
    }});
    frame.getContentPane().add(panel, BorderLayout.NORTH);
    frame.getContentPane().add(textMetricsTest, BorderLayout.CENTER);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the frame; for example a 1920x1080 screen gives x = 560 and y = 240.
    frame.setBounds((d.width - width)/2, (d.height - height)/2, width, height);
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }

  public MetricsTest() {    
    GUIUtils.addAdvancedKeyListener(null, this, true);
  }

  @SuppressWarnings("deprecation")
  public void paint(Graphics g) {

    Graphics2D g2 = (Graphics2D)g;

    g2.setColor(Color.white);
    // paint is overridden without calling super, so the whole area is cleared here before
    // redrawing.
    g2.fillRect(0, 0, getWidth(), getHeight());

    // Fonts are rebuilt on each paint so a changed fontsize takes effect at the next repaint.
    Font font1 = new Font("serif", Font.PLAIN, fontsize);
    Font font2 = new Font("sansserif", Font.PLAIN, fontsize);
    Font font3 = new Font("monospaced", Font.PLAIN, fontsize);
    Font font4 = new Font("serif", Font.ITALIC, fontsize);

    // Rendering hints: fractional metrics and antialiasing for text and shapes.
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Rows are 90 pixels apart, starting at y = 90, all at x = 20.
    drawSampleText(g2, font1, 20,   90, "");
    drawSampleText(g2, font2, 20,  180, "");
    drawSampleText(g2, font3, 20,  270, "");
    drawSampleText(g2, font4, 20,  360, "");

  }
  
  /**
   * Draws the sample string at the transformed origin, then restores the caller's transform and
   * draws each enabled overlay in component coordinates.
   */
  protected void drawSampleText(Graphics2D g2, Font f, int xbase, int ybase, String s) {

    // Affine transform that will be passed to graphics device for placing the text.
    AffineTransform transform = new AffineTransform();
    // Translation is applied after scaling, so zoom grows text about its baseline origin rather
    // than about the component corner.
    transform.translate(xbase + xoffset, ybase + yoffset);
    transform.scale(scale, scale);
    
    // Choose a font to work on.
    g2.setFont(f);
    g2.setColor(Color.black);

    // Temporarily apply transform. Keep track of the overall transform earlier.
    AffineTransform saveTransform = g2.getTransform();
    g2.transform(transform);  // Apply with combination semantics.

    // The FontMetrics instance obtained from the graphics device has already been configured
    // with the applied transform's effects on font size.  We'll take a note of this for later.
    FontMetrics fm = g2.getFontMetrics();  
    // Line metrics come from the transformed graphics, so they are in text units that must be
    // multiplied by the scale once the transform is removed.
    LineMetrics lm = fm.getLineMetrics("\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7", g2);

    // Draw the text with its baseline origin at the transformed (0, 0).
    g2.drawString("\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7", 0, 0);

    // Show text metrics for various line positions and extents.
    g2.setTransform(saveTransform);
    // Overlays are drawn without the text transform, so each line is the baseline plus a metric
    // times scaleY. The baseline is rounded to a whole pixel; for example ybase 90 with yoffset
    // 0.3 gives 90.
    double baselineY = Math.round(transform.getTranslateY());    
    // For example, ascent 40 at scale 1.5 puts this line at 90 - 60 = 30.
    double ascentLineY = baselineY - lm.getAscent()*transform.getScaleY();    
    double descentLineY = baselineY + lm.getDescent()*transform.getScaleY();    
    // Leading is measured downward from the descent line, giving the top of the next line's space.
    double leadingLineY = descentLineY + lm.getLeading()*transform.getScaleY();
        
    // Draw the baseline, top of ascent line, top of descent line, top of leading line.
    if(basicLineMetrics) {
      g2.setColor(new Color(0.0f, 0.0f, 1.0f, 0.7f));
      g2.draw(new Line2D.Double(0, baselineY, getWidth(), baselineY));
      g2.draw(new Line2D.Double(0, ascentLineY, getWidth(), ascentLineY));
      g2.draw(new Line2D.Double(0, descentLineY, getWidth(), descentLineY));
      g2.draw(new Line2D.Double(0, leadingLineY, getWidth(), leadingLineY));
    }
    
    // Strikethrough and underline positions and thicknesses, as given by the line metrics.
    double strikethroughLineY = baselineY + lm.getStrikethroughOffset()*transform.getScaleY();
    // Offsets are relative to the baseline; a negative value lies above it. Each band is later
    // centered on its line by subtracting half its thickness.
    double strikethroughLineHeight = lm.getStrikethroughThickness()*transform.getScaleY();
    double underlineLineY = baselineY + lm.getUnderlineOffset()*transform.getScaleY(); // below baseline
    double underlineLineHeight = lm.getUnderlineThickness()*transform.getScaleY();
    if(secondaryLineMetrics) {
      g2.setColor(new Color(0.0f, 1.0f, 0.0f, 0.3f));
      g2.fill(new Rectangle2D.Double(0, strikethroughLineY-strikethroughLineHeight/2, 
          getWidth(), strikethroughLineHeight));
      g2.fill(new Rectangle2D.Double(0, underlineLineY-underlineLineHeight/2, 
          getWidth(), underlineLineHeight));
    }

    // Maximum extents of drawn glyphs.
    double maxAscentLineY = baselineY - fm.getMaxAscent()*transform.getScaleY();    
    // These use FontMetrics' maximum ascent and descent over the font, not the line metrics of
    // this string.
    double maxDescentLineY = baselineY + fm.getMaxDescent()*transform.getScaleY();
    if(extremumLineMetrics) {
      g2.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
      g2.draw(new Line2D.Double(0, maxAscentLineY, getWidth(), maxAscentLineY));
      g2.draw(new Line2D.Double(0, maxDescentLineY, getWidth(), maxDescentLineY));
    }
    
    // Logical bounds of each character, as rectangles from FontMetrics.getStringBounds(),
    // shifted by the width of the preceding text.
    if(logicalCharacterBounds) {
      g2.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
      // For each character, the logical box of that single character is shifted right by the
      // advance of all preceding characters, then mapped to component space.
      for(int i=0 ; i<"\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".length() ; i++) {
        String achar = "\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".substring(i,i+1);
        int wordOffset = fm.stringWidth("\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".substring(0,i)); // This is slow, but eh - sandbox!
        Rectangle2D bbox = fm.getStringBounds(achar, g2);
        // Moves the box from the origin to its character's position; stringWidth returns an int,
        // so the shift is a whole number of text units.
        bbox.setRect(bbox.getX()+wordOffset, bbox.getY(), bbox.getWidth(), bbox.getHeight());
        bbox = transform.createTransformedShape(bbox).getBounds2D();
        // Fractional part of the row's y translation, removed so boxes line up with the rounded
        // baseline; for example translateY 90.3 gives 0.3, and a box top at 52.3 becomes 52.0,
        // then 52.
        double unroundTransformY = transform.getTranslateY() - Math.round(transform.getTranslateY()); // For offsetting the box.
        bbox.setRect(Math.round(bbox.getX()), (int)(bbox.getY() - unroundTransformY), bbox.getWidth(), bbox.getHeight());
        g2.draw(bbox);
      }      
    }

    // Visual bounds are by their nature the vector bounds, so compute bounding box shapes for the glyphs.
    if(visualCharacterBounds) {
      // Glyph outlines give the ink extent of each glyph, unlike the advance-based boxes above.
      GlyphVector gv = fm.getFont().createGlyphVector(fm.getFontRenderContext(), "\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".toCharArray()); 
      g2.setColor(new Color(1.0f, 0.0f, 0.0f, 0.3f));
      for(int i=0 ; i<gv.getNumGlyphs() ; i++) {
        Rectangle2D glyphbbox = gv.getGlyphOutline(i).getBounds2D();
        glyphbbox = transform.createTransformedShape(glyphbbox).getBounds2D();
        double unroundTransformY = transform.getTranslateY() - Math.round(transform.getTranslateY()); // For offsetting the box.
        // x is rounded and y shifted like the logical boxes; width and height are rounded up so
        // the fill covers every partly covered pixel.
        glyphbbox.setRect(Math.round(glyphbbox.getX()), (int)(glyphbbox.getY() - unroundTransformY), 
            Math.ceil(glyphbbox.getWidth()), Math.ceil(glyphbbox.getHeight()));
        g2.fill(glyphbbox);
      }
    }

  }

  /**
   * Adds a Help menu whose item shows one line per label/description pair; an even-length array is
   * expected, since entry i+1 is read for each even i.
   */
  protected static void addShortcutHelp(JFrame frame, final String[] shortcuts) {    
    
    frame.setJMenuBar(new JMenuBar());
    frame.getJMenuBar().add(new JMenu("Help") {{
      add(new JMenuItem("Keyboard commands..."){{
        addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e) {
          String message = "";
          for(int i=0 ; i<shortcuts.length ; i+=2) {
            message += shortcuts[i]+"         "+shortcuts[i+1]+"\n";
          }
          JOptionPane.showMessageDialog(null, message+"");
        }});
      }});
    }});

  }

  /**
   * Minus and the equals key (unshifted plus) change the font size used by all four rows at the
   * next repaint.
   */
  public void keyPressedOnce(KeyEvent e) {
    switch(e.getKeyCode()) {
      case KeyEvent.VK_MINUS  : fontsize--  ; break;
      case KeyEvent.VK_EQUALS : fontsize++  ; break;
      default: return; // Leaving here means repaint not needed.
    }
    repaint();    
  }

  /**
   * Handles keys held down, changing zoom or pan by one step per repeat.
   */
  public void keyRepeated(KeyEvent e) {
    switch(e.getKeyCode()) {
      case KeyEvent.VK_PAGE_UP    : scale/=scaleincrement   ; break;
      case KeyEvent.VK_PAGE_DOWN  : scale*=scaleincrement   ; break;
      case KeyEvent.VK_LEFT       : xoffset-=increment      ; break;
      case KeyEvent.VK_UP         : yoffset-=increment      ; break;
      case KeyEvent.VK_RIGHT      : xoffset+=increment      ; break;
      case KeyEvent.VK_DOWN       : yoffset+=increment      ; break;
      default: return; // Leaving here means repaint not needed.
    }
    repaint();
  }

  /**
   * The plain KeyListener callbacks do nothing; this class acts only in keyPressedOnce and
   * keyRepeated.
   */
  @Override
  public void keyPressed(KeyEvent arg0) {}
  @Override
  public void keyReleased(KeyEvent arg0) {}
  @Override
  public void keyTyped(KeyEvent arg0) {}
  
}
