package fr.sydemex.codeglimpse.animatedtext.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fr.sydemex.codeglimpse.animatedtext.AnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.JAnimatedText;
import fr.sydemex.codeglimpse.animatedtext.leaves.AnimatedGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicAnimatedLeaf;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicGlyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.BasicLeaf;
import fr.sydemex.codeglimpse.animatedtext.leaves.Glyph;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.AWTFont;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GlyphManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The stages an animation goes through when the roots have background images, as the editors'
 * roots do; the root's paths, bounds and closest-child search; paragraphs and the leaves in them.
 */
public class AnimatedRootTest {

	/**
	 * With both backgrounds, the first fifth fades in, the middle three fifths move and the last
	 * fifth fades out; with one, its fade takes a fifth and the motion the rest. No value is NaN.
	 */
	@Test
	public void stagesSplitTheTimeBetweenFadesAndMotion() {
		AnimatedRoot both = new AnimatedRoot();
		both.getRoot0().setBgImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		both.getRoot1().setBgImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		assertStage(both.getAnimationStage(0), 0, 0, 0);
		assertStage(both.getAnimationStage(0.1), 0.5, 0, 0);
		assertStage(both.getAnimationStage(0.5), 1, 0.5, 0);
		assertStage(both.getAnimationStage(0.9), 1, 1, 0.5);
		assertStage(both.getAnimationStage(1), 1, 1, 1);

		AnimatedRoot start = new AnimatedRoot();
		start.getRoot0().setBgImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		assertStage(start.getAnimationStage(0.1), 0.5, 0, 0);
		assertStage(start.getAnimationStage(0.6), 1, 0.5, 0);

		AnimatedRoot end = new AnimatedRoot();
		end.getRoot1().setBgImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		assertStage(end.getAnimationStage(0.4), 1, 0.5, 0);
		assertStage(end.getAnimationStage(0.9), 1, 1, 0.5);
	}

	private static void assertStage(AnimatedRoot.AnimationStage stage, double fadein, double motion, double fadeout) {
		assertEquals(fadein, stage.t_fadein, 1e-9);
		assertEquals(motion, stage.t_motion, 1e-9);
		assertEquals(fadeout, stage.t_fadeout, 1e-9);
	}

	/**
	 * A root with no child has no content bounds.
	 */
	@Test
	public void anEmptyRootHasNoContentBounds() {
		assertNull(new AnimatedRoot().getContentBounds(0.5));
	}

	/**
	 * With curved paths, a root painted midway with a single child, or with a child that has no
	 * bounds before another one, paints each child once.
	 */
	@Test
	public void curvedPathsPaintMidwayWithOneChildOrAChildWithoutBounds() {
		JAnimatedText one = new JAnimatedText();
		Box box = new Box(new Rectangle2D.Double(0, 0, 10, 10), new Rectangle2D.Double(100, 50, 10, 10));
		one.getRoot().add(box);
		one.setCurvedPaths(true);
		one.paint(graphics(), 0.5, 1.0);
		assertEquals(1, box.paints);

		JAnimatedText two = new JAnimatedText();
		two.getRoot().setViewports(new Rectangle(0, 0, 500, 500), new Rectangle(0, 0, 500, 500));
		Box none = new Box(null, null);
		box = new Box(new Rectangle2D.Double(0, 0, 10, 10), new Rectangle2D.Double(100, 50, 10, 10));
		two.getRoot().add(none);
		two.getRoot().add(box);
		two.setCurvedPaths(true);
		two.paint(graphics(), 0.5, 1.0);
		assertEquals(1, none.paints);
		assertEquals(1, box.paints);
	}

	/**
	 * A deep search finds the nested child closest to the point: here the paragraph at x=100 holds
	 * leaves centred at x=105 and x=155, and the root holds one at x=135; the point is at x=150.
	 */
	@Test
	public void deepSearchFindsTheClosestNestedChild() {
		AnimatedRoot root = new AnimatedRoot();
		AnimatedParagraph paragraph = paragraph(new Rectangle2D.Double(100, 0, 200, 50), new Rectangle2D.Double(100, 0, 200, 50));
		Box near = new Box(new Rectangle2D.Double(50, 0, 10, 10), new Rectangle2D.Double(50, 0, 10, 10));
		paragraph.add(new Box(new Rectangle2D.Double(0, 0, 10, 10), new Rectangle2D.Double(0, 0, 10, 10)));
		paragraph.add(near);
		root.add(paragraph);
		root.add(new Box(new Rectangle2D.Double(130, 0, 10, 10), new Rectangle2D.Double(130, 0, 10, 10)));
		assertSame(near, root.getClosestChild(0, new Point2D.Double(150, 5), false, false, true));
	}

