/*
 * Provides a base for plugins that add an entry to the source's "Menu" → "Open..." submenu and
 * open a file the user picks. init builds the menu action. When the action fires, run shows a
 * file-open dialog over the injected context's root node and passes the chosen file to the
 * subclass's openDataFile. Subclasses supply the name, icon, file handling and, optionally,
 * extension filters and visibility and disable bindings.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.stage.FileChooser;

import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.FlowPlugin;
import uk.wellarix.mediamagic.fx.flow.ViewContext;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;

public abstract class OpenFilePlugin<Source extends CommandProvider> implements FlowPlugin<Source>
{
	/**
	 * Injected from outside; run uses its root node as the dialog owner, so it must be set before
	 * the menu action fires.
	 */
	@AutoInject
	public ViewContext context;

	/**
	 * An empty list means the file dialog gets no extension filters.
	 */
	public List<FileChooser.ExtensionFilter> getExtensionFilters()
	{
		return Collections.emptyList();
	}

	/**
	 * Returning null leaves the action's visibility unbound; the same holds for disabled.
	 */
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
		// The action calls run with the source captured at init time.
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
		// Adds the action to the "Open..." submenu under "Menu".
		source.getCommands().begin("Menu").menu("Open...").add(c).end().end().end();
	}

	public abstract void openDataFile(Source source, File file);

	public abstract String getName();

	public abstract Node getIcon();

	public void run(final Source source)
	{
		final Optional<File> file = FXUtils.getFileOpen(context.getRootNode(), getExtensionFilters());
		// When the user cancels the dialog, the Optional is empty and openDataFile is not called.
		file.ifPresent(f -> openDataFile(source, f));
	}

}
