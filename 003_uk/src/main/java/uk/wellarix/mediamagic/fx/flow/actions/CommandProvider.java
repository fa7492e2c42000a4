/*
 * Implemented by objects that expose a RootCommand holding their commands.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.action.RootCommand;

public interface CommandProvider {
	RootCommand getCommands();
}
