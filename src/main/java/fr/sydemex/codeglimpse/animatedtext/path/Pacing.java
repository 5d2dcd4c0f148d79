package fr.sydemex.codeglimpse.animatedtext.path;

import fr.sydemex.animation.AnimatedFloat;

/**
 * Maps an input alpha to an output alpha. Subclasses only override get(double); get() adds
 * evaluation at an animated float's current value.
 */
public abstract class Pacing {

	/**
	 * Linear pacing, singleton instance.
	 */
	public final static Pacing LINEAR_PACING = new LinearPacing();

	/**
	 * Private implementation of a linear Pacing.
	 */
	private final static class LinearPacing extends Pacing {

		/**
		 * Identity mapping, used as the default for evenly spaced samples.
		 */
		@Override
		public double get(double t) {
			return t;
		}

	};

	/**
	 * An animated float allowing for the {@link #get()} function to directly
	 * get the value of this animated float at the desired time.
	 */
	AnimatedFloat f;

	/**
	 * Creates a pacing object with no animation given. In this pacing, you must
	 * provide the value at which you want to evaluate the mapping of this
	 * pacing when you call {@link #get(double)}.
	 */
	public Pacing() {
		f = null;
	}

	/**
	 * Creates a pacing object that will get its input on its associated
	 * animated float {@code af}.
	 */
	public Pacing(AnimatedFloat af) {
		this.f = af;
	}

	/**
	 * Returns the value of this pacing for the current value of the animated
	 * float associated with this pacing.
	 * 
	 * @throws IllegalArgumentException
	 *             if there is no animated float associated with this pacing.
	 */
	public double get() {
		if (f == null)
			throw new IllegalArgumentException(
					"Cannot call get() in a Pacing object with no animated float.");
		// The animated float's current value is the input alpha.
		return get(f.get());
	}

	/**
	 * Apply this pacing to input alpha. This is the core function you need to
	 * override to define a pacing.
	 * 
	 * @param alpha
	 *            Input alpha, which should remain within 0.0 and 1.0
	 * @return Output alpha
	 */
	public abstract double get(double alpha);

}
