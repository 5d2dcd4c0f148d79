package fr.sydemex.codeglimpse.editor;

import fr.sydemex.codeglimpse.Constants;
import fr.sydemex.codeglimpse.animatedtext.JAnimatedText;
import fr.sydemex.codeglimpse.animators.Animator;
import fr.sydemex.codeglimpse.animators.TextComponentInspector;
import fr.sydemex.codeglimpse.scheduler.JGlimpseStatus;
import fr.sydemex.codeglimpse.scheduler.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * An editor frame made of a code panel, an animated text panel and a panel for the
 * rendered view of the code, stacked in a layered pane. Subclasses provide the rendered
 * component and the animator.
 */
public abstract class SimpleEditor extends JFrame implements Editor {
	
	/** the panel showing the raw code */
	private final JEditorPane codeComponent;
	
	/** the scroll pane displaying the code */
	private final JScrollPane codePane;
	
	/** the scroll pane displaying the rendered view of the code */
	private final JScrollPane renderedPane;
	
  /** the animation panel holding the animated text and its slider */
	private final JPanel animPanel;
	
  /** the animation slider on the animation panel */
	private final JSlider animSlider;

  /** the animated text component shown on the animation panel */
	private final JAnimatedText anim;

  /** a layered pane that contains the codePane, the animPanel and the renderedPane */
	private final JLayeredPane layered;
	
	/** the example menu in the menu bar */
	private JMenu exampleMenu;
	
  /** the status bar */
	private final JGlimpseStatus status;
	
	/** the control panel */
	private final Controls controls;
	
	/** the glimpse scheduler */
	private EditorCommons.EditorScheduler scheduler;
	
  /** the component preparation task */
	private Task componentPreparationTask;
	
	/** the viewport update task */
	private Task viewportUpdateTask;

	/** the box for selecting the font name */
	private JComboBox fontName;
	
	/** the spinner for the font size */
	protected JSpinner fontSize;
	
	/** true iff code-to-rendered stabilization is needed */
	private boolean stabilizeToRendered = false;
	
	/** true iff rendered-to-code stabilization is needed */
	private boolean stabilizeToCode = false;
	
	/** the normal (non-slow) animation speed */
	private float normalAnimationSpeed = 1;

  /** true iff the animation panel gets its own column (manipulated by expandAnimationPanel()) */
	private boolean expandAnimPanel = false;

	/** true iff the rendered component gets its own column (manipulated by expandRenderedComponent()) */
	private boolean expandRenderedTextComponent = false;
	
	/** true iff this component has been painted */
	boolean painted = false;

