/*
 * Static helpers that wire an Editor's code view, rendered view and the animated transition
 * between them. createScheduler collects the editor's code-rendering, animator, preparation,
 * viewport-update, glimpse-ready and prerendering tasks into one EditorScheduler, and the
 * listeners added here feed it. Document edits schedule the first code-rendering task, caret moves
 * and rendered-side scrolling set a stabilization flag and schedule the viewport update, and each
 * menu toggle changes a setting and schedules the task that recomputes it. The ALT shortcut calls
 * glimpse, which checks the scheduler before animating the slider value T toward 1 (rendered) or 0
 * (code) and pauses prerendering, and the animation listener resumes prerendering once nothing is
 * animating. The viewport update task reads and clears the stabilization flags, and formatCode
 * applies the shared static attribute sets to LaTeX or HTML code.
 */
package fr.sydemex.codeglimpse.editor;

import fr.sydemex.animation.AnimatedFloat;
import fr.sydemex.animation.AnimationListener;
import fr.sydemex.animation.AnimationTimer;
import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.animatedtext.AnimatedNode;
import fr.sydemex.codeglimpse.animatedtext.JAnimatedText;
import fr.sydemex.codeglimpse.animatedtext.containers.AnimatedRoot;
import fr.sydemex.codeglimpse.animatedtext.leaves.glyph.GlyphManager;
import fr.sydemex.codeglimpse.latexeditor.BackgroundLatexCompiler;
import fr.sydemex.codeglimpse.scheduler.Scheduler;
import fr.sydemex.codeglimpse.scheduler.Task;
import fr.sydemex.codeglimpse.util.Console;
import fr.sydemex.codeglimpse.util.GUIUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class EditorCommons {
	
	/**
	 * Base attributes of the platform default style; codeDefaultStyle starts as a copy of them and
	 * every other code style is built on that copy.
	 */
	protected static final Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
	protected static final MutableAttributeSet codeDefaultStyle;
	protected static final MutableAttributeSet codeCommandStyle;
	protected static final MutableAttributeSet codeCommandStyle2;
	protected static final MutableAttributeSet codeCommentStyle;
	/**
	 * Global switch read by the document listener and the menu; while false, edits never call
	 * formatCode. It is off at startup.
	 */
	public static boolean dynamicSyntaxHighlighting;
	/**
	 * Shared between the ALT press and release calls of glimpse: it is set when the press already
	 * beeped, so the matching release stays silent.
	 */
	static boolean alreadyBeeped;
	static {
		codeDefaultStyle = new SimpleAttributeSet(defaultStyle);
		StyleConstants.setFontFamily(codeDefaultStyle, Constants.CODE_FONT.getFontName());
		StyleConstants.setFontSize(codeDefaultStyle, Constants.CODE_FONT.getSize());
		// Each command and comment style starts as a copy of codeDefaultStyle, so it keeps the
		// code font family and size and only overrides the color (and bold for commands).
		codeCommandStyle = new SimpleAttributeSet(codeDefaultStyle);
		StyleConstants.setForeground(codeCommandStyle, new Color(0.1f, 0.1f, 0.65f));
		StyleConstants.setBold(codeCommandStyle, true);
		codeCommandStyle2 = new SimpleAttributeSet(codeDefaultStyle);
		StyleConstants.setForeground(codeCommandStyle2, new Color(0, 0.3f, 0));
		codeCommentStyle = new SimpleAttributeSet(codeDefaultStyle);
		StyleConstants.setForeground(codeCommentStyle, new Color(0.5f, 0, 0));
		
		dynamicSyntaxHighlighting = false;
		alreadyBeeped = false;
	}
	
	/**
	 * Scheduler that keeps named references to the editor's tasks so readiness can be queried. Its
	 * fields stay null until createScheduler fills them, so canShowRendered and canGlimpse must
	 * not be called before that.
	 */
	public static class EditorScheduler extends Scheduler {
		
		public Task[] codeRenderingTasks;
		public Task[] animatorTasks;
		public Task componentPreparationTask;
		public Task viewportUpdateTask;
		public Task glimpseReadyTask;
		
		public Task animationPrerenderingTask;

		public EditorScheduler() {
			super(200);
		}
		
		public boolean canShowRendered() {
			// Only the last code-rendering task is checked: rendering counts as finished when that
			// task is neither queued nor running. The array must hold at least one task.
			Task task = codeRenderingTasks[codeRenderingTasks.length-1];
			return (!task.isScheduled() && !task.isRunning());
		}
		
		public boolean canGlimpse() {
			// Glimpse readiness is carried entirely by the empty glimpseReadyTask's state: while
			// it is queued or running, glimpse snaps T instead of animating it.
			return !glimpseReadyTask.isScheduled() && !glimpseReadyTask.isRunning();
		}
		
	}

	/**
	 * Creates a task scheduler with the following tasks:<ol>
	 *   <li>Code rendering tasks (These tasks must update the model code of the object and schedule the viewport 
	 *     update and component preparation tasks),
	 *   <li>Visual animation tasks (Match corresponding code and picture elements),
	 *   <li>Component preparation task (Compute glyph metrics, etc),
	 *   <li>Viewport update task (Removes invisible paths, update animation parameters),
	 *   <li>Glimpse ready task (an empty task whose state tells whether a glimpse can be animated),
	 *   <li>Prerendering task (Compute position frames).
	 * </ol>
	 */
	public static EditorScheduler createScheduler(Editor editor) {
		EditorScheduler scheduler = new EditorScheduler();
		// The fields keep direct references so listeners and readiness checks can schedule or
		// query one specific task; the same tasks are then registered with the scheduler below.
		scheduler.codeRenderingTasks = editor.getCodeRenderingTasks();
		scheduler.animatorTasks = editor.getAnimator().getTasks();
		scheduler.componentPreparationTask = editor.getComponentPreparationTask();
		scheduler.viewportUpdateTask = editor.getViewportUpdateTask();
		// This task does no work of its own; only its scheduled or running state matters, through
		// canGlimpse.
		scheduler.glimpseReadyTask = Task.createEmptyTask();
		scheduler.animationPrerenderingTask = editor.getAnimatedText().getAnimationPrerenderingTask();
		scheduler.addTasks(scheduler.codeRenderingTasks);
		scheduler.addTasks(scheduler.animatorTasks);
		scheduler.addTask(scheduler.componentPreparationTask);
		scheduler.addTask(scheduler.viewportUpdateTask);
		scheduler.addTask(scheduler.glimpseReadyTask);
		scheduler.addTask(scheduler.animationPrerenderingTask);
		return scheduler;
	}
	
	/**
	 * Adds a glimpse shortcut to the object. 
	 * The shortcut works only if the scheduler can show rendered components.
	 * To read the scheduler, use the object's getScheduler method. The scheduler reports 
	 * whether all the tasks required to show the rendered component are all finished.
	 */
	public static void addGlimpseShortcut(final Editor editor) {
		// Pressing ALT glimpses to the rendered side and releasing it returns to the code; the
		// SHIFT state at each moment selects slow animation.
		GUIUtils.addAdvancedKeyListener(null, new GUIUtils.AdvancedKeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}

			@Override
			public void keyReleased(KeyEvent e) {
				// Releasing SHIFT alone cancels slow mode, even while ALT is still held.
				if (e.getKeyCode() == KeyEvent.VK_SHIFT) 
					editor.setSlowAnimation(false);
				
				if(e.getKeyCode() == KeyEvent.VK_ALT) {
					// Slow mode follows SHIFT at the moment ALT is released, so the return
					// animation can run at a different speed from the outward one.
					editor.setSlowAnimation(e.isShiftDown());
					glimpse(editor, false);
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {}

			@Override
			public void keyRepeated(KeyEvent e) {}

			@Override
			public void keyPressedOnce(KeyEvent e) {
				// Pressing SHIFT on its own turns slow mode on ahead of an ALT press.
				if (e.getKeyCode() == KeyEvent.VK_SHIFT) 
					editor.setSlowAnimation(true);
				
				if(e.getKeyCode() == KeyEvent.VK_ALT) {
					editor.setSlowAnimation(e.isShiftDown());
					glimpse(editor, true);
				}
			}
			
		}, false);
	}
	
	/**
	 * Creates a menu bar containing various menus.
	 * The returned menu bar contains the following menus: animations, panels, debug.
	 * @param exampleMenu Will be added to the menu bar in first position, if non-null.
	 */
	public static JMenuBar createMenuBar(final Editor editor, JMenu exampleMenu) {		
		// Menus are built from anonymous subclasses whose instance initializers add the items.
		// Inside each listener, isSelected() refers to the enclosing check box item, so every
		// toggle reads its own new state.
		return new JMenuBar() {
			{
				if (exampleMenu != null)
					add(exampleMenu);
				
				add(new JMenu("Animations") {
					{
						add(new JCheckBoxMenuItem("Prerender animations") {
							{
								setSelected(true);
								// Each toggle stores its setting and then schedules the task that
								// recomputes what the setting affects; prerendering-related
								// options schedule the prerendering task.
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().prerenderAnimations = isSelected();
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("Force 30Hz (video capture)") {
							{
								// Starts checked when the animated text already runs below the
								// screen refresh rate; toggling switches between 30 and
								// Constants.SCREEN_REFRESH_RATE.
								setSelected(editor.getAnimatedText().getForcedRefreshRate() < Constants.SCREEN_REFRESH_RATE);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().setForcedRefreshRate(isSelected() ? 30 : Constants.SCREEN_REFRESH_RATE);
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("Motion blur") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Checked sets a motion blur value of 5 and unchecked sets
										// 1; prerendered frames are recomputed afterwards.
										editor.getAnimatedText().setMotionBlur(isSelected() ? 5 : 1);
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("High-quality (glyphs)") {
							{
								setSelected(true);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Glyph quality and path-shape options reschedule the
										// viewport update task, which recomputes animation paths,
										// rather than the prerendering task.
										editor.getAnimatedText().setRenderingQuality(isSelected()?1:0);
										editor.getViewportUpdateTask().schedule();
									}
								});   
							}
						});      
						add(new JCheckBoxMenuItem("Curved paths") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().setCurvedPaths(isSelected());
										editor.getViewportUpdateTask().schedule();
									}
								});   
							}
						});      
						add(new JCheckBoxMenuItem("Precise paths") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().getRoot().precisePaths = isSelected();
										editor.getViewportUpdateTask().schedule();
									}
								});   
							}
						});  
						add(new JCheckBoxMenuItem("Build paragraphs") {
							{
								setSelected(true);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Paragraph options reschedule the first animator task so
										// the matching of code and picture elements is redone with
										// the new setting.
										editor.getAnimator().setBuildParagraphs(isSelected());
										editor.getAnimator().getTasks()[0].schedule();
									}
								});   
							}
						});      
						add(new JCheckBoxMenuItem("Wrap paragraphs") {
							{
								setSelected(true);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().getRoot().wrapParagraphs = isSelected();
										editor.getAnimator().getTasks()[0].schedule();
									}
								});   
							}
						});      
						add(new JCheckBoxMenuItem("Dynamic syntax highlighting") {
							{
								// Mirrors the static flag. Enabling it formats the whole document
								// at once; disabling it leaves the existing colors in place,
								// because edits then no longer call formatCode.
								setSelected(dynamicSyntaxHighlighting);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										dynamicSyntaxHighlighting = isSelected();
										if (dynamicSyntaxHighlighting)
											formatCode(editor);
									}
								});   
							}
						});
					}
				});       
				
				add(new JMenu("Panels") {
					{
						add(new JCheckBoxMenuItem("Show rendered panel") {
							{
								// Initial states are read from the editor, so the menu reflects
								// panels that are already expanded when it is created.
								setSelected(editor.renderedComponentExpanded());
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.expandRenderedComponent(isSelected());
									}
								});
							}
						});
						add(new JCheckBoxMenuItem("Show transition panel") {
							{
								setSelected(editor.animationPanelExpanded());
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.expandAnimationPanel(isSelected());
									}
								});
							}
						});  
						add(new JCheckBoxMenuItem("Control panel") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// The control panel is placed against the editor's right
										// edge at the same top: an editor at (100, 50) with width
										// 800 puts it at (900, 50). Its position changes only when
										// it is being shown.
										if (isSelected())
											editor.getControlPanel().setLocation(editor.getLocation().x + editor.getWidth(), editor.getLocation().y);
										editor.getControlPanel().setVisible(isSelected());
									}
								});   
							}
						});     
					}
				});  
				
				add(new JMenu("Debug") {
					{
						add(new JCheckBoxMenuItem("Verbose scheduler (running)") {
							{
								// These are static calls, so the setting is not tied to this
								// editor's scheduler instance.
								setSelected(Scheduler.isVerboseRunning());
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										EditorScheduler.setVerboseRunning(isSelected());
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("Verbose scheduler (scheduled)") {
							{
								setSelected(Scheduler.isVerboseScheduled());
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										EditorScheduler.setVerboseScheduled(isSelected());
									}
								});   
							}
						});  
						add(new JCheckBoxMenuItem("Verbose LaTeX compiler") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										BackgroundLatexCompiler.VERBOSE = isSelected();
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("Show LaTeX console") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										Console.display(isSelected());
									}
								});   
							}
						});
						add(new JCheckBoxMenuItem("Redirect to console") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Unchecking stops the redirection that was started when
										// the item was checked.
										if (isSelected())
											Console.redirect();
										else
											Console.stopRedirect();
									}
								});   
							}
						});
						
						add(new JCheckBoxMenuItem("Text mapping") {
							{
								// No initial selection is set, so this item starts unchecked.
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimator().setDebugMapping(isSelected());
										// All animator tasks are rescheduled together, not only
										// the first one.
										Task.schedule(editor.getAnimator().getTasks());
									}
								});   
							}
						});

						add(new JSeparator());

						add(new JCheckBoxMenuItem("Paragraphs") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Debug overlays reschedule prerendering so that the
										// prerendered frames are recomputed with the overlay
										// setting.
										editor.getAnimatedText().getRoot().setDebugParagraphs(isSelected());
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});   
							}
						});

						add(new JCheckBoxMenuItem("Content bounds") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().setDebugContentBounds(isSelected());
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});
							}
						});

						add(new JCheckBoxMenuItem("Paths") {
							{
								setSelected(false);
								addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										editor.getAnimatedText().setDebugPaths(isSelected());
										editor.getScheduler().animationPrerenderingTask.schedule();
									}
								});
							}
						});      
						
					}
				});       
			}
		};
	}
	
	/**
	 * Loads a file into a string.
	 */
	public static String loadFile(String path) {
		BufferedReader reader;
		try {
			// Reads the file as UTF-8 line by line and rejoins the lines with '\n', so CRLF
			// endings become LF and a last line without a newline gains one: "a\r\nb" yields
			// "a\nb\n".
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ( (line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			return sb.toString();
		} catch (FileNotFoundException e) {
			// On failure the stack trace is printed and a message text is returned instead of null
			// or an exception, so callers receive it as if it were file content.
			e.printStackTrace();
			return "File not found.";
		} catch (IOException e) {
			e.printStackTrace();
			return "I/O Error.";
		}
	}
	
	/**
	 * Animates the text to the desired position and pauses the background animation tasks to ensure that the animation is calm and smooth. 
	 * If the scheduler cannot show rendered components or cannot glimpse yet, a beep is issued; 
	 * if only the glimpse is not ready, the slider position is forced to the desired value.
	 */
	public static void glimpse(Editor editor, boolean toRendered) {
		// Toward the rendered side: if code rendering is unfinished, it beeps and does nothing
		// else. If rendering is done but the glimpse is not ready, T jumps to 1 without animation
		// and it beeps. Otherwise prerendering is paused and T is animated to 1.
		if (toRendered) {
            // Reset on each press, so the flag describes only the current ALT press.
            alreadyBeeped = false;
			if (!editor.getScheduler().canShowRendered()) {
				Toolkit.getDefaultToolkit().beep();
                alreadyBeeped = true;
			}
			else if (!editor.getScheduler().canGlimpse()) {
				editor.getAnimatedText().setT(1);
				Toolkit.getDefaultToolkit().beep();
                alreadyBeeped = true;
			} else {
				// Prerendering stays paused while the animation runs; the animation listener
				// resumes it once no AnimatedFloat needs animating.
				editor.getAnimatedText().pauseAnimationPrerendering(true); 
				editor.getAnimatedText().animateT(1);
			}
		} else {
			// Toward the code side only glimpse readiness is checked. When it is not ready, T
			// snaps to 0 and it beeps only if the press did not already beep.
			if (!editor.getScheduler().canGlimpse()) {
				editor.getAnimatedText().setT(0);
                if (!alreadyBeeped)
                    Toolkit.getDefaultToolkit().beep();
			}
			else {
				editor.getAnimatedText().pauseAnimationPrerendering(true);
				editor.getAnimatedText().animateT(0);
			}
		}
		// Both flags are cleared whichever branch ran, so a pending viewport update will not
		// scroll either side to compensate for the glimpse.
		editor.setCodeToRenderedStabilizationNeeded(false);
		editor.setRenderedToCodeStabilizationNeeded(false);
	}
	
	/**
	 * Creates a task that prepares the component prior to showing it. 
	 * E.g. computes glyph metrics and initial positions. 
	 * The initial positions are accessible via editor.getAnimatedText.getRoot().  
	 */
	public static Task createComponentPreparationTask(final Editor editor) {
		return new Task("Computing glyph metrics", "editor") {
			@Override
			public void run() {
				AnimatedRoot animation = editor.getAnimator().getAnimation();
				// Returns without doing anything until an animation exists and the rendered
				// component has a positive height; in that case the task has to be scheduled again
				// later to take effect.
				if (animation == null)
					return;
				if (editor.getRenderedComponent() == null || editor.getRenderedComponent().getHeight() <= 0)
					return; // Ignore if components is not fully built yet.
				// The code component's graphics context is used both to initialise GlyphManager
				// and for initIfNeeded, and the viewports are set before that initialisation.
				Graphics2D g2d = (Graphics2D)editor.getCodeComponent().getGraphics();
				GlyphManager.init(g2d);
				animation.setViewports(editor.getCodeViewport(), editor.getRenderedViewport());
				animation.initIfNeeded(g2d);
				animation.getRoot1().setBgImage(editor.getRenderedComponent());
				// Marks the code side as changed so the next viewport update scrolls the rendered
				// view to match, then installs the prepared animation as the animated text's root.
				editor.setCodeToRenderedStabilizationNeeded(true);
				editor.getAnimatedText().setRoot(animation);
			}
		};
	}

	/**
	 * Creates a task that updates the slider animation state (path culling, animation variables, etc.)
	 * Updates JAnimatedText's root.
	 */
	public static Task createViewportUpdateTask(final Editor editor) {
		return new Task("Updating viewports", "editor") {
			@Override
			public void run() {

				// Works on whatever root the animated text currently holds and does nothing while
				// it holds none.
				AnimatedRoot root = editor.getAnimatedText().getRoot();
				if (root == null)
					return;
				// The first cull uses the current viewports. Viewports and foci are then refreshed
				// so the closest-child and motion lookups in the scroll helpers use current
				// geometry.
				root.removeChildrenOutsideViewport(false);
				root.setViewports(editor.getCodeViewport(), editor.getRenderedViewport());   
				root.setFoci(editor.getCodeFocus(), editor.getRenderedFocus());

				// T below .5 means the code side dominates, so only a code-side change scrolls the
				// rendered view; at .5 or above, only a rendered-side change scrolls the code
				// view. With T = 0.3 and both flags set, only minimizeScrollingToRendered runs.
				if (editor.isCodeToRenderedStabilizationNeeded()) // Code side changed
					if (editor.getAnimatedText().getT() < .5) // Still displaying code
						minimizeScrollingToRendered(editor);
				if (editor.isRenderedToCodeStabiliationNeeded()) // Rendered side changed
					if (editor.getAnimatedText().getT() >= .5) // Still displaying rendered
						minimizeScrollingToCode(editor);

				// Viewports are read again because the scroll above may have moved one side; the
				// second cull and the path computation then use the final positions.
				root.setViewports(editor.getCodeViewport(), editor.getRenderedViewport());
				root.removeChildrenOutsideViewport(true);
				root.computeAnimationPaths();
				// Flags are cleared whether or not a scroll happened, so each change triggers at
				// most one stabilization.
				editor.setRenderedToCodeStabilizationNeeded(false);
				editor.setCodeToRenderedStabilizationNeeded(false);
			}
		};
	}

	/**
	 * Scrolls the rendered component so that it shows where the code viewport content moves to, 
	 * following the child closest to the code focus if possible, otherwise the average viewport motion.
	 */
	public static void minimizeScrollingToRendered(Editor editor) {
		Point2D motion = null;
		JAnimatedText animatedText = editor.getAnimatedText();

		Rectangle codeFocus = editor.getCodeFocus();
		// Prefers the motion of the animated child nearest the center of the code focus, provided
		// that child is inside the viewport. With no focus, no child, or a child outside the
		// viewport, it falls back to the average viewport motion.
		if (codeFocus != null) {
			AnimatedNode closestChild = animatedText.getClosestChild(0, new Point2D.Double(codeFocus.getCenterX(), codeFocus.getCenterY()), false, true, false);
			if (closestChild != null && animatedText.getRoot().isChildInsideViewport(0, closestChild))
				motion = animatedText.getRoot().getChildMotion(0, 1, closestChild, false);
		}
		if (motion == null)
			motion = animatedText.getAverageViewportMotion(0, 1, true, false, false);

		Rectangle viewPort = editor.getCodeViewport();
		// The code viewport is shifted by the motion, truncated toward zero, and the rendered
		// component scrolls just enough to show it: viewport (0, 400, 600, 300) with motion (20,
		// -150.7) becomes (20, 250, 600, 300).
		viewPort.translate((int)motion.getX(), (int)motion.getY());
		editor.getRenderedComponent().scrollRectToVisible(viewPort);
	}
	/**
	 * Scrolls the code component so that it shows where the rendered viewport content moves to, 
	 * using the average viewport motion.
	 */
	public static void minimizeScrollingToCode(Editor editor) {

		// There is no focus lookup in this direction; only the average motion, with the side
		// arguments reversed (1, 0), is used.
		Point2D motion = editor.getAnimatedText().getAverageViewportMotion(1, 0, true, false, false);

		Rectangle viewPort = editor.getRenderedViewport();
		viewPort.translate((int)motion.getX(), (int)motion.getY());
		editor.getCodeComponent().scrollRectToVisible(viewPort);
	}
	
	/**
	 * Sets a border with the specified color and horizontal and vertical padding to a component.
	 */
	static public void setBorder(JComponent component, int hPadding, int vPadding, Color color) {
		// A null component is ignored. The matte border takes top, left, bottom and right, so
		// hPadding 4 and vPadding 2 give 2 pixels above and below and 4 at the left and right.
		if (component == null)
			return;
		component.setBorder(BorderFactory.createMatteBorder(vPadding, hPadding, vPadding, hPadding, color));
	}

	/**
	 * Adds an animation listener that resumes animation prerendering once no animation is running, 
	 * and updates the component layers when the slider position changes.
	 */
	public static void addAnimationListener(final Editor editor) {
		// Runs on every animation timer event. Once no AnimatedFloat is animating, the
		// prerendering paused by glimpse is resumed; component layers are updated only when
		// Tchanged() reports a change.
		AnimationTimer.addListener(new AnimationListener() {
			@Override
			public void animateEvent() {
				if (!AnimatedFloat.needsAnimation())
					editor.getAnimatedText().pauseAnimationPrerendering(false);
				if (!editor.getAnimatedText().Tchanged())
					return;

				editor.updateComponentLayers(editor.getAnimatedText().getT());
			}
		});
	}
	
	/**
	 * Adds the following listeners to the code component:<ul>
	 *   <li> Document listener that schedules the first code rendering task and formats the code later (if enabled). 
	 *   <li> Caret listener that schedules the viewport update task when the caret moves.
	 * </ul>
	 */
	public static void addCodeComponentListeners(final Editor editor) {
		// Insertions and removals schedule the first code-rendering task; per the scheduler's
		// contract, the rendering tasks go on to schedule the later tasks.
		editor.getCodeComponent().getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				editor.getScheduler().codeRenderingTasks[0].schedule();  
				// Formatting is deferred because a Swing document may not be modified from inside
				// its own listener notification.
				if (dynamicSyntaxHighlighting)
					formatCodeLater(editor);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				editor.getScheduler().codeRenderingTasks[0].schedule();  
				if (dynamicSyntaxHighlighting) 
					formatCodeLater(editor);
			}

			// Attribute-only changes, such as those formatCode makes, arrive here; ignoring them
			// keeps formatting from rescheduling rendering or formatting again.
			@Override
			public void changedUpdate(DocumentEvent e) {
				// Ignore
			}
		});

		editor.getCodeComponent().addCaretListener(new CaretListener() {
			// Each listener instance remembers the last caret position that triggered an update.
			int lastDotPos = 0;

			@Override
			public void caretUpdate(CaretEvent e) {
				// Skips hidden components, position 0 and repeated positions. Position 0 does not
				// update lastDotPos, so after a move to 12, moving 12 → 0 → 12 triggers nothing
				// more.
				if (((JComponent)e.getSource()).isVisible() && e.getDot() != 0 && e.getDot() != lastDotPos) {
					editor.setCodeToRenderedStabilizationNeeded(true);
					editor.getScheduler().viewportUpdateTask.schedule();  
					lastDotPos = e.getDot();
				}
			}
		}); 
	}
	
	/**
	 * Does nothing.
	 */
	public static void removeCodeComponentListeners(Editor editor) {
	};
	
	/**
	 * Schedules the code to be formatted on the Swing event dispatch thread.
	 */
	public static void formatCodeLater(final Editor editor) { 
		// invokeLater queues the call on the event dispatch thread, so it runs after the current
		// document notification has finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				formatCode(editor);
			}
		});
	}
	
	/**
	 * Creates a scroll pane with a change listener that invokes the viewport update task. 
	 */
	public static JScrollPane addScrollpaneToRendered(final Editor editor) {
		JScrollPane scrollPane = new JScrollPane(editor.getRenderedComponent());
		// Any change to the scroll pane's viewport, whether scrolling or resizing, marks the
		// rendered side as changed and schedules a viewport update, which may then scroll the code
		// side to follow.
		scrollPane.getViewport().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				editor.setRenderedToCodeStabilizationNeeded(true);
				editor.getScheduler().viewportUpdateTask.schedule();
			}
		});
		return scrollPane;
	}

	/** 
	 * Formats the code based on the document content type: LaTeX and HTML respectively supported. 
	 */
	public static void formatCode(Editor editor) {

		JTextComponent component = editor.getCodeComponent(); 
		// Only "text/html" and "latex" trigger highlighting; any other type leaves the whole text
		// in codeDefaultStyle after the reset below.
		String type = editor.getContentType();

		// Plain documents carry no character attributes, so nothing is done for them.
		if (component.getDocument() instanceof StyledDocument == false)
			return;

		StyledDocument doc = (StyledDocument)component.getDocument();
		int codeSize = doc.getLength();
		// Every character is first reset to the default code style with replace set, so
		// highlighting left over from earlier edits is cleared before the scan.
		doc.setCharacterAttributes(0, codeSize, codeDefaultStyle, true);

		String text = null;
		try {
			text = doc.getText(0, codeSize);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Single left-to-right pass. Because each call replaces attributes, a later match
		// overwrites the styles of an earlier one: in "{\bf x}" the brace body first gets
		// codeCommandStyle, then "\bf" is set to codeCommandStyle2.
		for (int i = 0; i < codeSize; i++) {
			char c = text.charAt(i);
			// HTML tag: the angle brackets get codeCommandStyle2 and the tag body gets
			// codeCommandStyle. For "<b>" at index 0, j stops at 2, so '<' and '>' get the bracket
			// style and 'b' gets the command style; for "<>" the body is empty and only the
			// brackets are styled.
			if (c == '<' && type.equals("text/html")) {
				int j = i + 1;
				while (j < codeSize) {
					if (text.charAt(j) != '>') 
						j++;
					else 
						break;
				}
				doc.setCharacterAttributes(i, 1, codeCommandStyle2, true);
				if (j > i+1)
					doc.setCharacterAttributes(i+1, j-i-1, codeCommandStyle, true);
				doc.setCharacterAttributes(j, 1, codeCommandStyle2, true);
			}
			// LaTeX command: the backslash and the letters and digits after it take
			// codeCommandStyle2. In "\section{Intro}", j stops at the '{' at index 8, so indices 0
			// to 7 are styled.
			if (c == '\\' && type.equals("latex")) {
				int j = i + 1;
				while (j < codeSize) {
					if (Character.isLetterOrDigit(text.charAt(j))) 
						j++;
					else 
						break;
				}
				doc.setCharacterAttributes(i, j-i, codeCommandStyle2, true);
			}
			// Braced group, styled the same way as an HTML tag; continuing the example, '{' at 8
			// and '}' at 14 get codeCommandStyle2, and "Intro" (indices 9 to 13) gets
			// codeCommandStyle.
			if (c == '{' && type.equals("latex")) {
				int j = i + 1;
				while (j < codeSize) {
					if (text.charAt(j) != '}') 
						j++;
					else 
						break;
				}
				doc.setCharacterAttributes(i, 1, codeCommandStyle2, true);
				if (j > i+1)
					doc.setCharacterAttributes(i+1, j-i-1, codeCommandStyle, true);
				doc.setCharacterAttributes(j, 1, codeCommandStyle2, true);
			}
			// Bracketed options use the same bracket-and-body styling as braces.
			if (c == '[' && type.equals("latex")) {
				int j = i + 1;
				while (j < codeSize) {
					if (text.charAt(j) != ']') 
						j++;
					else 
						break;
				}
				doc.setCharacterAttributes(i, 1, codeCommandStyle2, true);
				if (j > i+1)
					doc.setCharacterAttributes(i+1, j-i-1, codeCommandStyle, true);
				doc.setCharacterAttributes(j, 1, codeCommandStyle2, true);
			}

			// LaTeX comments - outside commands
			if (c == '%' && type.equals("latex")) {
				// A comment runs from '%' to the newline, or to the end of the text, in
				// codeCommentStyle, overriding styles set earlier, including those of a brace
				// group it starts inside.
				int j = i + 1;
				while (j < codeSize) {
					if (text.charAt(j) != '\n') 
						j++;
					else 
						break;
				}
				doc.setCharacterAttributes(i, j-i, codeCommentStyle, true);
				// Jumping to the newline, followed by the loop increment, skips the comment body,
				// so characters such as '{' inside it are never styled as markup.
				i = j;
			}
		}
	}

}
