/*
 * Eases an alpha so motion starts and ends slowly, blending a symmetric power curve with a linear
 * term weighted by slope, and includes a small Swing demo that plots two such curves.
 */
package fr.sydemex.codeglimpse.animatedtext.path;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class SlowInSlowOut extends Pacing {

	double power;
	double slope;

	public SlowInSlowOut(AnimatedFloat af, double power, double slope) {
		super(af);
		this.power = power;
		this.slope = slope;
	}

	public SlowInSlowOut(double power, double slope) {
		this.power = power;
		this.slope = slope;
	}

	@Override
	public double get(double alpha) {
		double out = 0.0;
		// Each half mirrors the other around 0.5, so both meet there; e.g. power 1 and slope 0
		// give alpha 0.25 -> (0.5/2 + 0)/1 = 0.25 and 0.75 -> 1 - 0.5/2 = 0.75, a straight line.
		if (alpha <= 0.5) {
			out = (Math.pow(alpha * 2.0, power) / 2.0 + slope * alpha)
					/ (slope + 1.0);
		} else {
			out = (1 - Math.pow(2 * (1 - alpha), power) / 2.0 + slope * alpha)
					/ (slope + 1.0);
		}
		// Clamped because a negative slope, as in the demo's -0.7, can make the blend dip slightly
		// below 0 near alpha 0.
		if (out < 0)
			out = 0.0;
		if (out > 1.0)
			out = 1.0;
		return out;
	}

	static public void main(String[] args) {
		AnimatedFloat af = new AnimatedFloat(0.0);
		final SlowInSlowOut[] plot = new SlowInSlowOut[] {
				new SlowInSlowOut(af, 1.0, 0.0),
				new SlowInSlowOut(af, 1.05, -0.7) };
		final JFrame frame = new JFrame();
		frame.getContentPane().add(new JComponent() {

			@Override
			public void paint(Graphics g) {
				g.setColor(Color.white);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Plots inside a square inset by 30 pixels, sampling x every half pixel and
				// flipping y since screen y grows downward.
				int space = 30;
				int size = getWidth() - 2 * space;
				g.setColor(Color.gray);
				g.drawRect(space, space, size, size);

				for (int i = 0; i < plot.length; i++) {
					float n = (float) i / plot.length;
					g.setColor(new Color(n / 3, n / 3, n, 0.3f));
					for (double d = 0; d < size; d += 0.5) {
						g.drawRect((int) (d + space),
								size - (int) (plot[i].get(d / size) * size)
										+ space, 1, 1);
					}
				}
			}

		});
		GUIUtils.centerOnPrimaryScreen(frame, 400, 430);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

}
