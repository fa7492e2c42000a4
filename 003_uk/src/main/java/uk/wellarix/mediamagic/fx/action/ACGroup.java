package uk.wellarix.mediamagic.fx.action;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ListBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import uk.wellarix.mediamagic.core.utils.Exceptions;
import uk.wellarix.mediamagic.fx.control.RequestFocuseDisabled;
import uk.wellarix.mediamagic.util.MCollections2;

/**
 * <p>
 * AC Group contains other AC, it can contain as few as 1 item (used to signify just text). 
 * It can also be empty (used to group ACs together)    
 * Groups are rendered differently to AC
 * If an AC group is blank it is not rendered. This is to allow groupings to exists using Flow
 * </p>
 * <t>{@link ACGroup} is a blank Node, it is available to Flow if
 * RegisterFlowCommand or has an action</br>
 * <t> If not Blank it is: </br>
 * <t><t>a MenuButton if it is for a ToolBar;</br>
 * <t><t> or a Menu for a MenuBar
 * 
 * @param <ID>
 *            ID for this group
 * @param <P>
 *            Parent type for this group
 * @param <Self>
 *            Self type for this group
 */
public class ACGroup<ID, P extends AC<?, ?>, Self extends ACGroup<ID, P, Self>> extends AC<ID, Self>
		implements Observable {
	// PROPERTIES
	// -------------------------------------------------------------
	private P parent; // reference to the parent group (or null)
	/**
	 * Child actions in insertion order. This order is the display order in tool bars and menus.
	 */
	private final ObservableList<AC<?, ?>> commands = FXCollections.observableArrayList();
	InvalidationListener invalidationListener; // invalidate listeners
	boolean valid; // is still valid?

	// CONSTRUCTORS
	// -------------------------------------------------------------
	public ACGroup(ID id, P parent) {
		super(id);
		this.parent = parent;
	}

	// -------------------------------------------------------------
	public void clear() {
		commands.clear();
	}

	// FOR VOLATILITY
	// --------------------------------------------------------------
	protected void setValid() {
		valid = true;
	}

	// IF DYNAMIC
	protected List<AC<?, ?>> getCommands() {
		// Reading marks the group valid again, so the next change fires invalidate once more.
		valid = true;
		return commands;
	}

	/** inform linking property's listeners that things have changed */
	@Override
	public void invalidate() {
		// Each read cycle notifies only once. Clearing valid first also stops endless recursion
		// through the parent chain.
		if (!valid) {
			return;
		}
		valid = false; // ensures Not infinite recursive

		// Change is pushed up to the enclosing group, so bindings on the root see changes in
		// nested groups.
		if (parent != null && parent instanceof ACGroup) {
			((ACGroup<?, ?, ?>) parent).invalidate();
		}
		super.invalidate();
	}

	/**
	 * <p>
	 * recursive
	 * </p>
	 * true if has no children
	 * 
	 * @return true if empty
	 */
	public boolean isEmpty() {
		valid = true;
		// An action or Flow registration makes the group non-empty whatever its children are.
		if (actionHandler != null) { // has an action
			return false;
		}
		if (isRegisterFlowCommand()) { // a Flow Command
			return false;
		}
		if (commands.size() == 0) {
			return true; // no children
		}
		// Otherwise the group is empty only if every child is a group whose hasChildren returns
		// true.
		for (AC<?, ?> ac : commands) {
			if (ac instanceof ACGroup) {
				if (!((ACGroup<?, ?, ?>) ac).hasChildren()) {
					return false;
				}
			} else {
				return false; // has a child
			}
		}

		return true;
	}

	/**
	 * <p>
	 * recursive
	 * </p>
	 * true if has no children
	 * 
	 * @return true if empty
	 */
	public boolean hasChildren() {
		// Returns true when commands is empty or every child is a group for which this also
		// returns true. Any non-group child gives false.
		valid = true;
		if (commands.size() == 0) {
			return true; // no children
		}
		for (AC<?, ?> ac : commands) {
			if (ac instanceof ACGroup) {
				if (!((ACGroup<?, ?, ?>) ac).hasChildren()) {
					return false;
				}
			} else {
				return false; // has a child
			}
		}

		return true;
	}

	public boolean exists(String commandName) {
		for (AC<?, ?> c : commands) {
			if (commandName.equals(c.id)) {
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------

	/** a separate in a {@link ToolBar} or {@link MenuBar} */
	public Self seperator() {
		return add(new Gap());
	}

	/** a spring in a {@link ToolBar} or {@link MenuBar} */
	public Self spring() {
		Region s = new Region();
		s.setMaxHeight(0);
		HBox.setHgrow(s, Priority.ALWAYS);
		return add(AC.node(s));
	}

	/** a strut in a {@link ToolBar} or {@link MenuBar} */
	public Self strut(double i) {
		Region s = new Region();
		s.setMaxHeight(0);
		s.setPrefWidth(i);
		return add(AC.node(s));
	}

	// ----------------------------------------------
	public Self add(AC<?, ?> c) {
		commands.add(c);
		return self();
	}

	/**
	 * replace an AC item with a new AC. If there is a duplicate name the first item is
	 * removed
	 *
	 * @param name
	 * @param c
	 * @return parent
	 */
	public Self replace(Object name, AC<?, ?> c) {
		AC<?, ?> old = find(name);
		// The assert only runs with -ea. Without it, a missing name gives indexOf -1, and set then
		// throws IndexOutOfBoundsException.
		assert old != null : "Action " + c.id + " not found.";
		int at = commands.indexOf(old);
		commands.set(at, c);
		return self();
	}

	public <T extends Enum<T>> SelectionGroup<T, Self> toggleGroup(String name, ObjectProperty<T> property) {
		SelectionGroup<T, Self> g = new SelectionGroup<T, Self>(self(), name, property);
		add(g);
		return g;
	}

	/**
	 * recursively searches all commands and sub commands<br>
	 * for a command with the passed name
	 *
	 * @param name
	 * @return an AC or null or not found
	 */
	public AC<?, ?> find(Object name) {
		for (AC<?, ?> c : getCommands()) {
			// The name must match the id's type: an Enum for enum ids, a String for string ids.
			// Only CommandGroup children are searched recursively.
			if (c.id.equals(name)) {
				return c;
			}
			if (c instanceof CommandGroup) {
				AC<?, ?> d = ((CommandGroup<?>) c).find(name);
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * recursively searches all commands and sub commands<br>
	 * for a command with the passed name
	 *
	 * @param name
	 * @return an AC or null or not found
	 */
	public ACGroup<?, ?, ?> findGroup(Object name) {
		for (AC<?, ?> c : getCommands()) {
			if (c.id.equals(name)) {
				if (c instanceof ACGroup) {
					return (ACGroup<?, ?, ?>) c;
				} else {
					// A name that matches an action rather than a group is a hard error, not a
					// null result.
					throw new IllegalArgumentException("Found " + name + " but was of type " + c.getClass().getName());
				}
			}
			if (c instanceof CommandGroup) {
				ACGroup<?, ?, ?> d = ((CommandGroup<?>) c).findGroup(name);
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * @return parent
	 */
	public P end() {
		// Invalidates first so listeners see the finished group, then returns the parent for
		// further chaining.
		invalidate();
		return this.parent;
	}

	protected AC<?, ?> getCommand(String name) {
		for (AC<?, ?> c : getCommands()) {
			if (c.id.equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** return this menu groups as segmented Buttons */
	protected HBox asSegmentedButton() {
		ObservableList<ButtonBase> buttons = asButtons();

		// With three buttons, the first gets left-pill, the second center-pill and the third
		// right-pill. A single button gets no pill class.
		if (buttons.size() > 1) {
			Node first = buttons.get(0);
			Node last = buttons.get(buttons.size() - 1);
			for (Node b : buttons) {
				if (b != first && b != last) {
					b.getStyleClass().add("center-pill");
				}
			}

			first.getStyleClass().add("left-pill");
			last.getStyleClass().add("right-pill");
		}
		HBox hbox = new HBox();

		hbox.getChildren().setAll(buttons);
		return hbox;
	}

	/**
	 * return the items of this group as buttons.<br>
	 * Note an empty command groups are lacking
	 */
	public ObservableList<ButtonBase> asButtons() {
		ObservableList<ButtonBase> bs = FXCollections.observableArrayList();

		for (AC<?, ?> c2 : getCommands()) {
			// Empty CommandGroups are left out of the button list entirely.
			if (c2 instanceof CommandGroup && ((CommandGroup<?>) c2).isEmpty()) {
				continue;
			}
			bs.add(config(c2.asButton()));
		}
		return bs;
	}

	@Override
	public ButtonBase asButton() {
		// A group whose hasChildren is true renders as a plain button. Otherwise it becomes a menu
		// button holding its children.
		if (hasChildren()) {
			return super.asButton();
		} else {
			return asMenuButton();
		}
	}

	@Override
	public Node asNode() {
		return asButton();
	}

	public <T extends MenuButton> T applyToMenuButton(T b) {
		applyToButton(b);
		b.getItems().addAll(this.asMenuItems(b));
		return b;
	}

	public List<MenuItem> asMenuItems(Node anchor) {
		ArrayList<MenuItem> m = new ArrayList<MenuItem>();
		for (AC<?, ?> c2 : getCommands()) {
			try {
				MenuItem mi = c2.asMenuItem(anchor);
				if (mi != null) {
					m.add(mi);
				}
			} catch (NullPointerException e) {
				// The NullPointerException is rethrown with the child id, so the failing action
				// can be identified.
				throw Exceptions.asRuntimeException("Caused by " + c2.id, e);
			}
		}
		return m;
	}

	protected MenuButton asMenuButton() {
		MenuButton b;
		// A plain MenuButton when there is nothing to fire. A narrow SplitMenuButton when the
		// group has an action or Flow registration.
		if (actionHandler == null && !isRegisterFlowCommand()) {
			b = RequestFocuseDisabled.menuButton();
		} else {
			b = RequestFocuseDisabled.splitMenuButton();
			b.getStyleClass().add("split-menu-button-narrow");
		}

		applyToMenuButton(b);
		return b;
	}

	/**
	 * replace this row in place of a Menu The Menu may be a follow of a split button
	 */

	@Override
	public MenuItem asMenuItem(Node anchor) {
		// Returns null here. asMenuItems and the Menu loop below both skip null items.
		if (hasChildren()) {
			// this is for splitMenu butts that have not MenuList
			return null;
		}

		Menu m = new Menu(text);

		if (textValue != null) {
			m.textProperty().bind(textValue);
		}

		for (AC<?, ?> c2 : getCommands()) {
			MenuItem mi = c2.asMenuItem(anchor);
			if (mi != null) {
				m.getItems().add(mi);
			}
		}

		return m;
	}

	public ObservableList<Node> asList() {
		// Children whose asNode is null are dropped from the list.
		return FXCollections.observableList(MCollections2.mapNoNulls(getCommands(), AC::asNode));
	}

	/**
	 * @param initialiser
	 *            a callback that will be called with each new node that is created.
	 *            This is useful if the nodes need to be further styled, or if
	 *            additional style classes need to be set for an AC.
	 * @return
	 */
	public ListBinding<Node> asListBinding(Consumer<Node> initialiser) {
		return new ListBinding<Node>() {
			{
				// The binding recomputes whenever this group invalidates. Each recompute builds
				// fresh nodes and runs the initialiser on every one.
				bind(ACGroup.this);
			}

			@Override
			protected ObservableList<Node> computeValue() {
				ObservableList<Node> l = ACGroup.this.asList();
				l.forEach(initialiser);
				return l;
			}
		};
	}

}
