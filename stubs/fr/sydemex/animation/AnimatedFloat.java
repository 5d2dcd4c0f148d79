/*
 * Stand-in for the animation library of the same maker, which can't be had: written from its callers.
 */
package fr.sydemex.animation;

/**
 * A value that moves toward the target given by set, on each tick of the AnimationTimer, by
 * quadratic x the remaining distance + linear.
 */
public class AnimatedFloat {
	private double value, target;
	private double quadratic, linear;
	private boolean changed, directlySet;

	/**
	 * A float at v, with the default increments, stepped by the AnimationTimer.
	 */
	public AnimatedFloat(double v) {
		this(v, 0.2, 0.001);
	}

	/**
	 * A float at v with the given increments, stepped by the AnimationTimer.
	 */
	public AnimatedFloat(double v, double quadratic, double linear) {
		this(v, quadratic, linear, false);
	}

	/**
	 * A float at v with the given increments; a manual one is only stepped by increment, and is
	 * left out of needsAnimation.
	 */
	public AnimatedFloat(double v, double quadratic, double linear, boolean manual) {
		value = target = v;
		setIncrement(quadratic, linear);
		if (!manual)
			AnimationTimer.attach(this);
	}

	/** The current value. */
	public double get() {
		return value;
	}

	/** Sets the target the value moves toward. */
	public void set(double target) {
		this.target = target;
	}

	/** Sets the value and the target at once. */
	public void directSet(double v) {
		value = target = v;
		directlySet = true;
	}

	/** The target. */
	public double directGet() {
		return target;
	}

	/**
	 * Whether the value changed at the last tick, a directSet included. Reading it resets nothing.
	 */
	public boolean changed() {
		return changed;
	}

	/** Sets how fast the value moves: quadratic x remaining distance + linear per tick. */
	public void setIncrement(double quadratic, double linear) {
		this.quadratic = quadratic;
		this.linear = linear;
	}

	public double getQuadraticIncrement() {
		return quadratic;
	}

	public double getLinearIncrement() {
		return linear;
	}

	/**
	 * Moves the value toward the target by stretch ticks; true while it moved.
	 */
	public boolean increment(double stretch) {
		double distance = target - value;
		if (distance == 0)
			return false;
		double step = (quadratic * Math.abs(distance) + linear) * stretch;
		value = step >= Math.abs(distance) ? target : value + Math.signum(distance) * step;
		return true;
	}

	boolean isMoving() {
		return value != target;
	}

	void tick(double stretch) {
		changed = increment(stretch) | directlySet;
		directlySet = false;
	}

	/**
	 * Whether a float stepped by the AnimationTimer is still moving toward its target.
	 */
	public static boolean needsAnimation() {
		return AnimationTimer.anyMoving();
	}

	/**
	 * The number of nominal ticks in that many seconds.
	 */
	public static double getTimeStretchFromElapsed(double seconds) {
		return seconds * AnimationTimer.RATE;
	}
}
