package fr.sydemex.codeglimpse.animatedtext.path;

import fr.sydemex.codeglimpse.animatedtext.Util;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A path which can be used in an animation to move shapes around.
 * 
 */
public class Path {

	/**
	 * Number of points in the path.
	 */
	private int npoints;

	/**
	 * X-values of the path, at each point.
	 */
	private double[] pointsx;

	/**
	 * Y-values of the path, at each point.
	 */
	private double[] pointsy;

	/**
	 * Arclength at each point.
	 */
	private double[] arclengths;

	/**
	 * Creates a path with given x coordinates and y coordinates.
	 */
	public Path(double[] pointsx, double[] pointsy) {
		this.pointsx = pointsx;
		this.pointsy = pointsy;
		// Only the shorter coordinate array's length counts, so extra entries in the longer one
		// are ignored. Both arrays are stored as given.
		npoints = Math.min(pointsx.length, pointsy.length);
		computeArclengths();
	}

	public int getNPoints() {
		return npoints;
	}

	/**
	 * Creates a straight path from one point to another, with two sampled
	 * points (the minimum for a valid path).
	 */
	public static Path createStraightPath(Point2D start, Point2D end) {
		// Linear pacing with 2 points yields exactly start and end.
		return createStraightPath(start, end, Pacing.LINEAR_PACING, 2);
	}

	public static Path createStraightPath(Point2D start, Point2D end,
			Pacing pacing, int npoints) {
		double[] pointsx = new double[npoints];
		double[] pointsy = new double[npoints];
		for (int i = 0; i < npoints; ++i) {
			// Inputs are evenly spaced, then passed through the pacing. For example, npoints 5
			// gives inputs 0, 0.25, 0.5, 0.75 and 1. npoints must be at least 2, since npoints - 1
			// is the divisor.
			double t = pacing.get((double) i / (npoints - 1));
			pointsx[i] = Util.interpolate(start.getX(), end.getX(), t);
			pointsy[i] = Util.interpolate(start.getY(), end.getY(), t);
		}
		return new Path(pointsx, pointsy);
	}

	public static Path createArcPath(Point2D start, Point2D end,
			double amplitudeX, double amplitudeY, double exponent,
			Pacing pacing, int nbSamples) {
		double[] pointsx = new double[nbSamples];
		double[] pointsy = new double[nbSamples];
		for (int i = 0; i < pointsx.length; ++i) {
			double t = pacing.get((double) i / (nbSamples - 1));
			// sin(pi * t) is 0 at t = 0, nearly 0 at t = 1 and 1 at t = 0.5. So the ends stay at
			// start and end, and the full amplitude is added midway. A larger exponent narrows the
			// bump.
			double f = Math.pow(Math.sin(Math.PI * t), exponent);

			double addedX = amplitudeX * f;
			double addedY = amplitudeY * f;

			pointsx[i] = Util.interpolate(start.getX(), end.getX(), t) + addedX;
			pointsy[i] = Util.interpolate(start.getY(), end.getY(), t) + addedY;
		}
		return new Path(pointsx, pointsy);
	}

	/**
	 * Returns a new path containing, for each point, the difference between
	 * the other given path and this object. This does not depend on arclength,
	 * which makes it not so useful when the two paths are at very different
	 * scales. So it might be desirable to call
	 * {@link #getPathWithConstantSpacing(int)} on both paths before calling
	 * this method.
	 * 
	 * @param path
	 *            Path from which this path is subtracted.
	 * @param npoints
	 *            Number of points to create the resulting path.
	 * @return The difference of the two paths.
	 */
	public Path minus(Path path, int npoints) {
		double[] diffpointsx = new double[npoints];
		double[] diffpointsy = new double[npoints];

		for (int i = 0; i < npoints; ++i) {
			// Interpolate
			double t = (double) i / (npoints - 1);
			// Both paths are sampled at the same fraction of their index range, not of their
			// arclength. Paths with different point counts therefore pair up by position in their
			// point lists.
			Point2D p1 = getPointAtIndex(t * (this.npoints - 1));
			Point2D p2 = path.getPointAtIndex(t * (path.npoints - 1));

			diffpointsx[i] = p2.getX() - p1.getX();
			diffpointsy[i] = p2.getY() - p1.getY();
		}

		return new Path(diffpointsx, diffpointsy);
	}

