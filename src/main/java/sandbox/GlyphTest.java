/*
 * Draws one sample string in five rows, using four text-drawing methods, and prints next to each
 * row how often that drawing step could run per second. The methods are drawString,
 * drawGlyphVector, filling each glyph outline, and filling outlines kept in shapeCache between
 * paints. The key handlers change the pan offsets, scale, shear and font size fields and then call
 * repaint. paint rebuilds the font, and drawSampleText rebuilds the transform, from those fields
 * on every repaint. A font-size change also clears shapeCache, so the next SHAPE_WITH_CACHE row
 * rebuilds it from the new font.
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
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Example code for computing & caching shape information for subsequent rendering.
 *
 */
public class GlyphTest extends JComponent implements GUIUtils.AdvancedKeyListener {

  // Enumerated indications of how to draw text.
  public enum TextDrawingMethod { NORMAL, GLYPH_VECTOR, SHAPE, SHAPE_WITH_CACHE }
  
  /**
   * Frame size in pixels; main uses it to center the frame on the screen.
   */
  static final int width =800, height = 600;
  
  /**
   * Pan offsets added to each row's base position; arrow keys move them by 0.1, so text can move
   * by less than a pixel.
   */
  float xoffset = 0, yoffset = 0;
  float increment = 0.1f;
  /**
   * Zoom factor, multiplied or divided by 1.005 per repeated key event; for example 10 PAGE_DOWN
   * repeats give 1.005^10, about 1.051.
   */
  float scale = 1, scaleincrement = 1.005f;
  /**
   * Horizontal shear factor, changed by 0.01 per repeat of A or S.
   */
  float shearx = 0;
  
  int fontsize = 25;

  /**
   * Glyph outlines reused across paints by the SHAPE_WITH_CACHE row; null means they are built on
   * the next paint, and only the font-size keys reset it.
   */
  Shape[] shapeCache = null;
  
  
  public static void main(String[] args) {
    
    GlyphTest test = new GlyphTest();

    JFrame frame = new JFrame();
    // Entries alternate key label and description; addShortcutHelp reads them in pairs.
    addShortcutHelp(frame, new String[] {
      "\u201a\u00dc\u00ea", "Subpixel left pan",
      "\u201a\u00dc\u00ed", "Subpixel right pan",
      "\u201a\u00dc\u00eb", "Subpixel up pan",
      "\u201a\u00dc\u00ec", "Subpixel down pan",
      "\u201a\u00dc\u00fc", "Zoom in",
      "\u201a\u00dc\u00b0", "Zoom out",
      "a", "Shear left", 
      "s", "Shear right",     
      "-", "Decrease font size", 
      "+", "Increase font size"});
    JPanel panel = new JPanel();
    frame.getContentPane().add(panel, BorderLayout.NORTH);
    frame.getContentPane().add(test, BorderLayout.CENTER);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the frame; for example a 1920x1080 screen gives x = (1920-800)/2 = 560 and y =
    // (1080-600)/2 = 240.
    frame.setBounds((d.width - width)/2, (d.height - height)/2, width, height);
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.setVisible(true);

  }

  public GlyphTest() {    
    GUIUtils.addAdvancedKeyListener(null, this, true);
  }

  @SuppressWarnings("deprecation")
  public void paint(Graphics g) {

    Graphics2D g2 = (Graphics2D)g;

    g2.setColor(Color.white);
    // paint is overridden without calling super, so the background is cleared here; otherwise text
    // from earlier frames would remain.
    g2.fill(getBounds());

    // Rebuilt on each paint so a changed fontsize takes effect at the next repaint.
    Font font = new Font("serif", Font.PLAIN, fontsize);

    // Rendering hints: fractional metrics and antialiasing for text and shapes.
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Rows sit at y = 90, 135, 225, 315 and 405, all at x = 20; the first two both use drawString.
    drawSampleText(g2, font, 20,   90, "", TextDrawingMethod.NORMAL);
    drawSampleText(g2, font, 20,  135, "", TextDrawingMethod.NORMAL);
    drawSampleText(g2, font, 20,  225, "", TextDrawingMethod.GLYPH_VECTOR);
    drawSampleText(g2, font, 20,  315, "", TextDrawingMethod.SHAPE);
    drawSampleText(g2, font, 20,  405, "", TextDrawingMethod.SHAPE_WITH_CACHE);

  }
  
