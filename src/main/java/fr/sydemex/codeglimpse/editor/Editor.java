/*
 * Describes an editor window through its code and rendered components, animation parts, scheduler
 * tasks, size, viewport and focus rectangles, and flags for stabilizing between the code and
 * rendered views. Controls relies on the size methods, listener registration, animation speed,
 * scheduler and rendered component to drive the editor from its panels.
 */
package fr.sydemex.codeglimpse.editor;

import fr.sydemex.codeglimpse.animatedtext.JAnimatedText;
import fr.sydemex.codeglimpse.animators.Animator;
import fr.sydemex.codeglimpse.scheduler.Task;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.text.JTextComponent;

public interface Editor {
	public JTextComponent getCodeComponent();
	public JComponent getRenderedComponent();
	public Animator getAnimator();
	public JAnimatedText getAnimatedText();
	/**
	 * Controls registers here and refreshes its size fields whenever the editor is resized.
	 */
	public void addComponentListener(ComponentListener cl);
	public Point getLocation();
	public int getWidth();
	public int getHeight();
	/**
	 * Controls only passes positive values, replacing any non-positive entry with 10.
	 */
	public void setSize(int w, int h);
	/**
	 * Controls passes its slider value divided by 10, which gives values from 0.0 to 3.0 in steps
	 * of 0.1.
	 */
	public void setNormalAnimationSpeed(float speed);
	public void setSlowAnimation(boolean enabled);
	public EditorCommons.EditorScheduler getScheduler();
	public Task getComponentPreparationTask();
	public Task getViewportUpdateTask();
	public Task[] getCodeRenderingTasks();
	public Controls getControlPanel();
	public JMenu getExampleMenu();
	public boolean renderedComponentExpanded();
	public void expandRenderedComponent(boolean expand);
	public boolean animationPanelExpanded();
	public void expandAnimationPanel(boolean expand);
	public Rectangle getCodeViewport();
	public Rectangle getRenderedViewport();
	public Rectangle getCodeFocus();
	public Rectangle getRenderedFocus();
	public void setCodeToRenderedStabilizationNeeded(boolean stabilize);
	public void setRenderedToCodeStabilizationNeeded(boolean stabilize);
	public boolean isCodeToRenderedStabilizationNeeded();
	public boolean isRenderedToCodeStabiliationNeeded();
	public void updateComponentLayers(double scale);
	public void setFilename(String filename);
	public String getContentType();
}
