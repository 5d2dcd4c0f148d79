/*
 * A Swing component that shows an animation driven by a time value t between 0 and 1. Each repaint
 * either calls the abstract paint live at the current t and quality or, once a prerendering run
 * has finished, draws a stored frame. A prerendering run steps a private copy of the time value
 * from 0 to 1 at the forced refresh rate. It renders each frame into a reused image, blending
 * extra subframes for motion blur. Volatile paused and working flags let another thread pause the
 * run and wait until it is idle. A global animation timer requests a repaint whenever t changes.
 */
package fr.sydemex.codeglimpse.animatedtext;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.scheduler.Task;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

public abstract class JAnimatedComponent extends JComponent {

	/**
	 * directSet jumps to a value; set moves towards a target using the configured increments.
	 */
	private AnimatedFloat time;

	private double renderingQuality = 1.0;
	/**
	 * Scales the number of subframes blended into each prerendered frame.
	 */
	int motionBlur = 1;
	
	double screenRefreshRate = Constants.SCREEN_REFRESH_RATE;
	/**
	 * Rate at which prerendering samples t; below the screen rate, each frame gets more subframes.
	 */
	double forcedRefreshRate = Constants.SCREEN_REFRESH_RATE;
	ArrayList<BufferedImage> prerenderedFrames = null;
		
	/**
	 * Number of frames from the last complete run; stays 0 until a run finishes.
	 */
	int frameCount;
	
	public boolean prerenderAnimations = true;
	volatile boolean animationPrerenderingPaused = false;
	volatile boolean animationPrerenderingWorking = false;
	Task animationPrerenderingTask = null;
	/**
	 * Scratch image for subframes, shared and reused.
	 */
	BufferedImage tmpImage = null;
	
	public double getForcedRefreshRate(){
		return forcedRefreshRate;
	}
	
	public void setForcedRefreshRate(double rate){
		this.forcedRefreshRate = rate;
	}
	
	public JAnimatedComponent() {
		super();

		time = new AnimatedFloat(0);

		AnimationTimer.addListener(new AnimationListener() {
			public void animateEvent() {
				// A repaint is requested only when t has changed since the last check.
				if (! time.changed()) return;
				repaint();
			};
		});
	}

	@Override
	public void paintComponent(Graphics g) {
		
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		
		AffineTransform previousTransform = g2d.getTransform();
		// Painting starts inside the border insets, and the transform is restored afterwards.
		g2d.translate(getInsets().left,getInsets().top);
		
		if (! isAnimationPrerenderingReady()){
			paint(g2d, time.get(), renderingQuality);
		}else{
			// With 31 frames, t = 0.5 selects frame 15 and t = 1 the last frame.
			int index = (int)(time.get()*(frameCount-1));
			g.drawImage(prerenderedFrames.get(index), 0, 0, null);
		}
	
		g2d.setTransform(previousTransform);
	}

	public abstract void paint(Graphics2D g, double t, double quality);
	
	/**
	 * Pausing blocks the caller, polling every 100 ms, until the run reports idle, so no frame is
	 * being drawn once it returns; resuming only clears the flag.
	 */
	public void pauseAnimationPrerendering(boolean value){
		if (value == animationPrerenderingPaused)
			return;
		if (value == true){
			animationPrerenderingPaused = true;
			while (animationPrerenderingWorking)
				try { Thread.sleep(100);} catch (Exception e) {} 
		} else {
			animationPrerenderingPaused = false;
		}
	}
	
