/*
 * Holds four boolean bindings: whether this is the back, office or front terminal, and whether the
 * user is root. Each binding is created through UserManagerFx on the first call to its getter and
 * reused after that. Each one is tied to the current user name and property map, so it recomputes
 * when either changes.
 */
package uk.wellarix.mediamagic.fx.user;

import javafx.beans.binding.BooleanBinding;

import uk.wellarix.mediamagic.core.user.Groups;

/**
 * 
 * Class of built-in user properties. Users should subclass this to add more custom properties.
 * 
 *
 */
public class UserGroups implements Groups {

	/**
	 * Null until backTerminalProperty first runs. The other three fields follow the same pattern.
	 */
	private BooleanBinding backTerminal = null;

	public final BooleanBinding backTerminalProperty() {
		if (backTerminal == null)
			backTerminal = UserManagerFx.createTerminalProperty("back");
		return backTerminal;
	}

	private BooleanBinding rootUser = null;

	public final BooleanBinding rootUserProperty() {
		if (rootUser == null)
			rootUser = UserManagerFx.createRoot();
		return rootUser;
	}

	private BooleanBinding officeTerminal = null;

	public final BooleanBinding officeTerminalProperty() {
		if (officeTerminal == null)
			officeTerminal = UserManagerFx.createTerminalProperty("office");
		return officeTerminal;
	}

	private BooleanBinding frontTerminal = null;

	public final BooleanBinding frontTerminalProperty() {
		if (frontTerminal == null)
			frontTerminal = UserManagerFx.createTerminalProperty("front");
		return frontTerminal;
	}

	
}
