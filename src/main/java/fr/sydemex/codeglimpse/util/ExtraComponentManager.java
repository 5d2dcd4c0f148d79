/*
 * Lets a container show named overlay components in place of its normal content. The constructor
 * wraps the container's current layout in ExtraLayoutManager, or ExtraLayoutManager2 when that
 * layout is a LayoutManager2, and hands it the same extras list the manager edits, so add and
 * remove reach the layout directly. showExtraComponent hides the other children and shows one
 * extra, or, given null or a component that is not an extra, restores the other children and hides
 * every extra.
 */
package fr.sydemex.codeglimpse.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;

public class ExtraComponentManager {
	private final Container target;
	private Component defaultFocusedComponent;
	private ArrayList<Component> extraComponents = new ArrayList<Component>();
	private Hashtable<String, Component> extraComponentNames = new Hashtable<String, Component>();
	private Component visibleExtraComponent = null;

	public ExtraComponentManager(Container target) {
		this.target = target;

		target.requestFocus();
		// The component focused here gets focus back each time the normal view is restored in
		// showExtraComponent.
		defaultFocusedComponent = KeyboardFocusManager
				.getCurrentKeyboardFocusManager().getFocusOwner();

		LayoutManager oldLayout = target.getLayout();
		ExtraLayoutManager newLayout;
		// Keeping the LayoutManager2 interface lets constraint-based layouts still receive
		// constraints and answer alignment and maximum-size queries.
		if (oldLayout instanceof LayoutManager2) {
			newLayout = new ExtraLayoutManager2((LayoutManager2) oldLayout,
					extraComponents);
		} else {
			newLayout = new ExtraLayoutManager(oldLayout, extraComponents);
		}
		target.setLayout(newLayout);
	}

	public void add(String name, Component component) {
		// The list must be updated before target.add, because the container then calls the
		// layout's addLayoutComponent, which registers the component with the old layout only if
		// it is not yet in the list. Reusing a name replaces its table entry, but the earlier
		// component stays in the list and the container.
		this.extraComponents.add(component);
		this.extraComponentNames.put(name, component);
		target.add(component);
		target.validate();
	}

	public void remove(String name, Component component) {
		this.extraComponents.remove(component);
		this.extraComponentNames.remove(name);
		target.remove(component);
		target.validate();
	}

	public Component getExtraComponent(String name) {
		return extraComponentNames.get(name);
	}

	public void showExtraComponent(String name, boolean recursiveHiding) {
		showExtraComponent(getExtraComponent(name), recursiveHiding);
	}

	public void showExtraComponent(Component component, boolean recursiveHiding) {
		// An unknown name gives null from getExtraComponent, so it falls to the else branch and
		// restores the normal view.
		if (component != null && extraComponents.contains(component)) {
			// The chosen extra is exempt from the hiding pass over the target's children.
			final ArrayList<Component> exception = new ArrayList<Component>();
			exception.add(component);
			setAllChildrenVisible(target, exception, false, recursiveHiding);
			component.setVisible(true);
			if (recursiveHiding && component instanceof Container) {
				// Descendants hidden by an earlier recursive call are made visible again.
				setAllChildrenVisible((Container) component, null, true, true);
			}
			visibleExtraComponent = component;
			component.requestFocus();
		} else {
			// Extras are exempt from being shown here and are then hidden one by one in the loop
			// below.
			setAllChildrenVisible(target, extraComponents, true,
					recursiveHiding);
			for (Component extra : extraComponents) {
				extra.setVisible(false);
				if (recursiveHiding && extra instanceof Container) {
					setAllChildrenVisible((Container) extra, null, false, true);
				}
			}
			visibleExtraComponent = null;
			if (defaultFocusedComponent != null) {
				defaultFocusedComponent.requestFocus();
			}
		}
	}

	public Component getVisibleExtraComponent() {
		return visibleExtraComponent;
	}

	/**
	 * Exceptions are checked only among the direct children; the recursive calls pass null, so
	 * nested children are all set.
	 */
	protected static void setAllChildrenVisible(Container container,
			ArrayList<Component> exceptions, boolean visible,
			boolean recursive) {
		for (Component c : container.getComponents()) {
			if (exceptions == null || !exceptions.contains(c)) {
				c.setVisible(visible);
				if (c instanceof Container && recursive) {
					setAllChildrenVisible((Container) c, null, visible, true);
				}
			}
		}
	}

	// Delegates to the original layout and stretches the extra components
	// over the whole container.
	static class ExtraLayoutManager implements LayoutManager {

		LayoutManager oldLayout;
		ArrayList<Component> extras;

		public ExtraLayoutManager(LayoutManager oldLayout,
				ArrayList<Component> extras) {
			this.oldLayout = oldLayout;
			this.extras = extras;
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
			if (!extras.contains(comp))
				oldLayout.addLayoutComponent(name, comp);
		}

		@Override
		public void layoutContainer(Container parent) {
			oldLayout.layoutContainer(parent);
			for (Component c : extras) {
				// The old layout runs first, so these bounds win: each extra is placed at 0,0 with
				// the parent's full size, e.g. 0,0,800,600 in an 800×600 parent.
				c.setBounds(new Rectangle(parent.getSize()));
			}
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return oldLayout.minimumLayoutSize(parent);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return oldLayout.preferredLayoutSize(parent);
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			if (!extras.contains(comp))
				oldLayout.removeLayoutComponent(comp);

		}

	}

	static class ExtraLayoutManager2 extends ExtraLayoutManager implements
			LayoutManager2 {

		LayoutManager2 oldLayoutv2;

		public ExtraLayoutManager2(LayoutManager2 oldLayout,
				ArrayList<Component> extras) {
			super(oldLayout, extras);
			this.oldLayoutv2 = oldLayout;
		}

		@Override
		public void addLayoutComponent(Component comp, Object constraints) {
			if (!extras.contains(comp))
				oldLayoutv2.addLayoutComponent(comp, constraints);
		}

		@Override
		public float getLayoutAlignmentX(Container target) {
			return oldLayoutv2.getLayoutAlignmentX(target);
		}

		@Override
		public float getLayoutAlignmentY(Container target) {
			return oldLayoutv2.getLayoutAlignmentY(target);
		}

		@Override
		public void invalidateLayout(Container target) {
			oldLayoutv2.invalidateLayout(target);
		}

		@Override
		public Dimension maximumLayoutSize(Container target) {
			return oldLayoutv2.maximumLayoutSize(target);
		}

	}
}
