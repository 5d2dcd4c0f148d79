/*
 * Stand-in for the animation library of the same maker, which can't be had: written from its callers.
 */
package fr.sydemex.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Timer;

/**
 * One shared timer, ticking on the Swing event thread at the screen rate (60 Hz). Each tick steps
 * every AnimatedFloat attached to it, then calls the listeners.
 */
public class AnimationTimer {
	/** Ticks per second. */
	public static final int RATE = 60;

	private static final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
	private static final List<WeakReference<AnimatedFloat>> floats = new ArrayList<WeakReference<AnimatedFloat>>();
	private static Timer timer;
	private static long lastTick;

	/**
	 * Adds a listener called on every tick.
	 */
	public static synchronized void addListener(AnimationListener listener) {
		listeners.add(listener);
		start();
	}

	static synchronized void attach(AnimatedFloat f) {
		floats.add(new WeakReference<AnimatedFloat>(f));
		start();
	}

	/**
	 * Whether an attached float is still moving toward its target.
	 */
	static synchronized boolean anyMoving() {
		for (WeakReference<AnimatedFloat> ref : floats) {
			AnimatedFloat f = ref.get();
			if (f != null && f.isMoving())
				return true;
		}
		return false;
	}

	private static void start() {
		if (timer != null)
			return;
		lastTick = System.nanoTime();
		timer = new Timer(1000 / RATE, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		timer.start();
	}

	private static void tick() {
		long now = System.nanoTime();
		// A late tick steps the floats by the ticks it missed, at most four.
		double stretch = Math.min(4, Math.max(1, AnimatedFloat.getTimeStretchFromElapsed((now - lastTick) / 1e9)));
		lastTick = now;
		AnimationListener[] toCall;
		synchronized (AnimationTimer.class) {
			for (Iterator<WeakReference<AnimatedFloat>> it = floats.iterator(); it.hasNext();) {
				AnimatedFloat f = it.next().get();
				if (f == null)
					it.remove();
				else
					f.tick(stretch);
			}
			toCall = listeners.toArray(new AnimationListener[listeners.size()]);
		}
		for (AnimationListener listener : toCall)
			listener.animateEvent();
	}
}
