/*
 * Morphs one rich-text layout into another. Two hidden RTF editors serve only as layout sources,
 * and inspectLayout pairs their characters by index into AnimatedCharacter objects, caching glyphs
 * by character, font name and style. Each resize resets the editors' bounds and rebuilds the
 * pairs. An AnimationTimer listener repaints on every tick, and paint reads t_anim to interpolate
 * each pair's bounds while cross-fading the two glyphs. The Animate buttons push t_anim toward 1
 * on press and back toward 0 on release.
 */
package sandbox;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.accessibility.AccessibleText;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

import sandbox.CharacterAlignTest.Glyph;
import sandbox.CharacterAlignTest.LeaningRectangle;

/**
 * The class encapsulates the process from inspecting the document layout and
 * rendering the text.
 * 
 */
public class AnimationTest extends JLayeredPane
{
  /**
   * One aligner shared by every AnimatedCharacter; init calls fineAlign on it twice per character,
   * once in each direction.
   */
  static CharacterAlignTest fineAligner = new CharacterAlignTest();

  String text1 = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Courier New;}\\f0\\pard\n"
      + "\\fs40{\\b This} is some\\par random text.\\par"
      + "{\\fonttbl\\f0\\fswiss Arial Black;}"
      + "{\\fs100\\par {\\i 45679/-+~#$;}}}";

  /**
   * Target layout; its characters are paired with text1's by character index, not by word, so
   * differing runs still map position to position.
   */
  String text2 = "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0\\pard\n"
      + "\\fs120This {\\b\\fs150 is} {\\fonttbl\\f0\\fswiss Times New Roman;}some\\par "
      + "{\\fonttbl\\f0\\fswiss Impact;}random {\\fonttbl\\f0\\fswiss Times New Roman;}{\\i text}.\\par"
      + "{\\fonttbl\\f0\\fswiss Courier New;}{\\fs40\\par 45679/-+~#$;}}";

  JEditorPane editor1;
  JEditorPane editor2;
  boolean buttonPushed = false;

  /**
   * Progress read by paint: at 0 only the first text's glyphs are opaque and at 1 only the
   * second's, whatever the height ratio.
   */
  AnimatedFloat t_anim = new AnimatedFloat(0);

  /**
   * Outlives inspectLayout calls (only animchars is cleared there), so glyphs created for an
   * earlier size are reused.
   */
  Hashtable<GlyphKey, Glyph> glyphs = new Hashtable<GlyphKey, Glyph>();
  ArrayList<AnimatedCharacter> animchars = new ArrayList<AnimatedCharacter>();

  boolean layoutInspected = false;

  public static void main(String[] args)
  {
    final AnimationTest anim = new AnimationTest();

    JFrame frame = new JFrame();
    JPanel panel = new JPanel();

    frame.getContentPane().add(anim, BorderLayout.CENTER);

    JButton button = new JButton("       Animate       ");
    button.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Press sets the target to 1 and release to 0, so the morph runs forward while the button
        // is held; the two buttons differ only in their setIncrement arguments.
        anim.t_anim.setIncrement(0.1f, 0.001f);
        anim.t_anim.set(1.0f);
      }

      public void mouseReleased(MouseEvent e)
      {
        anim.t_anim.setIncrement(0.1f, 0.001f);
        anim.t_anim.set(0);
      }
    });

    JButton button2 = new JButton("Animate slowly");
    button2.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        anim.t_anim.setIncrement(0, 0.01f);
        anim.t_anim.set(1);
      }

      public void mouseReleased(MouseEvent e)
      {
        anim.t_anim.setIncrement(0, 0.01f);
        anim.t_anim.set(0);
      }
    });

    panel.add(button);
    panel.add(button2);

    frame.getContentPane().add(panel, BorderLayout.NORTH);

    frame.setSize(500, 500);
    GUIUtils.centerOnPrimaryScreen(frame);
    frame.setVisible(true);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  /**
   * Both editors are added but hidden; paint never calls super.paint, so they are not drawn and
   * only provide character positions and fonts.
   */
  public AnimationTest()
  {
    editor1 = new JEditorPane();
    editor1.setContentType("text/rtf");
    editor1.setText(text1);
    editor1.setEditable(false);
    editor2 = new JEditorPane();
    editor2.setContentType("text/rtf");
    editor2.setText(text2);
    editor2.setEditable(false);

    add(editor1, new Integer(JLayeredPane.DEFAULT_LAYER.intValue()), 1);
    add(editor2, new Integer(JLayeredPane.DEFAULT_LAYER.intValue()), 2);
    editor1.setVisible(false);
    editor2.setVisible(false);

    addComponentListener(new ComponentListener()
    {
      @Override
      public void componentShown(ComponentEvent event)
      {
      }

      @Override
      public void componentResized(ComponentEvent event)
      {
        // Resize editor panes
        editor1.setBounds(getBounds());
        editor2.setBounds(getBounds());

        // Re-inspect after every resize, because the new width changes line wrapping and so every
        // character's bounds; until the first resize animchars stays empty.
        inspectLayout(editor1, editor2);
      }

      @Override
      public void componentMoved(ComponentEvent event)
      {
      }

      @Override
      public void componentHidden(ComponentEvent event)
      {
      }
    });

    AnimationTimer.addListener(new AnimationListener()
    {
      @Override
      public void animateEvent()
      {
        // Repaint on every timer tick so paint picks up the current t_anim value.
        AnimationTest.this.repaint();
      }
    });
  }

  /**
   * An index is used only if both editors report a one-character string and non-null bounds there;
   * fonts come from each character element's attributes, and equal keys reuse one Glyph. The wait
   * cursor shows while this runs.
   */
  public void inspectLayout(JTextComponent editor1, JTextComponent editor2)
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Traverse through characters in the Rich text editor

    this.animchars.clear();
    AccessibleText at1 = (AccessibleText) editor1.getAccessibleContext();
    StyledDocument sd1 = (StyledDocument) editor1.getDocument();
    AccessibleText at2 = (AccessibleText) editor2.getAccessibleContext();
    StyledDocument sd2 = (StyledDocument) editor2.getDocument();

    // With 40 and 35 characters, only indices 0 to 34 are paired; the tail of the longer text gets
    // no animated character.
    int len = Math.min(at1.getCharCount(), at2.getCharCount());
    for (int i = 0; i < len; i++)
    {
      // First editor text:

      String atext1 = at1.getAtIndex(AccessibleText.CHARACTER, i);
      if (atext1.length() != 1)
        continue;

      Rectangle bounds1 = at1.getCharacterBounds(i);
      if (bounds1 == null)
        continue;

      Element el1 = sd1.getCharacterElement(i);
      AttributeSet attributes1 = el1.getAttributes();
      Font font1 = sd1.getFont(attributes1);

      GlyphKey key1 = new GlyphKey(atext1, font1);

      if (!glyphs.containsKey(key1))
      {
        glyphs.put(key1, new Glyph(atext1, font1));
      }
      Glyph glyph1 = glyphs.get(key1);

      // Second editor text:

      String atext2 = at2.getAtIndex(AccessibleText.CHARACTER, i);
      // If the second editor fails here, the first editor's glyph is already cached but no pair is
      // added for this index.
      if (atext2.length() != 1)
        continue;

      Rectangle bounds2 = at2.getCharacterBounds(i);
      if (bounds2 == null)
        continue;

      Element el2 = sd2.getCharacterElement(i);
      AttributeSet attributes2 = el2.getAttributes();
      Font font2 = sd1.getFont(attributes2);

      GlyphKey key2 = new GlyphKey(atext2, font2);

      if (!glyphs.containsKey(key2))
      {
        glyphs.put(key2, new Glyph(atext2, font2));
      }
      Glyph glyph2 = glyphs.get(key2);

      // Animated character:

      AnimatedCharacter animchar = new AnimatedCharacter(glyph1, bounds1, glyph2, bounds2);
      animchars.add(animchar);

      // getGraphics returns null for a component that is not displayable, hence the null check
      // before dispose.
      Graphics2D g2d = (Graphics2D) this.editor1.getGraphics();
      animchar.init(g2d);
      if (g2d != null)
        g2d.dispose();
    }

    layoutInspected = true;

    setCursor(Cursor.getDefaultCursor());
  }

  public void showEditor1()
  {
    this.editor1.setVisible(true);
    this.editor2.setVisible(false);
  }

  public void showEditor2()
  {
    this.editor2.setVisible(true);
    this.editor1.setVisible(false);
  }

  /**
   * Fills the first editor's area white and moves the origin to the editor's position so character
   * bounds in editor coordinates line up; the old transform is restored at the end.
   */
  @Override
  public void paint(Graphics g)
  {
    double t = t_anim.get();

    Graphics2D g2d = (Graphics2D) g;

    AffineTransform oldT = g2d.getTransform();

    g2d.setColor(Color.white);
    g2d.fill(this.editor1.getBounds());
    g2d.translate(editor1.getX(), editor1.getY());

    for (AnimatedCharacter character : animchars)
    {
      // init returns at once after its first complete run, so this only finishes characters not
      // yet initialized.
      character.init(g2d);

      // The two rectangles take mirrored weights, t and 1 - t, between each glyph's own visual
      // bounds and the bounds aligned to its partner, so the glyphs travel in opposite directions
      // as t changes.
      LeaningRectangle interpol1 = LeaningRectangle.interpolate(character.firstVisualBounds,
          character.firstAlignedBounds, t);

      LeaningRectangle interpol2 = LeaningRectangle.interpolate(character.secondVisualBounds,
          character.secondAlignedBounds, 1.0 - t);

      double blend = (float) t;
      // Skews the cross-fade by the height ratio: ratio 4 gives 4^0.3 ≈ 1.52, so at t = 0.5 blend
      // ≈ 0.76 and the taller second glyph takes over early; ratio 0.25 gives 0.66 and blend = 1 -
      // 0.5 / 0.66 ≈ 0.24. Equal heights keep blend = t.
      double heightRatio = character.secondVisualBounds.height / character.firstVisualBounds.height;
      double p = 0.3;
      if (heightRatio > 1)
        blend = t * Math.pow(heightRatio, p);
      else if (heightRatio < 1)
        blend = 1 - ((1 - t) / Math.pow(heightRatio, p));

      // A 1.4 gain then correctOpacity: at blend 0.5 each glyph gets 0.7² = 0.49 alpha; at blend 0
      // the first gets 1.4 clamped to 1 and the second 0.
      character.firstGlyph.paint(g2d, interpol1, new Color(0f, 0f, 0f, correctOpacity((1 - blend)* 1.4f)));
      character.secondGlyph.paint(g2d, interpol2, new Color(0f, 0f, 0f, correctOpacity(blend* 1.4f)));

    }

    // Restore previous transform
    g2d.setTransform(oldT);
  }

  /**
   * Clamps to [0, 1] and squares, e.g. 0.7 gives 0.49 and 1.4 gives 1, so out-of-range blends from
   * paint still make a valid alpha.
   */
  private static float correctOpacity(double o)
  {
    if (o < 0)
      o = 0;
    if (o > 1)
      o = 1;
    return (float) (o*o);
  }

  /**
   * Compares character, font name and style but not font size, so runs differing only in size
   * share one Glyph.
   */
  public class GlyphKey
  {
    private String character;
    private Font font;

    public GlyphKey(String character, Font font)
    {
      this.character = character;
      this.font = font;
    }

    // We should change this to use comparison of the
    // TextLayout-associated attributes
    public boolean equals(Object obj)
    {
      if (!(obj instanceof GlyphKey))
        return false;

      GlyphKey k = (GlyphKey) obj;

      return (k.character.equals(this.character) &&
          k.font.getName().equals(this.font.getName()) &&
          k.font.getStyle() == this.font.getStyle());
    }

    /**
     * Built from the fields equals compares, so equal keys find the same table entry.
     */
    public int hashCode()
    {
      return (character.hashCode() * 31 + font.getName().hashCode()) * 31 + font.getStyle();
    }
  }

  public class AnimatedCharacter
  {
    private Glyph firstGlyph;
    private Glyph secondGlyph;
    private Rectangle2D firstLogicalBounds;
    private Rectangle2D secondLogicalBounds;
    private LeaningRectangle firstVisualBounds;
    private LeaningRectangle secondVisualBounds;
    private LeaningRectangle firstAlignedBounds;
    private LeaningRectangle secondAlignedBounds;

    private boolean initialized = false;

    public AnimatedCharacter(Glyph glyph1, Rectangle logicalBounds1,
        Glyph glyph2, Rectangle logicalBounds2)
    {
      this.firstGlyph = glyph1;
      this.secondGlyph = glyph2;

      // Moves the top down 0.75 and shortens by 1: (10, 20, 8, 16) becomes (10, 20.75, 8, 15), so
      // the bottom edge rises from 36 to 35.75.
      this.firstLogicalBounds = new Rectangle2D.Double(logicalBounds1.x,
          logicalBounds1.y + .75, logicalBounds1.width, logicalBounds1.height - 1);
      this.secondLogicalBounds = new Rectangle2D.Double(logicalBounds2.x,
          logicalBounds2.y + .75, logicalBounds2.width, logicalBounds2.height - 1);
    }

    /**
     * Runs once per character. Visual bounds must come before alignment, since secondAlignedBounds
     * is fitted onto firstVisualBounds and firstAlignedBounds onto secondVisualBounds.
     */
    public void init(Graphics2D g2d)
    {
      if (this.initialized)
        return;

      this.firstGlyph.init(g2d);
      this.secondGlyph.init(g2d);

      this.firstVisualBounds = this.firstGlyph
          .getLeaningVisualBoundsFromLogicalBounds(this.firstLogicalBounds);
      this.secondVisualBounds = this.secondGlyph
          .getLeaningVisualBoundsFromLogicalBounds(this.secondLogicalBounds);

      this.secondAlignedBounds = fineAligner.fineAlign(this.firstGlyph,
          this.secondGlyph, this.firstVisualBounds);

      this.firstAlignedBounds = fineAligner.fineAlign(this.secondGlyph,
          this.firstGlyph, this.secondVisualBounds);

      this.initialized = true;
    }

    /**
     * Outlines both visual bounds in half-transparent blue only while t is below 0.5; from 0.5 up
     * it draws nothing.
     */
    public void paint(Graphics2D g2d, double t)
    {
      Color normalColor = new Color(0f, 0f, 1f, .5f);

      if (t < 0.5)
      {
        g2d.setColor(normalColor);
        this.firstVisualBounds.draw(g2d);
        this.secondVisualBounds.draw(g2d);
      }
    }
  }
}
