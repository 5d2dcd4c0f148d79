/*
 * Draws a one-line status strip: an LED image that cross-fades between off, on and prerendered,
 * then the name of the task being run and the glimpse label. It listens to the editor scheduler,
 * and on every task start, finish or cancel it derives a target level of 0, 1 or 2 from two
 * scheduler tasks and hands it to an animated float. The shared animation timer calls animateEvent
 * on each tick, which repaints only while that float is changing. Paint then uses the current
 * level to pick or blend the LED images and to fade the two labels.
 */
package fr.sydemex.codeglimpse.scheduler;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.codeglimpse.editor.EditorCommons;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JGlimpseStatus extends JComponent implements AnimationListener, SchedulerListener {

	final String glimpseLabel = "Glimpse (Alt)";
	final int height = 16;
	final int x = 6;
	final Font labelFont = new Font("sansserif",Font.PLAIN,12);
	final Color bg = new Color(0.9F, 0.9F, 0.9F);
	final Color fg_prerendered = new Color(0.1F, 0.1F, 0.4F);
	final Color fg_glimpse = new Color(0.1F, 0.4F, 0.1F);
	final Color fg_task = new Color(0.5F, 0.5F, 0.5F);
	final Image led_prerendered = new ImageIcon("img/led-prerendered.png").getImage();
	final Image led_on = new ImageIcon("img/led-on.png").getImage();
	final Image led_off = new ImageIcon("img/led-off.png").getImage();
	final int lw=led_on.getWidth(null);
	final int lh=led_on.getHeight(null);
	
	String lastTask = "";

	EditorCommons.EditorScheduler scheduler;
	/**
	 * Level the strip animates toward: updateOn sets targets 0 (off), 1 (on) or 2 (prerendered),
	 * and paint also sees the fractional values in between.
	 */
	private AnimatedFloat on = new AnimatedFloat(0, 0, 0.12);

	public JGlimpseStatus(EditorCommons.EditorScheduler scheduler){
		super();
		this.scheduler = scheduler;
		scheduler.addListener(this);
		AnimationTimer.addListener(this);
	}

	/**
	 * Stretches to the parent's width at the fixed 16-pixel height; before the component has a
	 * parent it reports no preferred size.
	 */
	public Dimension getPreferredSize(){
		if(getParent()==null)
			return null;
		return new Dimension(getParent().getWidth(),height);
	}

	public void paint(Graphics gfx0){
		Graphics2D g = (Graphics2D)gfx0;

		g.setColor(bg);
		g.fillRect(0, 0, getWidth(), getHeight());

		float on = (float)this.on.get(); // from 0 to 2

		Composite org = g.getComposite();

		// Exact levels draw one image; a level between two of them draws the lower image fully and
		// the upper one with alpha equal to the fraction, e.g. at 0.25 led_off is opaque and
		// led_on sits over it at 25%.
		if(on==0){
			
			g.drawImage(led_off, x, (getHeight()-lh)/2, null);
			
		} else if(on==1){

			g.drawImage(led_on, x, (getHeight()-lh)/2, null);

		} else if(on==2){

			g.drawImage(led_prerendered, x, (getHeight()-lh)/2, null);

		} else if(on>0 && on<1) {
		
			g.drawImage(led_off, x, (getHeight()-lh)/2, null);

			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, on));
			g.drawImage(led_on, x, (getHeight()-lh)/2, null);
			// Restores the composite so the labels below are drawn without the LED's partial
			// alpha.
			g.setComposite(org);

		} else if(on>1 && on<2){
			
			g.drawImage(led_on, x, (getHeight()-lh)/2, null);
			
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, on-1));
			g.drawImage(led_prerendered, x, (getHeight()-lh)/2, null);
			g.setComposite(org);
			
		}

		// The task label's alpha is scaled by 1-on, so it is fully visible at level 0 and reaches
		// zero at level 1.
		drawLabel(g, lastTask, GUIUtils.multiplyAlpha(fg_task, 1-on));
		// Below level 1 the glimpse label fades in with the level; from 1 to 2 its color is mixed
		// between the glimpse and prerendered colors by on-1.
		if(on<1)
			drawLabel(g, glimpseLabel, GUIUtils.multiplyAlpha(fg_prerendered, on));
		else
			drawLabel(g, glimpseLabel, GUIUtils.multiplyAlpha(GUIUtils.mix(fg_glimpse, fg_prerendered, on-1), on));

	}
	
	protected void drawLabel(Graphics2D g, String label, Color fg){
		g.setColor(fg);
		Object old = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Text starts 5 px past the LED's right edge; the baseline is (height + font size - 3) /
		// 2, e.g. (16 + 12 - 3) / 2 = 12 with integer division.
		g.drawString(label, x+lw+6-1, (getHeight()+labelFont.getSize()-3)/2);
		// Puts the previous hint back so other painting on this Graphics keeps its own text
		// antialiasing.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, old);
	}

	/**
	 * Called on each timer tick; skipping repaint when the float has not moved avoids redrawing an
	 * idle strip.
	 */
	public void animateEvent() {
		if(!on.changed()) return;
		repaint();
	}
	public void updateOn(){
		// A task counts as done when it is neither scheduled nor running.
		boolean glimpseOn = !scheduler.glimpseReadyTask.isScheduled()&&!scheduler.glimpseReadyTask.isRunning(); 
		boolean prerenderingOn = !scheduler.animationPrerenderingTask.isScheduled()&&!scheduler.animationPrerenderingTask.isRunning();  

		// Prerendering being done wins even if the glimpse task is still pending: glimpse done but
		// prerendering scheduled gives 1, both pending gives 0.
		int on = prerenderingOn ? 2 : glimpseOn ? 1 : 0;

		if(this.on.directGet()!=on)
			this.on.set(on);
	}

	/**
	 * lastTask is kept here: a canceled task is still flagged scheduled, so its label stays until
	 * the next start or finish replaces it.
	 */
	public void taskCanceled(Task task) {
		updateOn();
		repaint();
	}
	public void taskFinished(Task task) {
		lastTask = "";
		updateOn();
		repaint();
	}
	public void taskStarted(Task task) {
		// Always-scheduled tasks (such as sleeping) and unnamed tasks leave the label empty, per
		// ignoreDisplay.
		if(!task.ignoreDisplay())
			lastTask = task.getName()+"...";
		else
			lastTask = "";
		updateOn();
		repaint();
	}
	
	
}
