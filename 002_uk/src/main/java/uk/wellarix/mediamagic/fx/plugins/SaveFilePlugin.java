/*
 * Provides a base for plugins that add an entry to the source's "Menu" → "Save as..." submenu.
 * init builds the action from the subclass's name and icon and binds the optional visible and
 * disabled values when they are non-null. Unlike the open plugin, choosing the target and writing
 * the file are left to the subclass's run.
 */
package uk.wellarix.mediamagic.fx.plugins;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.FlowPlugin;
import uk.wellarix.mediamagic.fx.flow.ViewContext;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;

public abstract class SaveFilePlugin<Source extends CommandProvider> implements FlowPlugin<Source>
{
	@AutoInject
	public ViewContext context;

	public ObservableBooleanValue visible(final Source source)
	{
		return null;
	}

	public ObservableBooleanValue disabled(final Source source)
	{
		return null;
	}

	@Override
	public void init(final Source source)
	{
		final AC<String, ?> c = AC.<String> idText(getName()).icon(getIcon()).action(_e -> {
			run(source);
		});
		final ObservableBooleanValue visible = visible(source);
		final ObservableBooleanValue disable = disabled(source);
		if (visible != null)
		{
			c.visible(visible);
		}
		if (disable != null)
		{
			c.disable(disable);
		}
		// Adds the action to the "Save as..." submenu under "Menu".
		source.getCommands().begin("Menu").menu("Save as...").add(c).end().end().end();
	}

	public abstract String getName();

	public abstract Node getIcon();

	/**
	 * Called with the source captured in init each time the menu action fires.
	 */
	public abstract void run(Source source);

}
