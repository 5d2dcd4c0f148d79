/*
 * Drives the transition between two Root states (start and end), each holding a location,
 * viewport, focus and background color or image, and paints its children over that transition.
 * paintStaged turns a global time into an AnimationStage that fades out the start background, runs
 * the eased motion, then fades in the end background. paint uses that stage to paint children at
 * the motion time, each shifted by an entry of relativePaths. doInit initializes children before
 * computeAnimationPaths, so paths are built from initialized child positions. setParent must be
 * called before painting, because the staged paint asks the parent to paint the background.
 */
package fr.sydemex.codeglimpse.animatedtext.containers;

import fr.sydemex.codeglimpse.animatedtext.AnimatedContainer;
import fr.sydemex.codeglimpse.animatedtext.AnimatedNode;
import fr.sydemex.codeglimpse.animatedtext.JAnimatedText;
import fr.sydemex.codeglimpse.animatedtext.Util;
import fr.sydemex.codeglimpse.animatedtext.path.CompoundPacing;
import fr.sydemex.codeglimpse.animatedtext.path.Pacing;
import fr.sydemex.codeglimpse.animatedtext.path.Path;
import fr.sydemex.codeglimpse.animatedtext.path.SlowInSlowOut;
import fr.sydemex.codeglimpse.animatedtext.path.Staged;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class AnimatedRoot extends AnimatedContainer {

    /**
     * Options read through root by containers such as AnimatedParagraph, so a child honours the
     * flags of the root it is attached to.
     */
    public boolean debugContentBounds = false;
    public boolean debugPaths = false;
    public boolean debugParagraphs = false;
    public boolean precisePaths = false;
    /**
     * When false, AnimatedParagraph neither offsets wrapped children at init nor paints them twice
     * at the paragraph edges.
     */
    public boolean wrapParagraphs = true;

    /**
     * Used by the staged paint to paint the background; it stays null until setParent is called.
     */
    JAnimatedText parent = null;

    /**
     * The no-argument constructor makes this instance its own root, so its root.* flags are its
     * own; the two-root constructor does not set root.
     */
    public AnimatedRoot() {
        this(new Root(), new Root());
        setRoot(this);
    }

    public AnimatedRoot(Root from, Root to) {
        this.startRoot = from;
        this.endRoot = to;
    }

    public void setParent(JAnimatedText parent) {
        this.parent = parent;
    }

    /**
     * Copies the options of root rather than of this instance; setCurvedPaths on the target also
     * marks it for re-initialization.
     */
    public void copyOptionsTo(AnimatedRoot other) {
        other.setCurvedPaths(root.isCurvedPaths());
        other.debugContentBounds = root.debugContentBounds;
        other.debugPaths = root.debugPaths;
        other.debugParagraphs = root.debugParagraphs;
        other.precisePaths = root.precisePaths;
        other.wrapParagraphs = root.wrapParagraphs;
    }

    public Root getRoot0() {
        return startRoot;
    }

    public Root getRoot1() {
        return endRoot;
    }

    private Root startRoot;
    private Root endRoot;

    public void setRoot0(Root startRoot) {
        this.startRoot = startRoot;
    }

    public void setRoot1(Root endRoot) {
        this.endRoot = endRoot;
    }

    @Override
    public void translate0(double tx, double ty) {
        // Moves only the start location; translate1 moves only the end one, and getOrigin
        // interpolates between the two.
        Point2D p = getRoot0().location;
        getRoot0().location.setLocation(p.getX() + tx, p.getY() + ty);
    }

    @Override
    public void translate1(double tx, double ty) {
        Point2D p = getRoot1().location;
        getRoot1().location.setLocation(p.getX() + tx, p.getY() + ty);
    }

    public void setViewports(Rectangle start, Rectangle end) {
        getRoot0().setViewport(start);
        getRoot1().setViewport(end);
    }

    public void setFoci(Rectangle start, Rectangle end) {
        getRoot0().setFocus(start);
        getRoot1().setFocus(end);
    }

    /**
     * At exactly 0 or 1 the root's own viewport object is returned instead of an interpolated
     * rectangle.
     */
    public Rectangle2D getViewport(double t) {
        if (t == 0) {
            return getRoot0().viewport;
        } else if (t == 1) {
            return getRoot1().viewport;
        } else {
            return Util.interpolate(getRoot0().viewport, getRoot1().viewport, t);
        }
    }

    /**
     * Eases the motion fraction in getAnimationStage before children and origin use it.
     */
    private SlowInSlowOut siso = new SlowInSlowOut(3, 0.2);
    /**
     * Parallel to children by index, rebuilt by every path generator; a null entry means the child
     * moves without extra offset.
     */
    private ArrayList<Path> relativePaths = new ArrayList<Path>();

    /**
     * Time fractions for the three phases of a staged paint; fadein and fadeout record whether the
     * start or end root has a background image.
     */
    static class AnimationStage {
        double t_motion; // motion percentage
        boolean fadein; // does the background fade in?
        double t_fadein; // percentage of fading of the start background
        boolean fadeout; // does the background fade out?
        double t_fadeout; // percentage of fading of the target background, which is painted from a buffered image
    }

    protected AnimationStage getAnimationStage(double t) {
        AnimationStage result = new AnimationStage();

        boolean startRootHasBg = getRoot0().getBgImage() != null;
        boolean endRootHasBg = getRoot1().getBgImage() != null;
        double t_fadein;     // Fading percentage. 0-1
        double t_motion;     // Motion percentage. 0-1
        double t_fadeout;    // Fading percentage. 0-1

        // With both backgrounds, t from 0 to 0.2 drives the fade-in, 0.2 to 0.8 the motion and 0.8
        // to 1 the fade-out; for t = 0.5 the caps give fade-in 1, motion 0.5 before easing,
        // fade-out 0.
        if (startRootHasBg && endRootHasBg) {
            t_fadein = Util.cap(Util.linearTransform(t, 0.0, 0.2, 0.0, 1.0), 0, 1);
            t_motion = Util.cap(Util.linearTransform(t, 0.0 + 0.2, 1.0 - 0.2, 0.0, 1.0), 0, 1);
            t_fadeout = Util.cap(Util.linearTransform(t, 1.0 - 0.2, 1.0, 0.0, 1.0), 0, 1);
        } else if (startRootHasBg) { // fade in only, motion at the end
            t_fadein = Util.cap(Util.linearTransform(t, 0.0, 0.2, 0.0, 1.0), 0, 1);
            t_motion = Util.cap(Util.linearTransform(t, 0.0 + 0.2, 1.0, 0.0, 1.0), 0, 1);
            // Without an end background the fadeout flag is false, so this value never selects the
            // fade-out branch in paint.
            t_fadeout = t == 1 ? 1 : 0;
        } else if (endRootHasBg) { // fade out only, motion at the start
            t_fadein = 1;
            t_motion = Util.cap(Util.linearTransform(t, 0.0 + 0.0, 1.0 - 0.2, 0.0, 1.0), 0, 1);
            t_fadeout = Util.cap(Util.linearTransform(t, 1.0 - 0.2, 1.0, 0.0, 1.0), 0, 1);
        } else { // no bg, motion right away
            t_fadein = 1;
            t_motion = t;
            t_fadeout = t == 1 ? 1 : 0;
        }
        // Easing applies in every case, including the no-background one where t is used directly.
        t_motion = siso.get(t_motion);

        result.t_fadein = t_fadein;
        result.fadein = startRootHasBg;
        result.t_fadeout = t_fadeout;
        result.fadeout = endRootHasBg;
        result.t_motion = t_motion;
        return result;
    }

    @Override
    public Point2D getOrigin(double t) {
        return new Point2D.Double(
                Util.interpolate(getRoot0().location.x, getRoot1().location.x, t),
                Util.interpolate(getRoot0().location.y, getRoot1().location.y, t)
        );
    }

    /**
     * Staged painting replaces this overload; call paintStaged or the AnimationStage overload
     * instead.
     */
    @Override
    public void paint(Graphics2D g, double t, double quality) {
        throw new IllegalArgumentException("Don't use this paint method please.");
    }

    public void paintStaged(Graphics2D g, double t, double quality) {
        paint(g, getAnimationStage(t), quality);
    }

    public Color getBgColor(double t) {
        return Util.interpolate(getRoot0().getBgColor(), getRoot1().getBgColor(), t);
    }

    BufferedImage startBufferedImage = null;
    BufferedImage endBufferedImage = null;

    /**
     * Paints the background, shifts to the interpolated origin, then either fades a background
     * image or paints children at the eased motion time.
     */
    public void paint(Graphics2D g, AnimationStage stage, double quality) {

        Color bg = getBgColor(stage.t_motion);

        parent.paintBackground(g, bg);
        AffineTransform base = g.getTransform();

        // Translate to our position
        Point2D origin = getOrigin(stage.t_motion);
        g.translate(origin.getX(), origin.getY());

        // While fading in, the start image is drawn with falling opacity and the composite is left
        // at alpha t_fadein, so the children painted next appear in step.
        if (stage.fadein && stage.t_fadein < 1) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1 - stage.t_fadein)));
            g.drawImage(getRoot0().getBgImage(), 0, 0, null);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) stage.t_fadein));

        } else if (stage.fadeout && stage.t_fadeout > 0) {
            // During fade-out the end image is drawn opaque, and a cached picture of the end state
            // is laid over it with opacity 1 - t_fadeout, so the cached picture disappears as
            // t_fadeout reaches 1.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
            g.drawImage(getRoot1().getBgImage(), 0, 0, null);

            // The end-state picture is rendered once, as the end background color plus children
            // painted at t = 1, and reused until the else branch below or eraseBufferedImages
            // clears it.
            if (endBufferedImage == null) {
                endBufferedImage = new BufferedImage(getRoot1().getBgImage().getWidth(null), getRoot1().getBgImage().getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D halfg = (Graphics2D) endBufferedImage.getGraphics();
                halfg.setColor(getRoot1().getBgColor());
                halfg.fillRect(0, 0, getRoot1().getBgImage().getWidth(null), getRoot1().getBgImage().getHeight(null));
                super.paint(halfg, 1, quality);
            }

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1 - stage.t_fadeout)));
            g.drawImage(endBufferedImage, 0, 0, null);

            // Returning here skips the live children and the debug overlays while the fade-out
            // runs.
            g.setTransform(base);
            return;
        } else {
            endBufferedImage = null;
        }

        AffineTransform childBase = g.getTransform();

        for (int i = 0; i < children.size(); i++) {
            AnimatedNode child = children.get(i);
            Path relativePath = null;
            // Offsets apply only strictly between 0 and 1, so at the endpoints children sit
            // exactly at their own start and end positions.
            if (stage.t_motion != 0 && stage.t_motion != 1) {
                relativePath = relativePaths.get(i);
                if (relativePath != null && !child.isStatic()) {
                    Point2D offset = Util.interpolate(relativePath, stage.t_motion);
                    g.translate(offset.getX(), offset.getY());
                }
            }

            child.paint(g, stage.t_motion, quality);

            // The transform is restored only when a path was fetched; a static child with a path
            // was not translated, so the restore is harmless for it.
            if (relativePath != null) {
                g.setTransform(childBase);
            }
        }

        // Debug overlays are drawn in the base transform, so they pass true for includeOrigin to
        // add the origin themselves.
        g.setTransform(base);

        if (debugContentBounds) {
            Color subColor = new Color(0, 0, 1, 0.5f);
            for (AnimatedNode child : children()) {
                g.setColor(subColor);
                g.draw(getChildContentBounds(child, stage.t_motion, true));
            }
        }

        if (debugPaths) {
            for (int i = 0; i < children.size(); i++) {
                AnimatedNode child = children.get(i);
                Path path = relativePaths.get(i);
                if (path != null && !child.isStatic()) {
                    Point2D p0 = getChildContentCenter(child, 0, true);
                    Point2D p1 = getChildContentCenter(child, 1, true);
                    // Shows each non-static child's path between its start and end content
                    // centers.
                    path.paint(g, p0, p1);
                }
            }
        }
    }

    /**
     * Forces the end-state picture to be rebuilt on the next fade-out, for example after the end
     * state has changed.
     */
    public void eraseBufferedImages() {
        endBufferedImage = null;
    }

    /**
     * @param t :
     * @return children whose content bounds intersect the viewport
     */
    public ArrayList<AnimatedNode> getChildrenInsideViewport(double t) {
        // Children with null content bounds are left out.
        Rectangle2D viewport = getViewport(t);
        ArrayList<AnimatedNode> result = new ArrayList<AnimatedNode>();
        for (AnimatedNode child : children()) {
            Rectangle2D bounds = getChildContentBounds(child, t, false);
            if (bounds != null && viewport.intersects(bounds)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @param t     :
     * @param child :
     * @return true if the specified child intersects the viewport
     */
    public boolean isChildInsideViewport(double t, AnimatedNode child) {
        Rectangle2D viewport = getViewport(t);
        Rectangle2D chBounds = getChildContentBounds(child, t, false);
        return chBounds != null && viewport.intersects(chBounds);
    }

    /**
     * @param t0     :
     * @param t1     :
     * @param start  : If true, we only consider nodes onscreen at the start
     * @param end    : If true, we only consider nodes onscreen at the end
     * @param includeOrigin : passed on to getChildContentCenter
     * @return px, py
     */
    public Point2D getAverageViewportMotion(double t0, double t1, boolean start, boolean end, boolean includeOrigin) {
        ArrayList<AnimatedNode> nodes;
        if (start && end) {
            // Nodes come from the intersection helper of the start and end lists, taking children
            // onscreen at both times.
            nodes = intersection(getChildrenInsideViewport(t0), getChildrenInsideViewport(t1));
        } else if (start) {
            nodes = getChildrenInsideViewport(t0);
        } else if (end) {
            nodes = getChildrenInsideViewport(t1);
        } else {
            nodes = children;
        }
        // Weighted average of the motion of each node between t0 and t1.
        Point2D.Double accum = new Point2D.Double(0, 0);
        double weights = 0.0;
        // Example: weights 1 and 3 with x motions 10 and 30 give (10 + 90) / 4 = 25; if every
        // weight is zero the result stays (0, 0).
        for (AnimatedNode child : nodes) {
            if (child.getWeight() == 0.0) {
                continue; // Nodes without weight don't contribute.
            }
            Point2D p0 = getChildContentCenter(child, t0, includeOrigin);
            Point2D p1 = getChildContentCenter(child, t1, includeOrigin);
            double weight = child.getWeight();
            accum.x += weight * (p1.getX() - p0.getX());
            accum.y += weight * (p1.getY() - p0.getY());
            weights += weight;
        }
        if (weights != 0) {
            accum.x /= weights;
            accum.y /= weights;
        }
        return accum;
    }

    @Override
    public void doInit(Graphics2D g) {
        // Children are initialized first, so the centers read by the path generators are already
        // final.
        super.doInit(g);
        computeAnimationPaths();
    }

    // Paths generation

    public void computeAnimationPaths() {
        if (isCurvedPaths()) {
            generateCurvedAnimationPaths();
        } else {
            generateStraightAnimationPaths();
        }
    }

    protected void generateStraightAnimationPaths() {
        relativePaths.clear();
        for (AnimatedNode child : children) {
            relativePaths.add(null);
        }
    }

    /**
     * With one child or none, its motion equals the average, so straight null paths are used.
     */
    protected void generateCurvedAnimationPaths() {
        if (children.size() <= 1) {
            generateStraightAnimationPaths(); // No path needed
            return;
        }

        // Each node gets the difference between its straight path and an arc
        // whose bulge depends on how its motion differs from the average motion.
        final int precision = precisePaths ? 200 : 20;
        relativePaths.clear();

        // Average motion of children visible at both ends, origin included, which is the reference
        // the arcs deviate from.
        Point2D avg = getAverageViewportMotion(0, 1, true, true, true);

        for (AnimatedNode child : children) {
            Point2D p0 = getChildContentCenter(child, 0, true);
            Point2D p1 = getChildContentCenter(child, 1, true);
            // Children without a center get a null entry so indexes stay aligned with children.
            if (p0 == null || p1 == null) {
                relativePaths.add(null);
                continue;
            }

            double offsetX = p1.getX() - p0.getX();
            double offsetY = p1.getY() - p0.getY();

            // Make the arc
            double arcLength = offsetX - avg.getX();
            double arcBulge = -offsetY + avg.getY();
            double bulgeCorrection = 0.05;
            Path concurrentPath = Path.createStraightPath(p0, p1);
            Path arcPath = Path.createArcPath(p0, p1,
                    0.5 * arcBulge, bulgeCorrection * arcLength, 0.5,
                    Pacing.LINEAR_PACING, precision);
            // The straight path minus the arc, sampled with precision 200 or 20 depending on
            // precisePaths, is the offset paint adds on top of the child's own interpolation.
            Path relativePath = concurrentPath.minus(arcPath, precision);
            relativePaths.add(relativePath);
        }
    }


    /**
     * Builds paths that keep the straight route but delay each child according to its vertical
     * distance from the start focus.
     */
    protected void generateCurvedAnimationPaths2() {
        if (children.size() <= 1) {
            generateStraightAnimationPaths(); // No path needed
            return;
        }

        // Nodes are staged in time according to their vertical distance to the start focus.
        final int precision = precisePaths ? 200 : 20;
        relativePaths.clear();

        Rectangle focus = getRoot0().getFocus();
        Point2D.Double focusCenter;
        if (focus != null) {
            focusCenter = new Point2D.Double(focus.getCenterX(), focus.getCenterY());
        } else {
            focusCenter = null;
        }

        // Largest vertical distance from the focus center among children visible at the start,
        // used to normalize deltaY below.
        double largestYDelta = Double.MIN_VALUE;
        if (focusCenter != null) {
            ArrayList<AnimatedNode> startChildren = getChildrenInsideViewport(0);
            // Compute largest Y gap
            for (AnimatedNode child : startChildren) {
                Point2D p0 = getChildContentCenter(child, 0, true);
                Point2D p1 = getChildContentCenter(child, 1, true);
                if (p0 == null || p1 == null) {
                    continue;
                }
                double d = Math.abs(focusCenter.getY() - p0.getY());
                if (d > largestYDelta) {
                    largestYDelta = d;
                }
            }
        }

        for (AnimatedNode child : children) {

            // Compute the paths.
            Point2D p0 = getChildContentCenter(child, 0, true);
            Point2D p1 = getChildContentCenter(child, 1, true);
            if (p0 == null || p1 == null) {
                relativePaths.add(null);
                continue;
            }
            Path concurrentPath = Path.createStraightPath(p0, p1);
            Path pacingPath;
            if (focusCenter != null) {
                // Vertical distance to the focus center
                double deltaY = Math.abs(focusCenter.getY() - p0.getY());
                double arcPercent = 0.4;
                // With arcPercent 0.4, a child level with the focus gets keyframe 0.2 and moves
                // during [0, 0.4]; the farthest child gets 0.2 + 0.6 = 0.8 and moves during [0.6,
                // 1.0].
                double centerKeyframe = (arcPercent / 2) + (1 - arcPercent) * (deltaY / largestYDelta);

                Pacing deltaYPacing = new Staged(centerKeyframe - arcPercent / 2, centerKeyframe + arcPercent / 2);
                Pacing deltaYPacing2 = new SlowInSlowOut(1.0, 0.0);
                pacingPath = Path.createStraightPath(p0, p1, new CompoundPacing(deltaYPacing2, deltaYPacing), precision);
            } else {
                // Without a focus the pacing path equals the straight path.
                pacingPath = Path.createStraightPath(p0, p1);
            }

            Path relativePath = concurrentPath.minus(pacingPath, precision);
            relativePaths.add(relativePath);
        }
    }

    public boolean isCurvedPaths() {
        return curvedPaths;
    }

    /**
     * needsInit makes the next initialization rebuild the paths with the new style.
     */
    public void setCurvedPaths(boolean curvedPaths) {
        this.curvedPaths = curvedPaths;
        needsInit();
    }

    boolean curvedPaths = false;

    /**
     * When slicing is allowed, only children visible at the start or at the end are kept, each
     * added once; otherwise any filter is cleared.
     */
    public void removeChildrenOutsideViewport(boolean allowSlicing) {
        if (allowSlicing) {
            removeFilter();
            ArrayList<AnimatedNode> nodes = getChildrenInsideViewport(0);
            for (AnimatedNode n : getChildrenInsideViewport(1)) {
                if (!nodes.contains(n)) {
                    nodes.add(n);
                }
            }
            filter(nodes);
        } else {
            removeFilter();
        }
    }

    public boolean isDebugParagraphs() {
        return debugParagraphs;
    }

    public void setDebugParagraphs(boolean debugParagraphs) {
        this.debugParagraphs = debugParagraphs;
    }

}
