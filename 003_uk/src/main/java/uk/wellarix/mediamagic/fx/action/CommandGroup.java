package uk.wellarix.mediamagic.fx.action;

import javafx.beans.Observable;
import javafx.scene.Node;

public class CommandGroup<P extends AC<?, ?>> extends ACGroup<String, P, CommandGroup<P>> implements Observable {

	private boolean menuHint;

	public CommandGroup(P parent, String name, String text) {
		super(name, parent);
		// Groups are not registered with Flow by default, so their emptiness depends on their
		// children and action.
		this.setRegisterFlowCommand(false);
		this.text(text);

	}

	/** hint that when presented this becomes a menu instead of tool bar */
	void setMenuHint(boolean menuHint) {
		this.menuHint = menuHint;
	}

	public boolean isMenuHint() {
		setValid();
		return menuHint;
	}

	// --------------------------------------------------------------------

	public CommandGroup<CommandGroup<P>> begin(String name) {
		return get(name);
	}

	public CommandGroup<CommandGroup<P>> menu(String name) {
		CommandGroup<CommandGroup<P>> g = begin(name);
		g.setMenuHint(true);
		return g;
	}

	/**
	 * <p>
	 * get or create a CommandGroup
	 * <p>
	 * Pass name with _! don't forget <t>an _ means underline character in menu
	 * 
	 * @param name
	 * @return
	 */
	/* private access */
	CommandGroup<CommandGroup<P>> get(String name) {

		String id;
		// Underscores mark menu mnemonics. They are stripped from the id but kept in the text,
		// e.g. "_File" gives id "File" and text "_File".
		if (name.indexOf('_') >= 0) {
			id = name.replace("_", "");
		} else {
			id = name;
		}

		AC<?, ?> c = getCommand(id); // remove _
		if (c != null) {
			if (c instanceof CommandGroup<?>) {
				return (CommandGroup<CommandGroup<P>>) c;
			} else {
				// An existing non-group action with this id cannot be reused as a group.
				throw new IllegalArgumentException("This id does not belong to a group");
			}
		}

		CommandGroup<CommandGroup<P>> g = new CommandGroup<CommandGroup<P>>(this, id, name);
		add(g);
		return g;

	}



	/**
	 * compile this group returning this as either a menu button or segmented
	 * buttons, or null if it has no children
	 */
	@Override
	public Node asNode() {
		// Returns null when hasChildren is true. ACGroup.asList drops such nulls.
		if (hasChildren()) {
			return null;
		}
		if (isMenuHint()) {
			return asMenuButton();
		}
		return asSegmentedButton();
	}




}