  /**
   * Applies the pan, shear and zoom transform, draws the sample text with the chosen method and
   * times only that drawing step. It then writes the rate to the right of the text and restores
   * the caller's transform.
   */
  protected void drawSampleText(Graphics2D g2, Font font, int xbase, int ybase, String str, TextDrawingMethod method) {

    // Affine transform that will be passed to graphics device for placing the text.
    AffineTransform transform = new AffineTransform();
    // Each call composes onto the right, so glyph points are scaled first, then sheared, then
    // translated; the base position is therefore not scaled or sheared.
    transform.translate(xbase + xoffset, ybase + yoffset);
    transform.shear(shearx, 0);
    transform.scale(scale, scale);
    
    // Choose a font to work with.
    g2.setFont(font);
    g2.setColor(Color.black);

    // Temporarily apply transform. Keep track of the overall transform earlier.
    AffineTransform saveTransform = g2.getTransform();
    // Concatenated with the current transform rather than replacing it, so any offset already
    // present in g2 still applies.
    g2.transform(transform);  // Apply with combination semantics.

    // The FontMetrics instance obtained from the graphics device has already been configured
    // with the applied transform's effects on font size.  We'll take a note of this for later.
    FontMetrics fm = g2.getFontMetrics();  

    // Timing covers only the selected branch below, not the setup above or the label drawn
    // afterwards.
    long t0 = System.nanoTime();
    
    if(method == TextDrawingMethod.NORMAL) {
      g2.drawString("\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7", 0, 0);
    }
    else if(method == TextDrawingMethod.GLYPH_VECTOR) {
      // The glyph vector uses the font render context of the transformed graphics, so its layout
      // reflects the current zoom and shear.
      GlyphVector vglyph = fm.getFont().createGlyphVector(fm.getFontRenderContext(), "\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".toCharArray());
      g2.drawGlyphVector(vglyph, 0, 0);      
    }
    else if(method == TextDrawingMethod.SHAPE) {
      GlyphVector vglyph = fm.getFont().createGlyphVector(fm.getFontRenderContext(), "\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".toCharArray());
      for(int i=0 ; i<vglyph.getNumGlyphs() ; i++) {
        // Outline positioned relative to the glyph vector drawn at the origin, which the transform
        // already moved to the row's base.
        Shape glyph = vglyph.getGlyphOutline(i, 0, 0);
        g2.fill(glyph);
      }
    }
    else if(method == TextDrawingMethod.SHAPE_WITH_CACHE) {
      // The outlines are in untransformed text space, so g2's transform still pans, zooms and
      // shears them on each paint without a rebuild.
      if(shapeCache == null) {
        GlyphVector vglyph = fm.getFont().createGlyphVector(fm.getFontRenderContext(), "\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7".toCharArray());
        shapeCache = new Shape[vglyph.getNumGlyphs()];  
        for(int i=0 ; i<vglyph.getNumGlyphs() ; i++) {
          Shape glyph = vglyph.getGlyphOutline(i);
          shapeCache[i] = glyph;
        }
      }
      for(int i=0 ; i<shapeCache.length ; i++) {
        g2.fill(shapeCache[i]);
      }
    }
    
    long t1 = System.nanoTime();

    // Display frequency at which drawing is occurring.
    g2.drawString(
        "  "+((int)(1000000000L/(t1-t0)))+" Hz (" + method + ")", 
        (int)g2.getFontMetrics().getStringBounds("\u221a\u00c7WIg,.~^    Glimpse_1234 \u221a\u00c7", g2).getWidth()+10, 
        0);  
    
    // Reset the transform to its earlier state.
    g2.setTransform(saveTransform);
    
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
   * Minus and the equals key (unshifted plus) change the font size and drop the cached outlines
   * built for the old size.
   */
  public void keyPressedOnce(KeyEvent e) {
    switch(e.getKeyCode()) {
      case KeyEvent.VK_MINUS  : fontsize--         ; shapeCache = null ; break;
      case KeyEvent.VK_EQUALS : fontsize++         ; shapeCache = null ; break;
      default: return; // Leaving here means repaint not needed.
    }
    repaint();
  }

  /**
   * Handles keys held down, changing zoom, pan or shear by one step per repeat.
   */
  public void keyRepeated(KeyEvent e) {
    switch(e.getKeyCode()) {
      case KeyEvent.VK_PAGE_UP    : scale/=scaleincrement        ; break;
      case KeyEvent.VK_PAGE_DOWN  : scale*=scaleincrement         ; break;
      case KeyEvent.VK_LEFT       : xoffset-=increment          ; break;
      case KeyEvent.VK_UP         : yoffset-=increment          ; break;
      case KeyEvent.VK_RIGHT      : xoffset+=increment          ; break;
      case KeyEvent.VK_DOWN       : yoffset+=increment          ; break;
      case KeyEvent.VK_A          : shearx+=0.01       ; break;
      case KeyEvent.VK_S          : shearx-=0.01       ; break;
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
