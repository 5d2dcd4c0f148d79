/*
 * Static helpers for the animation code. They cover growable double arrays, linear interpolation
 * of numbers, points, rectangles, leaning rectangles, colours and positions along a path, mapping
 * and clamping of values, a debug window for images, and an affine transform fitted to three point
 * pairs. The interpolation overloads return null when either endpoint is null and do not clamp t,
 * so values outside 0..1 extrapolate.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.LeaningRectangle;
import fr.sydemex.codeglimpse.animatedtext.path.Path;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Util {

	public static double[] newarray() {
		// Gives a zero-filled array of the default size, 20.
		return new double[DYNAMIC_ARRAY_SIZE];
	}

	/**
	 * The size of an array where numbers go by default.
	 */
	private static final int DYNAMIC_ARRAY_SIZE = 20;
	
	/**
	 * Set a number in an array creating a dynamically-sized array if needed.
	 * @param arr
	 * @param pos
	 * @param d
	 * @return The array with the number. If the given array is too small, a new one is returned.
	 */
	public static double[] arrayset(double[] arr, int pos, double d) {
		// Grows to pos + 20 and copies the old values, so callers must keep the returned array.
		// For example, a length-20 array written at pos 25 becomes length 45, with slots 20 to 44
		// left at 0 apart from pos 25.
		if (pos >= arr.length) {
			double[] na = new double[pos + DYNAMIC_ARRAY_SIZE];
			for (int i=0; i<arr.length; i++) {
				na[i] = arr[i];
			}
			arr = na;
		}
		arr[pos] = d;
		return arr;
	}

	/**
	 * Gets a number in an array, returning a default
	 * if the index is over.
	 * @param array
	 * @param index
	 * @param defaultValue
	 * @return
	 */
	public static double arrayget(double[] array, int index, double defaultValue) {
		// Negative or too-large indexes return the default, and the array is never grown.
		if (index < 0 || index >= array.length) return defaultValue;
		return array[index];
	}

	public static double interpolate(double d1, double d2, double t) {
		// For example, d1 = 10, d2 = 20 and t = 0.25 give 12.5; t = 0 gives d1 and t = 1 gives d2.
		return d1+(d2-d1)*t;
	}
	
	public static Point2D interpolate(Point2D p1, Point2D p2, double t) {
		if (p1 == null || p2 == null) return null;
		return new Point2D.Double(interpolate(p1.getX(), p2.getX(), t), interpolate(p1.getY(), p2.getY(), t));
	}
	
	public static Point2D interpolate(Path p, double t) {
		// Scales t over the point index range: with 5 points, t = 0.5 asks for index 2.0, and t
		// between two integer steps gives a fractional index.
		return p.getPointAtIndex(t*(p.getNPoints()-1));
	}
	
	public static Rectangle2D interpolate(Rectangle2D r1, Rectangle2D r2, double t) {
		if (r1 == null || r2 == null) return null;
		return new Rectangle2D.Double(r1.getX()+(r2.getX()-r1.getX())*t, r1.getY()+(r2.getY()-r1.getY())*t,
				r1.getWidth()+(r2.getWidth()-r1.getWidth())*t, r1.getHeight()+(r2.getHeight()-r1.getHeight())*t);
	}
	
	public static LeaningRectangle interpolate(LeaningRectangle r1, LeaningRectangle r2, double t) {
		if (r1 == null || r2 == null) return null;
		// The leaning is interpolated along with position and size.
		return new LeaningRectangle(r1.x+(r2.x-r1.x)*t, r1.y+(r2.y-r1.y)*t,
				r1.width+(r2.width-r1.width)*t, r1.height+(r2.height-r1.height)*t, r1.leaning+(r2.leaning-r1.leaning)*t);
	}
	
	public static LeaningRectangle interpolate(LeaningRectangle r1, LeaningRectangle r2, Path path, double t) {
		if (r1 == null || r2 == null) return null;
		LeaningRectangle lr = interpolate(r1, r2, t);
		if (path != null) {
			// The path point is added as an offset to the interpolated position, so the path acts
			// as a displacement rather than an absolute track.
			Point2D pp = interpolate(path, t);
			lr.x += pp.getX();
			lr.y += pp.getY();
		}
		return lr;
	}

	public static Color interpolate(Color color1, Color color2, double t) {
		return GUIUtils.mix(color1, color2, (float)t);
	}

	public static double linearTransform(double value, double in_a, double in_b, double out_a, double out_b) {
		// Maps in_a to out_a and in_b to out_b on one straight line. For example, 5 over 0..10
		// into 100..200 gives kin = 10 and 10*5 + 100 = 150. If in_a equals in_b, the result is
		// infinite or NaN.
		double kin = (out_b-out_a) / (in_b-in_a);
		double value_out = kin*value + (out_a - kin*in_a);
		return value_out;
	}
	
	public static double cap(double value, double min, double max) {
		// Below min gives min, above max gives max, and anything in range is returned unchanged.
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}

	/**
	 * Created lazily on first use and shared by every call.
	 */
	private static JFrame imgdebug = null;
	
	public static void showImage(Image image) {
		if (imgdebug == null) {
			imgdebug = new JFrame();
			imgdebug.getContentPane().setLayout(new BoxLayout(imgdebug.getContentPane(), BoxLayout.X_AXIS));
		}
		// Every call adds another label to the row, so images pile up side by side in the same
		// window.
		imgdebug.getContentPane().add(new JLabel(new ImageIcon(image)));
		imgdebug.pack();
		imgdebug.setVisible(true);
	}

	public static AffineTransform createTransform(Point2D a, Point2D b, Point2D c, Point2D d, Point2D e, Point2D f) {
		// affine transform mapping a, b, c onto d, e, f
		double x0 = a.getX(),y0=a.getY();
		double x1 = b.getX(),y1=b.getY();
		double x2 = c.getX(),y2=c.getY();
		double u1 = d.getX(),v1=d.getY();
		double u2 = e.getX(),v2=e.getY();
		double u3 = f.getX(),v3=f.getY();
		// The six coefficients solve x' = m00 x + m01 y + m02 and y' = m10 x + m11 y + m12 for the
		// three pairs. Mapping (0,0), (1,0), (0,1) onto (0,0), (2,0), (0,3) gives m00 = 2, m11 =
		// 3, and 0 for the rest. If a, b and c are collinear, the denominators are zero and the
		// entries become infinite or NaN.
		double m00 = ( (u1-u2)*(y0-y2)-(u1-u3)*(y0-y1)) / ((x0-x1)*(y0-y2)-(x0-x2)*(y0-y1));
		double m01 = ( (u1-u2)*(x0-x2)-(u1-u3)*(x0-x1)) / ((y0-y1)*(x0-x2)-(y0-y2)*(x0-x1));
		double m02 = u1 - m00*x0 - m01*y0;
		double m10 = ( (v1-v2)*(y0-y2)-(v1-v3)*(y0-y1)) / ((x0-x1)*(y0-y2)-(x0-x2)*(y0-y1));
		double m11 = ( (v1-v2)*(x0-x2)-(v1-v3)*(x0-x1)) / ((y0-y1)*(x0-x2)-(y0-y2)*(x0-x1));
		double m12 = v1 - m10*x0 - m11*y0;
		// AffineTransform takes its entries column by column, so m10 comes before m01.
		return new AffineTransform(m00, m10, m01, m11, m02, m12);
	}
		
}
