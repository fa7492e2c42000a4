/*
 * Base for flow plugins that add a save command to the source's existing "save" group. Subclasses
 * supply the name, icon and run. Visible and disabled bindings are applied only when they are
 * non-null.
 */
package uk.wellarix.mediamagic.fx.plugins;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.FlowPlugin;
import uk.wellarix.mediamagic.fx.flow.ViewContext;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;

public abstract class SaveFilePlugin<Source extends CommandProvider> implements FlowPlugin<Source> {
	
	@AutoInject
	public ViewContext context;

	public ObservableBooleanValue visible(Source source) {
		return null;
	}

	public ObservableBooleanValue disabled(Source source) {
		return null;
	}

	public abstract Node getIcon();

	public abstract String getName();

	@Override
	public void init(Source source) {

		// The action captures source, so run later receives the same source this command was
		// created for.
		AC<String, ?> c = //
				AC.idText(getName()).icon(getIcon())

						.action(s -> run(source));

		ObservableBooleanValue visible = visible(source);
		ObservableBooleanValue disable = disabled(source);

		if (visible != null) {
			c.visible(visible);
		}
		if (disable != null) {
			c.disable(disable);
		}

		// @formatter:off
		source.getCommands().findGroup("save").add(c).end();
		// @formatter:on
	}
	
	
	/**
	 * Invoked with the source captured at init. Any dialog or writing is left to the subclass.
	 */
	public abstract void run(final Source source);
}
