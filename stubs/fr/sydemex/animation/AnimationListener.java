/*
 * Stand-in for the animation library of the same maker, which can't be had: written from its callers.
 */
package fr.sydemex.animation;

/**
 * Hears every tick of the AnimationTimer.
 */
public interface AnimationListener {
	/** Called on every tick, on the Swing event thread, after the animated floats were stepped. */
	public void animateEvent();
}