	/**
	 * Each call builds a new task and replaces the stored reference.
	 */
	public void createAnimationPrerenderingTask(){
		
			animationPrerenderingTask = new Task("Pre-rendering animation","editor") {
				@Override
				public void run() {
				
					if (!prerenderAnimations) return;
					
					animationPrerenderingWorking = true;

					int width = getWidth();
					int height = getHeight();

					if (width <= 0 || height <= 0) {
						animationPrerenderingWorking = false;
						return;
					}

					// The copy reuses the live increments, so frames follow the same easing
					// without moving the displayed t.
					AnimatedFloat pt = new AnimatedFloat(0, time.getQuadraticIncrement(), time.getLinearIncrement(), true);
					
					double refresh_delta = 1.0 / forcedRefreshRate;
					
					double delta = AnimatedFloat.getTimeStretchFromElapsed(refresh_delta);


					boolean done = false;
					pt.directSet(0);
					double prev_t0 = 0, prev_t = pt.get();

					// Starts at 0 with a target of 1; each increment advances by the time stretch
					// of one forced refresh period.
					pt.set(1.0);
					
					int i = 0;
					
					while (!done) {
						
						/* While prerendering is paused, wait until it is resumed or cancelled */
						if (animationPrerenderingPaused){
							animationPrerenderingWorking = false;
							while (animationPrerenderingPaused && !isCanceled()){
								try { Thread.sleep(100);} catch (Exception e) {} 
							}
							animationPrerenderingWorking = true;
						}
						
						/* Making prerendering stop if task is cancelled */
						if (isCanceled()){
							animationPrerenderingWorking = false;
							return;
						}
						
						
						prev_t0 = prev_t;
						prev_t = pt.get();

						BufferedImage frame;
						try{
							// Running out of memory ends the run without updating frameCount.
							frame = createImage(i, width, height);
						}catch (OutOfMemoryError oome){
							oome.printStackTrace();
							animationPrerenderingWorking = false;
							return;
						}

						// With motionBlur 1, screen 60 and forced 30, steps is 2 and the divisor
						// is 4. prev_t0 0.2 and prev_t 0.6 give t_delta 0.1 and t 0.55, so samples
						// fall at 0.55 and 0.65, each clamped to [0,1].
						double steps = motionBlur * screenRefreshRate / forcedRefreshRate;
						double t_delta = (prev_t - prev_t0) / (steps * (forcedRefreshRate < screenRefreshRate &&
								motionBlur == 1 ? 2 : 1));
						double t = prev_t - (t_delta * (steps-1)) / 2;
						
						for (int j = 0; j < steps; j++) {
							
							double time = t + j * t_delta;
							if (time < 0.0)
								time = 0.0;
							if (time > 1.0)
								time = 1.0;
							
							// The first sample is drawn opaque and overwrites the frame.
							if (j == 0) {
								// not blended

								Graphics2D graphics = (Graphics2D) frame.getGraphics();
								paint(graphics, time, 1.0);
							} else {
								BufferedImage subframe = createTmpImage(width,
										height);
								Graphics2D sub_graphics = (Graphics2D) subframe.getGraphics();
								paint(sub_graphics, time, 1.0);

								// Subframe j is blended at alpha 0.5^j: 0.5, then 0.25, and so on.
								float alpha = (float) Math.pow(0.5, j);
								Graphics2D graphics = (Graphics2D) frame.getGraphics();
								graphics.setComposite(AlphaComposite.getInstance(
										AlphaComposite.SRC_OVER, alpha));
								graphics.drawImage(subframe, 0, 0, null);
								graphics.setComposite(AlphaComposite.getInstance(
										AlphaComposite.SRC_OVER, 1));
							}
						}

						// The loop ends once increment returns false.
						done = !pt.increment(delta);
						i++;
					}
					
					// Set only after a full run, which marks the frames as usable.
					frameCount = i;
					animationPrerenderingWorking = false;
				}
			};

	}
	
	/**
	 * Grows the list with null slots as needed. A slot's image is reused unless it is missing or
	 * smaller than requested, and larger images are kept.
	 */
	protected BufferedImage createImage(int i, int width, int height){
		if ( prerenderedFrames == null )
			prerenderedFrames = new ArrayList<BufferedImage>();
		
		if (i > prerenderedFrames.size()-1){
			for (int j=prerenderedFrames.size()-1; j<=i; j++)
				prerenderedFrames.add(null);
		}
		
		BufferedImage image = prerenderedFrames.get(i);
		
		if (image == null || image.getWidth() < width || image.getHeight() < height){
			image = getGraphicsConfiguration().createCompatibleImage(width,
	 				height);
			prerenderedFrames.set(i,image);
		}
		
		return image;
	}
	
	protected BufferedImage createTmpImage(int width, int height){
		if (tmpImage == null || tmpImage.getWidth() < width
				|| tmpImage.getHeight() < height) {
			tmpImage = getGraphicsConfiguration().createCompatibleImage(width,
					height);
		}
		return tmpImage;
	}
	
	public Task getAnimationPrerenderingTask(){
		if (animationPrerenderingTask == null)
			createAnimationPrerenderingTask();
		return animationPrerenderingTask;
	}
	

	/**
	 * Ready only when the task, created by getAnimationPrerenderingTask, is neither scheduled nor
	 * running, and a complete run has rendered its frames.
	 */
	public boolean isAnimationPrerenderingReady(){
		return (
			    animationPrerenderingTask != null
				&& !animationPrerenderingTask.isScheduled()
				&& !animationPrerenderingTask.isRunning()
				&& frameCount > 0
				&& prerenderAnimations );
	}
	// Prerendering task that will render the animation in a memory buffer, to be taken from memory
	// when actually displaying the component.

	

	// -----------------------------------------------------------------------
	//  Quality setting
	// -----------------------------------------------------------------------
	
	public void setRenderingQuality(double quality) {
		this.renderingQuality = quality;
		repaint();
	}
	
	
	
	// -----------------------------------------------------------------------
	// Animation parameters
	// -----------------------------------------------------------------------
	
	public void setT(double t) {
		// Jumps immediately, whereas animateT sets a target reached gradually; both request a
		// repaint.
		time.directSet(t);
		repaint();
	}

	public void animateT(double t) {
		time.set(t);
		repaint();
	}

	public double getT() {
		return time.get();
	}

	public void setTIncrement(double quadraticIncrement,
			double linearIncrement) {
		// A prerendering run copies these increments when it starts.
		time.setIncrement(quadraticIncrement, linearIncrement);
	}
	
	public boolean Tchanged(){
		return time.changed();
	}

	// -----------------------------------------------------------------------
	// Accessors / Mutators
	// -----------------------------------------------------------------------
	
	public int getMotionBlur() {
		return motionBlur;
	}
	
	public void setMotionBlur(int motionBlur) {
		this.motionBlur = motionBlur;
	}
	
}
