package fr.sydemex.codeglimpse.animatedtext.containers;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The stages an animation goes through when the roots have background images, as the editors'
 * roots do.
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
}
