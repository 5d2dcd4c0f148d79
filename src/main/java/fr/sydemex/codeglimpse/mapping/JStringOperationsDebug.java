/*
 * Draws a StringOperations object as two rows of character boxes. The initial string is the top
 * row and the final string the bottom row, and each pair of index sets linked in its IndexMap is
 * joined by bracket-shaped lines. On the first resize, updateLayout computes one x position per
 * character: characters are spaced evenly, then bottom-row characters are pushed right toward the
 * top-row sets they link to. paint and its helpers read those positions together with a vertical
 * spacing derived from the component height. When hover is on, mouse moves record the character
 * under the pointer, and paint highlights it and every set linked to it.
 */
package fr.sydemex.codeglimpse.mapping;

import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Class used to view a representation of edit operations and of
 * the index mapping to help debug the StringOperations class. 
 * Call the showDebugWindow() method to display a debug window
 * of the index mapping of a StringOperations object.
 * <br>
 * WARNING: the representation works properly only when all characters
 * are the same horizontal size, which happens when mono-space font is
 * used. 
 *
 */
public class JStringOperationsDebug extends JComponent implements MouseMotionListener
{
   ///// Static /////
   
   static JFrame win = null;
   /**
    * The detail component of the open window; its ops field tells showDebugWindow which
    * StringOperations the window currently shows.
    */
   static JStringOperationsDebug comp = null;
   
   /**
    * Keeps one detail window at a time in the static fields: the same StringOperations instance
    * returns the window, shown again if it was closed, and any other one disposes of the previous
    * window and builds a new one.
    */
   public static JFrame showDebugWindow(StringOperations ops)
   {
      if (comp != null)
      {
         System.out.println(comp.ops + " " + ops);
         // Reference comparison: a different StringOperations object with the same content still
         // gets a new window.
         if (comp.ops == ops)
         {
            if (! win.isVisible()) win.setVisible(true);
            return win;
         }
         // The old window is released before the static fields point at a new one.
         win.dispose();
      }
      
      win = new JFrame();
      win.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // Detail field:

      comp = new JStringOperationsDebug(ops, true);
      // The detail view keeps scale 1 and scrolls horizontally when the layout is wider than the
      // window.
      JScrollPane pane = new JScrollPane(comp);
      win.getContentPane().add(pane, BorderLayout.CENTER);

      // Overview field:

      JStringOperationsDebug comp2 = new JStringOperationsDebug(ops, false);
      // The overview strip shrinks the same layout to the parent's width through getScale.
      comp2.setFitToParent(true);
      win.getContentPane().add(comp2, BorderLayout.SOUTH);
      
      int screenwidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
      // Window width is the screen width minus 10 pixels, and its height is 400.
      GUIUtils.centerOnPrimaryScreen(win, screenwidth - 10, 400);
      win.setVisible(true);
      win.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      
      return win;
   }