	/**
	 * Instantiate a new editor.
	 */
	public SimpleEditor() {
		super("CodeGlimpse Demo");

		// Code Component
		codeComponent = new JEditorPane();
		codeComponent.setContentType("text/plain");
		// A styled kit lets the EditorCommons styles be applied while the content stays plain
		// text.
		StyledEditorKit kit = new StyledEditorKit();
		codeComponent.setEditorKit(kit);
		// Makes the kit write "\n" line ends regardless of the platform separator.
		codeComponent.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
		codeComponent.setFont(Constants.CODE_FONT);
		if (codeComponent != null) {
			codePane = new JScrollPane(codeComponent);
			codePane.getViewport().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					setCodeToRenderedStabilizationNeeded(true);
					viewportUpdateTask.schedule();
				}
			});
		} else {
			codePane = null;
		}
		EditorCommons.setBorder(codeComponent, 30, 10, Color.white);

		// the pane for the rendered code
		renderedPane = EditorCommons.addScrollpaneToRendered(this); 

		// Layered Pane
		layered = new JLayeredPane() {
			@Override
			public void doLayout() {
				super.doLayout();
				int cols = getCols();
				int w = getWidth();
				int h = getHeight();
				int x = 0;
				// Panels share one column unless expanded. For example, w = 900 with both flags
				// set gives cols = 3, so the code pane is at x = 0, the animation panel at 300 and
				// the rendered pane at 600, each 300 wide. Without expansion the panels overlap at
				// x = 0 and only the stacking order decides which one is seen.
				codePane.setBounds(x, 0, w / cols, h);
				if (expandAnimPanel) {
					x += w / cols;
				}
				animPanel.setBounds(x, 0, w / cols, h);
				if (expandRenderedTextComponent) {
					x += w / cols;
				}
				renderedPane.setBounds(x, 0, w / cols, h);
			}
			@Override
			public boolean isOptimizedDrawingEnabled() {
				// Children overlap when not expanded, so Swing must not assume they can be painted
				// independently.
				return false;
			}
		};
		// With no layout manager, the doLayout override above is the only thing that sizes the
		// three panels.
		layered.setLayout(null);

		// Animations
		anim = new JAnimatedText();
		animPanel = new JPanel();
		animPanel.setLayout(new BorderLayout());

		animSlider = new JSlider(0, 1000);
		animSlider.setValue(0);
		animSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Maps the slider range 0..1000 onto t in [0, 1]; for example 250 gives t = 0.25.
				anim.setT(animSlider.getValue() / 1000.0);
			}
		});
		animPanel.add(anim, BorderLayout.CENTER);
		animPanel.add(animSlider, BorderLayout.SOUTH);
		
		// Borders
		EditorCommons.setBorder(codePane, 2, 2, Color.gray);
		EditorCommons.setBorder(animPanel, 2, 2, Color.gray);
		EditorCommons.setBorder(renderedPane, 2, 2, Color.gray);

		// Add components
		layered.add(renderedPane, JLayeredPane.DEFAULT_LAYER);
		layered.add(animPanel, JLayeredPane.DEFAULT_LAYER);
		if (codeComponent != null) {
			layered.add(codePane, JLayeredPane.DEFAULT_LAYER);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(layered, BorderLayout.CENTER);

		// Starts with the code pane in front, as for t = 0.
		updateComponentLayers(0);

		// Mechanisms
		scheduler = EditorCommons.createScheduler(this);
		status = new JGlimpseStatus(scheduler);
		getContentPane().add(status, BorderLayout.SOUTH);

		// User Interface
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		panel.add(new JLabel("Font Name: "));
		fontName = new JComboBox();
		fontName.addItem("Courier");
		fontName.addItem("Helvetica");
		fontName.addItem("Lucida Console");
		fontName.setSelectedItem(Constants.CODE_FONT.getName());
		fontName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires both DESELECTED and SELECTED events, so filtering keeps
				// updateStyles to one run per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					updateStyles();
				}
			}
		});
		panel.add(fontName);
		panel.add(new JLabel("Font Size: "));
		// Sizes run from 10 to 25 in steps of 1. SpinnerNumberModel throws
		// IllegalArgumentException if the initial font size falls outside that range.
		fontSize = new JSpinner (new SpinnerNumberModel(Constants.CODE_FONT.getSize(), 10, 25, 1));
		fontSize.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateStyles();
			}
		});
		panel.add(fontSize);
		getContentPane().add(panel,BorderLayout.NORTH);
		controls = new Controls(this);
		

		// example menu in the menubar
		exampleMenu = new JMenu("Examples");
		setJMenuBar(EditorCommons.createMenuBar(this, exampleMenu));

		EditorCommons.addGlimpseShortcut(this);
		EditorCommons.addAnimationListener(this);
		EditorCommons.addCodeComponentListeners(this);
	}
	
	/**
	 * Update the styles in the code component according to the selected font family and size.
	 */
	protected void updateStyles() {
		StyleConstants.setFontFamily(EditorCommons.codeDefaultStyle, (String) fontName.getSelectedItem());
		// The model was built from int values, so getValue returns an Integer.
		StyleConstants.setFontSize(EditorCommons.codeDefaultStyle, (Integer) fontSize.getValue());
		StyleConstants.setFontFamily(EditorCommons.codeCommandStyle, (String) fontName.getSelectedItem());
		StyleConstants.setFontSize(EditorCommons.codeCommandStyle, (Integer) fontSize.getValue());
		StyleConstants.setForeground(EditorCommons.codeCommandStyle, new Color(0.1f, 0.1f, 0.65f));
		StyleConstants.setBold(EditorCommons.codeCommandStyle, true);
		StyleConstants.setFontFamily(EditorCommons.codeCommandStyle2, (String) fontName.getSelectedItem());
		StyleConstants.setFontSize(EditorCommons.codeCommandStyle2, (Integer) fontSize.getValue());
		StyleConstants.setForeground(EditorCommons.codeCommandStyle2, new Color(0, 0.3f, 0));
		StyleConstants.setFontFamily(EditorCommons.codeCommentStyle, (String) fontName.getSelectedItem());
		StyleConstants.setFontSize(EditorCommons.codeCommentStyle, (Integer) fontSize.getValue());
		StyleConstants.setForeground(EditorCommons.codeCommentStyle, new Color(0.5f, 0, 0));
		
		EditorCommons.formatCode(this);
		repaint();
		// Reformatting is followed by scheduling the animator's first task, which requires
		// getAnimator to return at least one task.
		getAnimator().getTasks()[0].schedule();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Task getComponentPreparationTask() {
		// Created on first request and reused afterwards.
		if (componentPreparationTask == null) {
			componentPreparationTask = EditorCommons.createComponentPreparationTask(this);
		}
		return componentPreparationTask;
	}

	/**
	 * {@inheritDoc}
	 */
	public Task getViewportUpdateTask() {
		if (viewportUpdateTask == null) {
			viewportUpdateTask = EditorCommons.createViewportUpdateTask(this);
		}
		return viewportUpdateTask;
	}

	/**
	 * {@inheritDoc}
	 */
	public JMenu getExampleMenu() {
		return exampleMenu;
	}

	/**
	 * {@inheritDoc}
	 */
	public void expandAnimationPanel(boolean b) {
		// The column count is read before the flag changes so updateLayout receives the previous
		// count.
		int cols = getCols();
		expandAnimPanel = b;
		updateLayout(cols);
	}

	/**
	 * {@inheritDoc}
	 */
	public void expandRenderedComponent(boolean b) {
		int cols = getCols();
		expandRenderedTextComponent = b;
		updateLayout(cols);
	}

	/**
	 * Returns the number of columns currently laid out side by side.
	 */
	protected int getCols() {
		return 1
				+ (expandAnimPanel ? 1 : 0) 
				+ (expandRenderedTextComponent ? 1 : 0);
	}

	/**
	 * Resizes the frame in proportion to the change in column count and restacks the layers.
	 */
	protected void updateLayout(int previousCols) {
		// Scales the frame width by the new column count over the old one. For example, 600 wide
		// going from 1 to 2 columns becomes 1200. The height is kept.
		setSize((int) (((float) (getWidth() * getCols())) / previousCols), getHeight());
		updateComponentLayers(anim.getT());
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateComponentLayers(double t) {
		boolean expand = expandAnimPanel;
		// The slider is shown only while the animation panel has its own column.
		if (expand != animSlider.isVisible()) {
			animSlider.setVisible(expand);
		}
		int codeLayer;
		int animLayer;
		int renderedLayer;
		// Within the single DEFAULT_LAYER, a lower position is nearer the front. At t = 0 the code
		// pane is in front, at t = 1 the rendered pane is, and for any t in between the animation
		// panel is. The exact comparisons mean only the end values of t show a static pane.
		if (t == 0) {
			codeLayer = 0;
			animLayer = 1;
			renderedLayer = 2;
		} else if (t == 1) {
			codeLayer = 2;
			animLayer = 1;
			renderedLayer = 0;
		} else {
			codeLayer = 2;
			animLayer = 0;
			renderedLayer = 1;
		}
		// Positions are changed only when they differ, so repeated calls with the same t leave the
		// stacking untouched.
		if ((codePane != null) && (layered.getPosition(codePane) != codeLayer)) {
			layered.setPosition(codePane, codeLayer);
		}
		if (layered.getPosition(renderedPane) != renderedLayer) {
			layered.setPosition(renderedPane, renderedLayer);
		}
		if (layered.getPosition(animPanel) != animLayer) {
			layered.setPosition(animPanel, animLayer);
		}
		if ((t == 0) && (codeComponent != null)) {
			// Keyboard focus goes to the code only when it is the pane in front.
			codeComponent.requestFocus();
		}
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The flag makes the delayed start happen on the first paint only. The single-shot 500 ms
		// timer then starts the scheduler and the first code rendering task.
		if (!painted) {
			painted = true;
			if (!scheduler.isRunning()) {
				Timer timer = new Timer(500, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						scheduler.start();
						scheduler.codeRenderingTasks[0].schedule();
					}
				});
				timer.setRepeats(false);
				timer.start();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Rectangle getCodeViewport() {
		if (codeComponent == null) {
			// Falls back to the rendered viewport when there is no code component.
			return getRenderedViewport();
		} else {
			Rectangle r = new Rectangle(codePane.getViewport().getViewRect());
			// Shifts the view rectangle by the code component's insets, which include the border
			// set above, so the result is in text coordinates.
			r.translate(-codeComponent.getInsets().left, -codeComponent.getInsets().top);
			return r;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Rectangle getRenderedViewport() {
			Rectangle r = new Rectangle(renderedPane.getViewport().getViewRect());
			r.translate(-getRenderedComponent().getInsets().left, -getRenderedComponent().getInsets().top);
			return r;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Rectangle getCodeFocus() {
		return TextComponentInspector.getCaretBounds(getCodeComponent());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setNormalAnimationSpeed(float normalAnimationSpeed) {
		// Only speeds in (0, 3] are accepted; other values are ignored. An accepted value also
		// leaves slow mode.
		if (normalAnimationSpeed > 0f && normalAnimationSpeed <= 3f) {
			this.normalAnimationSpeed = normalAnimationSpeed;
			setSlowAnimation(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSlowAnimation(boolean slow) {
		// Slow mode runs at one fifth of the normal speed, for example 1 becomes 0.2.
		anim.setSpeed(slow ? (normalAnimationSpeed / 5f) : normalAnimationSpeed);
	}

	/**
	 * {@inheritDoc}
	 */
	public JTextComponent getCodeComponent() {
		return codeComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean animationPanelExpanded() {
		return expandAnimPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public JAnimatedText getAnimatedText() {
		return anim;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public abstract Animator getAnimator();
	
	/**
	 * {@inheritDoc}
	 */
	public Controls getControlPanel() {
		return controls;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public EditorCommons.EditorScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean renderedComponentExpanded() {
		return expandRenderedTextComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCodeToRenderedStabilizationNeeded(boolean value) {
		stabilizeToRendered = value;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRenderedToCodeStabilizationNeeded(boolean value) {
		stabilizeToCode = value;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCodeToRenderedStabilizationNeeded() {
		return stabilizeToRendered;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRenderedToCodeStabiliationNeeded() {
		return stabilizeToCode;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract JComponent getRenderedComponent();
	
	/**
	 * {@inheritDoc}
	 */
	public abstract Rectangle getRenderedFocus();

	/**
	 * {@inheritDoc}
	 */
	public abstract Task[] getCodeRenderingTasks();
}