	/**
	 * Returns the path with an approximately constant spacing, using given
	 * number of samples.
	 * 
	 * @param nbSamples
	 *            Number of samples for the resulting path.
	 */
	public Path getPathWithConstantSpacing(int nbSamples) {
		double[] px = new double[nbSamples];
		double[] py = new double[nbSamples];

		double totalArclength = getLength();

		for (int i = 0; i < nbSamples; ++i) {
			// Samples are placed at equal arclength steps. For example, length 10 with 5 samples
			// asks for 0, 2.5, 5, 7.5 and 10.
			Point2D p = getPointAtArclength(totalArclength
					* ((double) i / (nbSamples - 1)));
			px[i] = p.getX();
			py[i] = p.getY();
		}

		return new Path(px, py);
	}

	/**
	 * Computes the arclengths at each point.
	 */
	protected void computeArclengths() {
		// arclengths[i] is the cumulative polyline length up to point i. arclengths[0] is 0, and
		// the values never decrease.
		arclengths = new double[npoints];

		double totalArcLength = 0.0;
		for (int i = 0; i < npoints; ++i) {
			if (i > 0) {
				double d0 = pointsx[i] - pointsx[i - 1];
				double d1 = pointsy[i] - pointsy[i - 1];
				totalArcLength += Math.sqrt(d0 * d0 + d1 * d1);
			}
			arclengths[i] = totalArcLength;
		}
	}

	/**
	 * Returns the total length of this path.
	 */
	public double getLength() {
		if (npoints == 0)
			return 0.0;
		return arclengths[npoints - 1];
	}

	/**
	 * Returns the point on this path at given arclength.
	 */
	public Point2D getPointAtArclength(double length) {
		if (npoints == 0)
			return null;

		int index = 0;
		// Finds the first point whose cumulative length reaches the requested length.
		while (index < npoints && arclengths[index] < length)
			index++;

		// A length of zero or less returns the first point.
		if (index == 0) // First point
			return new Point2D.Double(pointsx[0], pointsy[0]);

		// Get points and interpolation factor
		Point2D p0 = new Point2D.Double(pointsx[index - 1], pointsy[index - 1]);
		Point2D p1 = new Point2D.Double(pointsx[index], pointsy[index]);
		// Here arclengths[index - 1] < length <= arclengths[index], so the divisor is positive
		// even when consecutive points coincide.
		double t = (length - arclengths[index - 1])
				/ (arclengths[index] - arclengths[index - 1]);

		return Util.interpolate(p0, p1, t);
	}

	public Point2D getPointAtIndex(double index) {
		if (npoints == 0)
			return null;

		// The fractional index is clamped to [0, npoints - 1]. For example, 2.3 lands 30% of the
		// way from point 2 to point 3.
		if (index < 0)
			index = 0;
		if (index > npoints - 1)
			index = npoints - 1;

		// ceil takes the upper neighbour, so an integer index such as 2.0 interpolates with t = 1
		// between points 1 and 2. Only index 0 needs its own case.
		int index1 = (int) Math.ceil(index);

		if (index1 == 0) // First point
			return new Point2D.Double(pointsx[0], pointsy[0]);

		int index0 = index1 - 1;

		// Get points and interpolation factor
		Point2D p0 = new Point2D.Double(pointsx[index0], pointsy[index0]);
		Point2D p1 = new Point2D.Double(pointsx[index1], pointsy[index1]);
		double t = index - index0;

		return Util.interpolate(p0, p1, t);
	}

	/**
	 * Paints this path onto the given graphics.
	 */
	public void paint(Graphics2D g, Point2D start, Point2D end) {
		// Turn on anti-aliasing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		Color blue = new Color(0.0f, 0.0f, 1.0f, 0.5f);
		Color red = new Color(1.0f, 0.0f, 0.0f, 0.5f);

		// The current point is carried over as the previous one, so segment i joins points i - 1
		// and i. Nothing is drawn for i == 0.
		double prevX = 0;
		double prevY = 0;
		double currX = 0;
		double currY = 0;
		double t;
		for (int i = 0; i < npoints; ++i) {

			prevX = currX;
			prevY = currY;

			// Points are drawn as offsets from the straight line between start and end. The colour
			// fades from blue to red along the path.
			t = (double) i / (npoints - 1);
			currX = pointsx[i]
					+ Util.interpolate(start.getX(), end.getX(), t);
			currY = pointsy[i]
					+ Util.interpolate(start.getY(), end.getY(), t);
			if (i > 0) {
				g.setColor(GUIUtils.mix(blue, red, (float) t));
				g.draw(new Line2D.Double(prevX, prevY, currX, currY));
			}
		}
	}
}
