/*
 * Chains several pacings into one: the input goes through the given pacings in order, each output
 * feeding the next, so with no pacings the input comes back unchanged.
 */
package fr.sydemex.codeglimpse.animatedtext.path;

import fr.sydemex.animation.AnimatedFloat;

import java.util.ArrayList;

public class CompoundPacing extends Pacing {

	ArrayList<Pacing> pacings = new ArrayList<Pacing>();

	public CompoundPacing(Pacing... pacings) {
		for (Pacing p : pacings)
			this.pacings.add(p);
	}

	public CompoundPacing(AnimatedFloat af, Pacing... pacings) {
		super(af);
		for (Pacing p : pacings)
			this.pacings.add(p);
	}

	@Override
	public double get(double t) {
		for (Pacing pacing : pacings) {
			t = pacing.get(t);
		}
		return t;
	}

}
