/*
 * Compares ways of compositing overlapping text: paint draws the word Gl in five rows, each as two
 * offset passes using a different BlendingMethod, and prints how fast each row's passes ran.
 * Glyphs go through drawString, whose cached mode reuses outlines from a static array until the
 * font size changes. Key callbacks pan in tenth-unit steps, zoom, shear and resize the font, then
 * repaint; a Help menu lists the shortcuts passed to addShortcutHelp.
 */
package sandbox;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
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
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingx.graphics.BlendComposite;

/**
 * Testing composites and what they do
 * 
 */
public class CompositeTest extends JComponent implements GUIUtils.AdvancedKeyListener
{
  /**
   * Initial frame size; main centers the window with it.
   */
  static final int width = 800;
  static final int height = 600;

  /**
   * Added in drawSampleText's translation; each arrow repeat changes one by increment, so ten
   * repeats move the text one unit.
   */
  float xoffset = 0;
  float yoffset = 0;

  float increment = 0.1f;
  float scale = 1.0f;
  /**
   * Zoom factor per repeat: 100 Page Down repeats multiply scale by 1.005^100 ≈ 1.65.
   */
  float scaleincrement = 1.005f;

  float shearx = 0;

  int fontsize = 100;

  public static void main(String[] args)
  {
    final CompositeTest test = new CompositeTest();
    JFrame frame = new JFrame();

    // Entries alternate key label and description.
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
        "+", "Increase font size"
    });

    JPanel panel = new JPanel();

    frame.getContentPane().add(panel, BorderLayout.NORTH);
    frame.getContentPane().add(test, BorderLayout.CENTER);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setBounds((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }

  public CompositeTest()
  {
    // Registers this component for the key callbacks below.
    GUIUtils.addAdvancedKeyListener(null, this, true);
  }

  @Override
  public void paint(Graphics graphics)
  {
    Graphics2D g2d = (Graphics2D) graphics;

    g2d.setColor(Color.white);
    g2d.fill(this.getBounds());

    Font font = new Font("Arial black", Font.PLAIN, fontsize);

    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Rows start at y 90 and step by 90 up to 450, all at x 20 with blend 0.5, so both passes of
    // every row get t = 0.5.
    int xmargin = 20;
    int ymargin = 90;
    drawSampleText(g2d, font, xmargin, ymargin, 0.5, "", BlendingMethod.OVERWRITE);

    ymargin += 90;
    drawSampleText(g2d, font, xmargin, ymargin, 0.5, "", BlendingMethod.COLOR_ALPHA);

    ymargin += 90;
    drawSampleText(g2d, font, xmargin, ymargin, 0.5, "", BlendingMethod.SRC_OVER);

    ymargin += 90;
    drawSampleText(g2d, font, xmargin, ymargin, 0.5, "", BlendingMethod.FILL_SRC_OVER);

    ymargin += 90;
    // BlendComposite reads the destination's pixels, which the XRender back buffer does not give
    // ("not implemented yet"), so this row is drawn at its place into an image of the component's
    // size, on a transparent white, then copied over the other rows.
    BufferedImage row = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D rowGraphics = row.createGraphics();
    rowGraphics.setBackground(new Color(255, 255, 255, 0));
    rowGraphics.clearRect(0, 0, row.getWidth(), row.getHeight());
    // Copies the hints so this row is antialiased like the rows drawn directly.
    rowGraphics.setRenderingHints(g2d.getRenderingHints());
    drawSampleText(rowGraphics, font, xmargin, ymargin, 0.5, "", BlendingMethod.SWINGX);
    rowGraphics.dispose();
    g2d.drawImage(row, 0, 0, null);
  }

  /**
   * Changes g2d's own transform and composite, so the restore steps at the end keep later rows and
   * the label unaffected.
   */
  protected void drawSampleText(Graphics2D g2d,
      Font font, int x, int y,
      double blend, String selectedLetter,
      BlendingMethod method)
  {
    // Each call adds to the right of the transform, so points are scaled first, then sheared, then
    // translated; the offsets are therefore not scaled.
    AffineTransform at = new AffineTransform();
    at.translate(x + xoffset, y + yoffset);
    at.shear(shearx, 0);
    at.scale(scale, scale);

    g2d.setFont(font);

    // Preserve old transform
    AffineTransform oldT = g2d.getTransform();
    g2d.transform(at);

    // Preserve old composite
    Composite oldComposite = g2d.getComposite();

    long startTime = System.nanoTime();

    // Two superimposed passes, slightly offset from each other
    for (int pass = 0; pass < 2; pass++)
    {
      // Pass 0 uses blend and pass 1 its complement, so with blend 0.5 both get 0.5.
      float t = pass == 0 ? (float) (blend) : 1 - (float) (blend);

      // OVERWRITE paints both passes opaque black; every other method paints pass 0 as opaque gray
      // (t, t, t) and differs only in pass 1: black with color alpha, opaque black under a
      // SRC_OVER composite of alpha t, plain white, or gray through the Darken composite.
      if (method == BlendingMethod.OVERWRITE)
        g2d.setColor(Color.black);
      else if (pass == 0)
        g2d.setColor(new Color(t, t, t, 1));
      else if (method == BlendingMethod.COLOR_ALPHA)
        g2d.setColor(new Color(0, 0, 0, t));
      else if (method == BlendingMethod.SRC_OVER)
      {
        g2d.setColor(new Color(0f, 0f, 0f, 1f));
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, t));
      }
      else if (method == BlendingMethod.FILL_SRC_OVER)
      {
        g2d.setColor(Color.white);
      }
      else if (method == BlendingMethod.SWINGX)
      {
        g2d.setColor(new Color(t, t, t, 1));
        g2d.setComposite(BlendComposite.Darken);
      }

      // The second pass is offset by (10, 3) in the transformed space, so the two passes partly
      // overlap.
      drawString(g2d, "Gl", pass * 10, pass * 3, TextDrawingMethod.SHAPE_WITH_CACHE);
    }

    // One over the elapsed seconds for both passes: 2,000,000 ns gives 500 Hz.
    int frequency = (int) (1000000000 / (System.nanoTime() - startTime));

    Rectangle2D bounds = g2d.getFontMetrics().getStringBounds("Gl", g2d);
    String text = "  " + frequency + " Hz (" + method + ")";

    g2d.setFont(debugFont);
    // Drawn in the same transformed space, just right of the measured width of Gl.
    g2d.drawString(text, (int) bounds.getWidth() + 10, 0);

    // Restore old transform
    g2d.setTransform(oldT);

    // Restore old composite
    g2d.setComposite(oldComposite);
  }

  static Font debugFont = new Font("sansserif", Font.PLAIN, 12);

  public static enum TextDrawingMethod
  {
    NORMAL, GLYPH_VECTOR, SHAPE, SHAPE_WITH_CACHE
  }

  public static enum BlendingMethod
  {
    COLOR_ALPHA, OVERWRITE, SRC_OVER, FILL_SRC_OVER, SWINGX
  }

  /**
   * Shared by every instance and row: outlines of the first text drawn with SHAPE_WITH_CACHE,
   * ignoring later text, font or transform until set back to null.
   */
  static Shape[] shapeCache = null;

  /**
   * Four ways to render the same text, from plain drawString to filling glyph outlines, so their
   * cost can be compared.
   */
  protected static void drawString(Graphics2D g2d, String text,
      int x, int y, TextDrawingMethod method)
  {
    if (method == TextDrawingMethod.NORMAL)
      g2d.drawString(text, x, y);
    else if (method == TextDrawingMethod.GLYPH_VECTOR)
    {
      FontMetrics fm = g2d.getFontMetrics();
      GlyphVector gv = fm.getFont().createGlyphVector(fm.getFontRenderContext(),
          text.toCharArray());

      g2d.drawGlyphVector(gv, x, y);
    }
    else if (method == TextDrawingMethod.SHAPE)
    {
      FontMetrics fm = g2d.getFontMetrics();
      GlyphVector gv = fm.getFont().createGlyphVector(fm.getFontRenderContext(),
          text.toCharArray());

      for (int i = 0; i < gv.getNumGlyphs(); i++)
        g2d.fill(gv.getGlyphOutline(i, x, y));
    }
    else if (method == TextDrawingMethod.SHAPE_WITH_CACHE)
    {
      if (shapeCache == null)
      {
        FontMetrics fm = g2d.getFontMetrics();
        GlyphVector gv = fm.getFont().createGlyphVector(fm.getFontRenderContext(),
            text.toCharArray());

        shapeCache = new Shape[gv.getNumGlyphs()];
        // Outlines are taken at the origin with each glyph's own position in the vector, so the
        // later translate by (x, y) places the whole word.
        for (int i = 0; i < gv.getNumGlyphs(); i++)
          shapeCache[i] = gv.getGlyphOutline(i);
      }
      // Useful for testing, though not really efficient
      for (int i = 0; i < shapeCache.length; i++)
      {
        // Translating back after each fill leaves g2d's transform unchanged once the loop ends.
        g2d.translate(x, y);
        g2d.fill(shapeCache[i]);
        g2d.translate(-x, -y);
      }
    }
  }

  /**
   * Create a menu with keyboard shortcuts or some help text.
   * 
   * @param frame
   *          The frame to add the menu to.
   * @param shortcuts
   *          Text to put in the menu.
   */
  protected static void addShortcutHelp(JFrame frame, final String[] shortcuts)
  {
    // Replaces any existing menu bar; the menu and item are anonymous subclasses set up in
    // instance initializers.
    frame.setJMenuBar(new JMenuBar());

    // Help menu
    frame.getJMenuBar().add(new JMenu("Help")
    {
      {
        add(new JMenuItem("Keyboard commands...")
        {
          {
            addActionListener(new ActionListener()
            {
              @Override
              public void actionPerformed(ActionEvent e)
              {
                String text = "";
                // Reads entries in pairs, so an odd-length array makes shortcuts[i + 1] run past
                // the end.
                for (int i = 0; i < shortcuts.length; i += 2)
                  text += shortcuts[i] + "         " + shortcuts[i + 1] + "\n";
                JOptionPane.showMessageDialog(null,
                    text +
                        "");
              }
            });
          }
        });
      }
    });
  }

  /**
   * Changes the font size by one and drops the shape cache so outlines are rebuilt at the new
   * size; other keys return without repainting.
   */
  @Override
  public void keyPressedOnce(KeyEvent e)
  {
    switch (e.getKeyCode())
    {
      case KeyEvent.VK_EQUALS:
        fontsize++;
        shapeCache = null;
        break;

      case KeyEvent.VK_MINUS:
        fontsize--;
        shapeCache = null;
        break;

      default:
        return;
    }
    repaint();
  }

  /**
   * Page Up divides scale by 1.005 and Page Down multiplies it, arrows move by increment, A and S
   * change shearx by 0.01; unlisted keys return without repainting.
   */
  @Override
  public void keyRepeated(KeyEvent evt)
  {
    switch (evt.getKeyCode())
    {
      case KeyEvent.VK_PAGE_UP:
        scale /= scaleincrement;
        break;

      case KeyEvent.VK_PAGE_DOWN:
        scale *= scaleincrement;
        break;

      case KeyEvent.VK_LEFT:
        xoffset -= increment;
        break;

      case KeyEvent.VK_RIGHT:
        xoffset += increment;
        break;

      case KeyEvent.VK_UP:
        yoffset -= increment;
        break;

      case KeyEvent.VK_DOWN:
        yoffset += increment;
        break;

      case KeyEvent.VK_A:
        shearx += 0.01;
        break;

      case KeyEvent.VK_S:
        shearx -= 0.01;
        break;

      default:
        return;
    }
    repaint();
  }

  /**
   * The plain KeyListener callbacks do nothing; all handling is in keyPressedOnce and keyRepeated.
   */
  @Override
  public void keyPressed(KeyEvent evt)
  {
  }

  @Override
  public void keyReleased(KeyEvent evt)
  {
  }

  @Override
  public void keyTyped(KeyEvent evt)
  {
  }
}
