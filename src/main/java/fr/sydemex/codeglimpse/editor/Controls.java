/*
 * A floating window of three titled panels that adjusts one shared Editor: width and height fields
 * with a Set button, an animation speed slider and a render zoom slider. The frame registers
 * itself as a component listener on the editor, so any resize, including one caused by Set, writes
 * the new size back into the fields. Each slider pushes its value into the editor on every change,
 * with no separate apply step.
 */
package fr.sydemex.codeglimpse.editor;

import fr.sydemex.codeglimpse.util.pdf.gui.AbstractPDFView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Controls extends JFrame implements ComponentListener {

	final Editor editor;
	
	JTextField w;
	JTextField h;

	public Controls(final Editor editor) {
		super("Editor Controls");
		
		this.editor = editor;
		// Registration lets componentResized keep the width and height fields in step with the
		// editor's real size.
		editor.addComponentListener(this);

		w = new JTextField("" + editor.getWidth());
		h = new JTextField("" + editor.getHeight());
		w.setColumns(4);
		h.setColumns(4);
		// The verifier holds focus in a field until its text parses as an int; negative numbers
		// still pass here.
		w.setInputVerifier(new IntVerifier());
		h.setInputVerifier(new IntVerifier());
		
		setLayout(new GridLayout(0, 1));
		add(new JPanel() { {
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Editor Size", TitledBorder.LEFT, TitledBorder.TOP));
			add(w);
			add(new JLabel("x"));
			add(h);
			add(new JButton("Set") { {
				addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						int w_ = Integer.parseInt(w.getText());
						int h_ = Integer.parseInt(h.getText());
						
						// Non-positive sizes fall back to 10, so entering 0 x 300 resizes the
						// editor to 10 x 300.
						w_ = w_ > 0 ? w_ : 10;
						h_ = h_ > 0 ? h_ : 10;
						
						editor.setSize(w_, h_);
					}
				});
			}});
		}});
		add(new JPanel() { {
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Animation Speed", TitledBorder.LEFT, TitledBorder.TOP));
			// Slider units are tenths of speed: the default 10 gives 1.0 and the maximum 30 gives
			// 3.0.
			add(new JSlider(0, 30, 10) { {
				Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
				int i;
				// Only multiples of 10 get a label, giving 0.0, 1.0, 2.0 and 3.0.
				for (i=0; i<=30; i++) {
					if (i % 10 == 0)
						labels.put(i, new JLabel("" + (i / 10f)));
				}
				setLabelTable(labels);
				setMajorTickSpacing(10);
				setMinorTickSpacing(1);
				setPaintTicks(true);
				// Snapping to the minor spacing of 1 restricts speed to steps of 0.1.
				setSnapToTicks(true);
				setPaintLabels(true);
				addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						editor.setNormalAnimationSpeed(getValue() / 10f);
						// The prerendering task is rescheduled after every speed change, so
						// prerendering runs again with the new speed.
						editor.getScheduler().animationPrerenderingTask.schedule();
					}
				});
			}}, BorderLayout.CENTER);
		}});
		add(new JPanel() { {
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK), "Render View Zoom", TitledBorder.LEFT, TitledBorder.TOP));
			// Slider units are hundredths of zoom: 0 to 3.5, with 1.0 as the default.
			add(new JSlider(0, 350, 100) { {
				Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
				int i;
				// Labels fall only on multiples of 100, so 3.5 at the top of the range gets no
				// label.
				for (i=0; i<=350; i++) {
					if (i % 100 == 0)
						labels.put(i, new JLabel("" + (i / 100f)));
				}
				setLabelTable(labels);
				setMajorTickSpacing(50);
				// Snapping to the minor spacing of 5 gives zoom steps of 0.05.
				setMinorTickSpacing(5);
				setPaintTicks(true);
				setSnapToTicks(true);
				setPaintLabels(true);
				addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						// Only a rendered component that is an AbstractPDFView receives the zoom;
						// any other component just prints the requested value.
						if (AbstractPDFView.class.isInstance(editor.getRenderedComponent()))
							((AbstractPDFView) editor.getRenderedComponent()).setZoom(getValue() / 100.0);
						else
							System.out.println("TODO: set render zoom to " + (getValue() / 100f));
					}
				});
			}}, BorderLayout.CENTER);
		}});
		
		// Packing sizes the frame to the preferred sizes of its three panels.
		pack();
	}

	@Override
	public void componentResized(ComponentEvent e) {
		w.setText("" + editor.getWidth());
		h.setText("" + editor.getHeight());
	}
	@Override public void componentShown(ComponentEvent e) {}
	@Override public void componentHidden(ComponentEvent e) {}
	@Override public void componentMoved(ComponentEvent e) {}

	/**
	 * Accepts any text that Integer.parseInt takes; blank text, decimals and values outside the
	 * int range fail.
	 */
	class IntVerifier extends InputVerifier {
		@Override
		public boolean verify(JComponent input) {
			JTextField tf = (JTextField) input;
			boolean ok = true;
			try {
				Integer.parseInt(tf.getText());
			} catch (NumberFormatException e) {
				ok = false;
			}
			return ok;
		}
	}
}
