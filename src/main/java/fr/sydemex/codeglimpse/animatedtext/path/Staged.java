/*
 * Maps input to 0 before t0, to 1 after t1, and linearly in between; e.g. t0=0.2, t1=0.6 sends 0.4
 * to 0.5.
 */
package fr.sydemex.codeglimpse.animatedtext.path;

import fr.sydemex.animation.AnimatedFloat;

public class Staged extends Pacing {

	private double t0, t1;

	public Staged(double t0, double t1) {
		this.t0 = t0;
		this.t1 = t1;
	}

	public Staged(AnimatedFloat af, double t0, double t1) {
		super(af);
		this.t0 = t0;
		this.t1 = t1;
	}

	@Override
	public double get(double t) {
		if (t < t0)
			return 0.0;
		if (t > t1)
			return 1.0;
		return (t - t0) / (t1 - t0);
	}

}