   /** Test method */   
   public static void main(String[] args)
   {
      String str1 = "[Orange] [Apple]";
      String str2 = "[Apple] [Lemon]";
      
      // Entries come in pairs, a start index list then an end index list. For example {10},{1}
      // links the 'A' at index 10 of str1 to the 'A' at index 1 of str2, and range(1,
      // 6),range(9,13) links "Orange" to "Lemon".
      int[][] indexMapping = {{10},{1},  {11},{2},  {12},{3},  {13},{4},  {14},{5},  {15},{6}, range(1, 6),range(9,13),  };
      
      StringOperations ops = new StringOperations(str1, 1000);
      ops.replace(0, str1.length(), str2);
      
      IndexMap map = ops.getIndexMapping();
      map.clear();
            
      // Steps by two so that i and i+1 are always a start/end pair; the array length must
      // therefore be even.
      for (int i = 0; i < indexMapping.length; i += 2)
      {
         int[] start = indexMapping[i];
         int[] end   = indexMapping[i+1];
         map.map(IndexSet.create(start, false), IndexSet.create(end, false));
      }
      
      JStringOperationsDebug.showDebugWindow(ops).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);  
   }
   
   /**
    * Both ends are inclusive, so range(1, 6) gives {1, 2, 3, 4, 5, 6}; range(5, 4) gives an empty
    * array.
    */
   protected static int[] range(int from, int to)
   {
      int[] range = new int[to-from+1];
      for (int i = 0; i < range.length; i++)
         range[i] = i + from;
      return range;
   }

   
   
   ///// Parameters /////
   
   // Fonts:
   Font charFont = new Font("monospaced", Font.BOLD, 12);
   Font smallCharFont = new Font("monospaced", Font.PLAIN, 9);
   Font indexFont = new Font("sansserif", Font.PLAIN, 9);
   
   /**
    * Used only in drawChar to centre a glyph in its box: (12 - 19) / 2 truncates to -3, which
    * moves the text 3 pixels right.
    */
   int normalCharWidth = 12;  // ugly hack
   
   /**
    * Serves as both the box width and the distance between the centres of neighbouring characters.
    */
   int charWidth = 19;
   int charHeight = 18;

   // Link coordinates (relative):
   
   final double y3_linkpos = 0.17;
   /**
    * Fractions of the vertical spacing, measured from a row's edge toward the other row. y0 is
    * where the per-character ticks start, y1 is the bar joining a range, y2 is the bar joining a
    * set's ranges, and y3 is the point where the connecting line attaches.
    */
   final double y2_linkpos = 0.14;
   final double y1_linkpos = 0.06;
   final double y0_linkpos = 0.0;
   
   // Colors:
   
   final Color boxColor = new Color(.6f, .6f, .6f);
   final Color linkColor = new Color(.4f, .4f, .6f);
   final Color bgHighlightColor = new Color(1f, 1f, .5f);
   final Color fgHighlightColor = new Color(.7f, .7f, .3f);
   final Color indexColor = new Color(.2f, .4f, .2f);
   
   // Fit component size to parent:
   boolean fitToParent = false;
   
   // Constants:
   
   static int screenwidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
   /**
    * Set by updateLayout from the last character positions; getScale divides the component width
    * by it.
    */
   int scale1Width; // width of component at scale=1
   /**
    * Preferred heights of the detail view and of the overview strip, in pixels.
    */
   static int detailHeight = 250;
   static int overviewHeight = 80;
   
   ///// Variables /////
   
   int[] x0, x1;  // Horizontal position of chars along the two strings
   
   // Object representing the data:
   
   StringOperations ops;
   
   // Keeping track of char selection:
   
   int topHighlight = -1;
   /**
    * Index into x0 or x1 of the character under the mouse, or -1 when the pointer is over no box.
    */
   int bottomHighlight = -1;
   
   /**
    * The layout is computed only on the first resize. Positions are stored in unscaled units, and
    * later size changes act through getScale alone.
    */
   boolean layoutUpdated = false;
   
   ///// Interface /////
   
   public void setFitToParent(boolean fit) { fitToParent = fit; }
   
   /**
    * Layout is deferred to componentResized because correctLayout needs getYSpacing and getScale,
    * and both depend on the component's size.
    */
   public JStringOperationsDebug(StringOperations ops, boolean showIndexOnHover)
   {
      this.ops = ops;
      
      addComponentListener(new ComponentAdapter()
         {
            public void componentResized(ComponentEvent e)
            {
               updateLayout();
            }
         });
      
      if (showIndexOnHover) addMouseMotionListener(this);
   }
   
   protected void updateLayout()
   {
      if (layoutUpdated) return;
      
      // Uses the static window created by showDebugWindow, so the component must be shown through
      // that method.
      win.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // Initialize position of characters (x0 and x1):
      String str1 = ops.getInitialString();
      String str2 = ops.getFinalString();

      // Both strings must be non-empty, because scale1Width is read from the position of each
      // string's last character.
      int w1 = str1.length(), w2 = str2.length();
      
      x0 = new int[w1];
      x1 = new int[w2];
      
      // Both rows start evenly spaced; only the bottom row is then corrected against the top row
      // as anchors.
      evenLayout(x0, str1);
      evenLayout(x1, str2);
      
      // Back align link endpoints on start positions:
      

      x1 = correctLayout(x1, x0, ops.getIndexMapping(), false);
     

      // Ready to render:
      
      scale1Width = Math.max(x0[w1-1] + charWidth, x1[w2-1] + charWidth);
      
      // Set before the repaint so that paint and later resizes see a finished layout.
      layoutUpdated = true;
      repaint();

      win.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   
   /**
    * The first character's centre is at charWidth and each later one is charWidth further on. The
    * character after a newline gets an extra 28 pixels (19 × 1.5 = 28.5, truncated by the compound
    * assignment). For "a\nb" this gives 19, 38, 85. A newline at index 0 adds no gap, since only
    * later indices are checked.
    */
   protected void evenLayout(int[] x, String str)
   {
      boolean afterBackSlashN = false;
      
      for (int i = 0; i < x.length; i++)
      {
         if (i == 0) x[i] = charWidth;
         else
         {
            x[i] = x[i-1] + charWidth;

            if (afterBackSlashN)
            {
               x[i] += charWidth*1.5;
               afterBackSlashN = false;
            }
            
            if (str.codePointAt(i) == '\n')
               afterBackSlashN = true;
         }
      }
   }
   
   /**
    * For each index i, averages the join points of the sets containing i in the current corrected
    * positions (mapped). It also averages the join points of their linked sets in anchors
    * (target). If target is to the right, i and every later character shift right by target -
    * mapped, so positions never move left and each shift carries over to the rest of the row.
    */
   protected int[] correctLayout(int[] x, int[] anchors, IndexMap map, boolean dirIsForwards)
   {
      int[] corrected = new int[x.length];
      for (int i = 0; i < x.length; i++) corrected[i] = x[i];
      
      // getYSpacing already divides by the scale, so multiplying back gives roughly the on-screen
      // spacing. For a 250-pixel detail view this is (250 - 36) / 3 = 71.
      int minSpaceBetweenAnchors = (int) (getYSpacing() * getScale()); 
      
      // Correct:
      
      for (int i = 0; i < x.length; i++)
      {
         int mapped = 0, mappedCount = 0;
         int targetCount = 0, target = 0;
         
         // When the direction is backwards, i is looked up among end sets and matched with their
         // start sets in anchors.
         ArrayList<IndexSet> links = dirIsForwards ? map.getStartIndexSetsContaining(i) : map.getEndIndexSetsContaining(i);
         for (IndexSet link : links)
         {
            mapped += getMidX(link, corrected);
            mappedCount++;
            
            IndexSet targetInits = dirIsForwards ? map.getEndIndices(link) : map.getStartIndices(link);
            target += getMidX(targetInits, anchors);
            targetCount++;
         }
         
         // Both counts grow together, so this only skips indices that belong to no link.
         if (targetCount == 0 || mappedCount == 0) continue;  // nothing to correct.
         
         // Integer division, so the averages are truncated.
         target /= targetCount;
         mapped /= mappedCount;
         
         // Update x-positions after character i:
         
         if (i > 0 && x[i] == x[i-1] + charWidth && target - mapped < minSpaceBetweenAnchors)
            continue;    // continue if we already have a char just before.
         
         // A shift is skipped when i directly follows its neighbour in the even layout and is
         // smaller than the spacing. For example, target 200 and mapped 150 with spacing 71 skips
         // a 50-pixel shift inside continuous text, while after a newline the 50-pixel shift is
         // applied.
         int diff = Math.max(0, target - mapped);
         
         for (int j = i; j < corrected.length; j++)
            corrected[j] += diff;
      }
      
      return corrected;
   }

   //// API /////
   
   public Dimension getPreferredSize()
   {
      // The overview takes the parent's width at a fixed height. The detail view asks for the full
      // unscaled width so the scroll pane can scroll it.
      if (fitToParent)
      {
         int parentWidth = getParent().getWidth();
         return new Dimension(parentWidth, overviewHeight);
      }
      else
         return new Dimension(scale1Width, detailHeight);
   }
   
   /**
    * Example: a 1500-pixel-wide overview of a 3000-pixel layout gives scale 0.5.
    */
   public double getScale()
   {
      if (fitToParent)
         return getWidth() / (double) scale1Width;
      else
         return 1;
   }

   /**
    * Centres the two rows and three spacings vertically, in unscaled units. For an 80-pixel
    * overview at scale 0.5, ySpacing is 28 and y0 is (160 - (84 + 36)) / 2 = 20.
    */
   public int getY0()  { return (int) (getHeight() / getScale() - (getYSpacing()*3 + charHeight*2)) / 2; }
   
   /**
    * (height - 2 × charHeight) / 3 uses integer division before dividing by the scale: (80 - 36) /
    * 3 = 14, and 14 / 0.5 gives 28.
    */
   public int getYSpacing()  { return (int) ((getHeight() - 2*charHeight) / 3 / getScale()); }
   
   
   public void paint(Graphics g)
   {
      // Positions exist only after the first resize has run updateLayout.
      if (x0 == null || x1 == null) return;    // if paint is called before components have been created.
         
      String str1 = ops.getInitialString();
      String str2 = ops.getFinalString();

      int w = getWidth();
      int h = getHeight();
      double scale = getScale();

      Graphics2D g2 = (Graphics2D) g;
      
      g2.setColor(Color.white);
      g2.fillRect(0, 0, w, h);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The width is truncated to an int: scale 0.5 gives 2, which draws as about one pixel after
      // scaling.
      g2.setStroke(new BasicStroke((int) (1 / scale)));
      AffineTransform oldAT = g2.getTransform();
      
      // At scale above 1 only the white background is painted.
      if (scale > 1) return;  // avoids ugly char rendering at high zoom (unsolved).
      else if (scale < 1)
         g2.scale(scale, scale);
      
      int y0 = getY0();
      int ySpacing = getYSpacing();
      
      // Draw box characters:
      
      String s;
      
      // The top row sits one spacing below y0; the bottom row sits one more spacing plus a
      // character height lower.
      int y = y0 + ySpacing;
      for (int i = 0; i < str1.length(); i++)
      {
         s = str1.substring(i, i+1);
         // x0 holds box centres, so the box's left edge is 9 pixels (19 / 2) to the left.
         drawChar(g2, s, i, x0[i]-charWidth/2, y, null, null, true);
      }
      
      y = y0 + ySpacing*2 + charHeight;
      for (int i = 0; i < str2.length(); i++)
      {
         s = str2.substring(i, i+1);
         drawChar(g2, s, i, x1[i]-charWidth/2, y, null, null, false);
      }
      
      // Draw links:
      
      g2.setColor(Color.gray);

      IndexMap map = ops.getIndexMapping();
      // Draws every link in the plain colour or yellow. The highlighted sets are drawn again on
      // top further down.
      for (IndexSet init : map.getStartIndexSets())
      {
         IndexSet end = map.getEndIndices(init);
         Color linkColor = this.linkColor;
         
         if (end.containsIndex(bottomHighlight) || init.containsIndex(topHighlight))  // linked to highlighted char
            linkColor = Color.yellow;
         
         drawLink(g2, init, end, linkColor);
      }
        
      // Make highlight space on highlighted chars:

      if (topHighlight != -1)
      {
         ArrayList<IndexSet> topSets = map.getStartIndexSetsContaining(topHighlight);
         // A character in no set only gets its own box redrawn with a thicker border. Passing -1
         // leaves out the index label.
         if (topSets == null || topSets.size() == 0)  // single char
         {
            g2.setStroke(new BasicStroke((int) (2 / scale)));
            s = str1.substring(topHighlight, topHighlight+1);
            drawChar(g2, s, -1, x0[topHighlight]-charWidth/2, y0 + ySpacing, bgHighlightColor, fgHighlightColor, true);
         }
         else
         {
            for (IndexSet set : topSets)
               drawHighlights(g2, set, map.getEndIndices(set));
         }
      }
       
      if (bottomHighlight != -1)
      {
         ArrayList<IndexSet> bottomSets = map.getEndIndexSetsContaining(bottomHighlight);
         if (bottomSets == null || bottomSets.size() == 0)  // single char
         {
            g2.setStroke(new BasicStroke((int) (2 / scale)));
            s = str2.substring(bottomHighlight, bottomHighlight+1);
            y = y0 + ySpacing*2 + charHeight;
            drawChar(g2, s, -1, x1[bottomHighlight]-charWidth/2, y, bgHighlightColor, fgHighlightColor, false);
         }
         else
         {
            for (IndexSet set : bottomSets)
               drawHighlights(g2, map.getStartIndices(set), set);
         }
      }
      
      // Restores the transform only when it was changed, since scale above 1 has already returned.
      if (scale != 1) g2.setTransform(oldAT);
   }
   
   /**
    * Redraws every box of both linked sets in highlight colours, then draws their link over the
    * normal one.
    */
   protected void drawHighlights(Graphics2D g2, IndexSet topSet, IndexSet bottomSet)
   {
      String str1 = ops.getInitialString();
      String str2 = ops.getFinalString();
      
      int y0 = getY0();
      int ySpacing = getYSpacing();
      
      g2.setStroke(new BasicStroke((int) (2 / getScale())));
      
      ArrayList<Integer> indices = topSet.getIndexArray(true);
      for (int i : indices)
      {
         String s = str1.substring(i, i+1);
         drawChar(g2, s, i, x0[i]-charWidth/2, y0 + ySpacing, bgHighlightColor, fgHighlightColor, true);
      }
      
      indices = bottomSet.getIndexArray(true);
      for (int i : indices)
      {
         String s = str2.substring(i, i+1);
         drawChar(g2, s, i, x1[i]-charWidth/2, y0 + ySpacing*2 + charHeight, bgHighlightColor, fgHighlightColor, false);
      }
      
      drawLink(g2, topSet, bottomSet, fgHighlightColor);
   }
   
   /**
    * Characters above code point 32 draw their glyph. Space and control characters draw their
    * decimal code point in the small font instead, so a newline shows "10" on a pale blue box.
    * With border 0 the fill covers the whole box.
    */
   protected void drawChar(Graphics g, String s, int i, int x, int y, Color bgColor, Color borderColor, boolean dirIsDown)
   {
      int codePoint = s.codePointAt(0);
      int dx, dy, border;
      
      if (codePoint > 32)
      {
         g.setFont(charFont);
         if (bgColor == null) bgColor = Color.white;
         
         dx = 3;
         dy = 12;  // vertical position of baseline.
         border = 0;
      }
      else
      {
         s = codePoint + "";
         g.setFont(smallCharFont);
         if (bgColor == null) 
         {
            if (codePoint == '\n') bgColor = new Color(.8f, .8f, .95f);
            else bgColor = Color.white;
         }
         
         dx = 1;
         dy = 11; // manual. " " Looks down by 1 px with small font?
         border = 0;
      }
      
      if (borderColor == null) borderColor = this.boxColor;
      
      g.setColor(bgColor);
      g.fillRect(x, y+border, charWidth, charHeight-border*2);
      g.setColor(borderColor);
      g.drawRect(x, y+border, charWidth, charHeight-border*2);
      g.setColor(Color.black);
      g.drawString(s, x+dx - (normalCharWidth-charWidth)/2, y+dy);
      
      // Index labels go above top-row boxes (dirIsDown) and below bottom-row boxes.
      if (i != -1)
      {
         String istr = i + "";
         g.setColor(indexColor);
         g.setFont(indexFont);
         g.drawString(istr, x+3, y+(dirIsDown ? -2 : 10+charHeight));
      }
   }
   
   /**
    * The top bracket hangs below the top row and the bottom bracket mirrors it above the bottom
    * row. The two are then joined by one line between their y3 join points.
    */
   protected void drawLink(Graphics g, IndexSet init, IndexSet end, Color color)
   {
      g.setColor(color);
      int spacing = getYSpacing() + charHeight;
      int ySpacing = getYSpacing();
      int y0 = getY0();
      
      int links_y0 = y0 + spacing + (int) (ySpacing*y0_linkpos) + 2;
      int links_y1 = y0 + spacing + (int) (ySpacing*y1_linkpos);
      int links_y2 = y0 + spacing + (int) (ySpacing*y2_linkpos);
      int links_y3 = y0 + spacing + (int) (ySpacing*y3_linkpos);
      
      int center0 = drawLinkEdge(g, init, x0, links_y0, links_y1, links_y2, links_y3);
      
      links_y0  = y0 + spacing + ySpacing - (int) (ySpacing*y0_linkpos) - 2;
      links_y1 = y0 + spacing + ySpacing - (int) (ySpacing*y1_linkpos);
      links_y2 = y0 + spacing + ySpacing - (int) (ySpacing*y2_linkpos);
      links_y3 = y0 + spacing + ySpacing - (int) (ySpacing*y3_linkpos);
      
      int center1 = drawLinkEdge(g, end, x1, links_y0, links_y1, links_y2, links_y3);
      
      // Integer.MIN_VALUE marks an empty set, so no connecting line is drawn to it.
      if (center0 != Integer.MIN_VALUE && center1 != Integer.MIN_VALUE)
         g.drawLine(center0, y0 + spacing + (int) (ySpacing*y3_linkpos), center1, links_y3);
   }
   
   /**
    * Draws a tick at each index, a bar across each range at y1 with a stub at its centre, and a
    * bar at y2 joining the range centres. It returns the middle of that bar. With x = 19 × (i +
    * 1), ranges 1-3 and 7 have centres 57 and 152, so it returns 104.
    */
   protected int drawLinkEdge(Graphics g, IndexSet inits, int[] x, int links_y0, int links_y1, int links_y2, int links_y3)
   {
      if (inits.isEmpty()) return Integer.MIN_VALUE;
      
      int minLeft = Integer.MAX_VALUE, maxRight = Integer.MIN_VALUE;
      
      for (IndexRange init : inits)
      {
         int left = x[init.from()], right = x[init.to()];
         int center = (left + right) / 2;
         
         for (int i = init.from(); i <= init.to(); i++)
            g.drawLine(x[i], links_y0, x[i], links_y1);
         
         g.drawLine(left, links_y1, right, links_y1);
         g.drawLine(center, links_y1, center, links_y2);
         g.drawLine((left+right)/2, links_y1, (left+right)/2, links_y2);
         
         if (center < minLeft) minLeft = center;
         if (center > maxRight) maxRight = center;
      }
      
      int bCenter = (minLeft + maxRight) / 2;
      
      // Join link edges:
      
      g.drawLine(minLeft, links_y2, maxRight, links_y2);
      g.drawLine(bCenter, links_y2, bCenter, links_y3);
      
      return bCenter;
   }
   
   /**
    * Averages the positions of every index in the set; an empty set gives NaN, which the int cast
    * turns into 0.
    */
   protected int getAvgX(IndexSet points, int[] x)
   {
      int avg = 0;
      ArrayList<Integer> pts = points.getIndexArray(false);
      
      for (int pt : pts)
         avg += x[pt];
      
      return (int) (avg / (double) pts.size());
   }
   
   /**
    * Computes the same join point as drawLinkEdge, the midpoint between the leftmost and rightmost
    * range centres, so correctLayout aligns exactly the points that get linked.
    */
   protected int getMidX(IndexSet points, int[] x)
   {
      int minLeft = Integer.MAX_VALUE;
      int maxRight = Integer.MIN_VALUE;
      
      for (IndexRange range : points)
      {
         int c = (x[range.from()] + x[range.to()]) / 2;
         if (c < minLeft) minLeft = c;
         if (c > maxRight) maxRight = c;
      }
      
      return (minLeft + maxRight) / 2;
   }
   
   /**
    * Returns the first box (centre ± 9) containing xMouse, so a shared edge picks the lower index;
    * returns -1 when no box contains it.
    */
   protected int pick(int xMouse, int[] x)
   {
      for (int i = 0; i < x.length; i++)
      {
         if (xMouse >= x[i] - charWidth/2 && xMouse <= x[i] + charWidth/2)
            return i;
      }
      
      return -1;
   }
   
   public void mouseDragged(MouseEvent e)
   {

   }
   
   /**
    * Clears both highlights first so that moving off a row removes them, then tests the pointer
    * against each row's vertical band.
    */
   public void mouseMoved(MouseEvent e)
   {
      Point p = e.getPoint();
      double scale = getScale();
      
      if (scale != 1)
         p = new Point((int) (p.x / scale), (int) (p.y / scale));

      int y = e.getY();
      
      topHighlight = -1;
      bottomHighlight = -1;
      
      if (y >= getY0() + getYSpacing() && y <= getY0() + getYSpacing() + charHeight)
         topHighlight = pick(p.x, x0);
      
      if (y >= getY0() + getYSpacing()*2 + charHeight && y <= getY0() + getYSpacing()*2 + charHeight*2)
         bottomHighlight = pick(p.x, x1);
       
      repaint();
   }
}