	/**
	 * A glyph left alone in a paragraph (its partner is missing) stays where it was measured, at
	 * the start and at the end, while the paragraph moves from (100,50) to (300,200).
	 */
	@Test
	public void aLoneGlyphInAMovingParagraphStaysInPlace() {
		AWTFont font = new AWTFont("SansSerif", Font.PLAIN, 12);
		Rectangle logical = new Rectangle(110, 60, 8, 16);
		AnimatedGlyph glyph = new AnimatedGlyph(new Glyph("a", logical, font, Color.black), null);
		glyph.line0 = -1;
		AnimatedRoot root = new AnimatedRoot();
		AnimatedParagraph paragraph = paragraph(new Rectangle2D.Double(100, 50, 200, 50), new Rectangle2D.Double(300, 200, 200, 50));
		paragraph.add(glyph);
		root.add(paragraph);
		Graphics2D g = graphics();
		root.initIfNeeded(g);
		Rectangle2D measured = GlyphManager.getVisualBoundsFromLogicalBounds(g, "a", font, logical).getBounds2D();
		for (double t : new double[] { 0, 1 }) {
			Rectangle2D bounds = glyph.getContentBounds(t);
			Point2D origin = paragraph.getOrigin(t);
			assertEquals(measured.getX(), bounds.getX() + origin.getX(), 1e-9);
			assertEquals(measured.getY(), bounds.getY() + origin.getY(), 1e-9);
		}
	}

	/**
	 * A paragraph holding a leaf whose end is missing (content that disappears) sets itself up.
	 */
	@Test
	public void aParagraphTakesALeafWithOneSideMissing() {
		AnimatedRoot root = new AnimatedRoot();
		AnimatedParagraph paragraph = paragraph(new Rectangle2D.Double(100, 50, 200, 50), new Rectangle2D.Double(300, 200, 200, 50));
		BasicAnimatedLeaf leaf = new BasicAnimatedLeaf(new BasicGlyph(new Glyph("a", new Rectangle(110, 60, 8, 16),
				new AWTFont("SansSerif", Font.PLAIN, 12), Color.black)), (BasicLeaf) null);
		leaf.line0 = -1;
		paragraph.add(leaf);
		root.add(paragraph);
		root.initIfNeeded(graphics());
		assertEquals(10, leaf.getContentBounds(0).getX(), 2);
	}

	/**
	 * Lines are placed a line height apart from line 0 at y=0 when no line was set yet.
	 */
	@Test
	public void lineYWithoutLinesFollowsTheLineHeight() {
		Paragraph paragraph = new Paragraph();
		paragraph.setDefaultLineHeight(12);
		assertEquals(0, paragraph.getLineY(0), 0);
		assertEquals(24, paragraph.getLineY(2), 0);
	}

	static Graphics2D graphics() {
		return new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	static AnimatedParagraph paragraph(Rectangle2D bounds0, Rectangle2D bounds1) {
		AnimatedParagraph paragraph = new AnimatedParagraph();
		paragraph.setParagraph0(new Paragraph());
		paragraph.setParagraph1(new Paragraph());
		paragraph.paragraph0().setBounds(bounds0);
		paragraph.paragraph1().setBounds(bounds1);
		return paragraph;
	}

	/**
	 * A leaf moving a plain rectangle from r0 to r1 (no bounds when they are null); it counts its
	 * paints.
	 */
	static class Box extends AnimatedLeaf {
		Rectangle2D r0, r1;
		int paints;

		Box(Rectangle2D r0, Rectangle2D r1) {
			this.r0 = r0;
			this.r1 = r1;
		}

		@Override
		public void paint(Graphics2D g, double t, double quality) {
			paints++;
		}

		@Override
		public Rectangle2D getContentBounds(double t) {
			if (r0 == null)
				return null;
			return new Rectangle2D.Double(r0.getX() + (r1.getX() - r0.getX()) * t, r0.getY() + (r1.getY() - r0.getY()) * t,
					r0.getWidth(), r0.getHeight());
		}

		@Override
		protected void doInit(Graphics2D g) {
		}

		@Override
		public boolean isStatic() {
			return false;
		}

		@Override
		public void translate0(double dx, double dy) {
			if (r0 != null)
				r0.setRect(r0.getX() + dx, r0.getY() + dy, r0.getWidth(), r0.getHeight());
		}

		@Override
		public void translate1(double dx, double dy) {
			if (r1 != null)
				r1.setRect(r1.getX() + dx, r1.getY() + dy, r1.getWidth(), r1.getHeight());
		}
	}
}
