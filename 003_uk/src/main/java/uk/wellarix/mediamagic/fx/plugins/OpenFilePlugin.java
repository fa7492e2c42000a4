/*
 * Base for flow plugins that add a command to a source's Menu > Open... group. Choosing the
 * command shows a file-open dialog filtered by getExtensionFilters and passes the chosen file to
 * openDataFile. Subclasses supply the name, icon and filters, and may supply visible or disabled
 * bindings. context is injected and must be set before run is invoked.
 */
package uk.wellarix.mediamagic.fx.plugins;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.stage.FileChooser;

import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.action.AC;
import uk.wellarix.mediamagic.fx.action.CommandGroup;
import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.flow.AutoInject;
import uk.wellarix.mediamagic.fx.flow.FlowPlugin;
import uk.wellarix.mediamagic.fx.flow.ViewContext;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;

public abstract class OpenFilePlugin<Source extends CommandProvider> implements FlowPlugin<Source> {

	@AutoInject
	public ViewContext context;

	public List<FileChooser.ExtensionFilter> getExtensionFilters() {
		return Collections.emptyList();
	}

	public Set<String> getMimeTypes() {
		return Collections.emptySet();
	}

	/**
	 * Each pattern is cut after its first '*' and used as a case-sensitive suffix. "*.csv" becomes
	 * ".csv", which matches "data.csv" but not "DATA.CSV". A pattern with no '*' gives indexOf -1,
	 * so the whole pattern becomes the suffix. With no filters this returns false.
	 */
	public boolean matches(File file) {
		for (FileChooser.ExtensionFilter f : getExtensionFilters()) {
			for (String ext : f.getExtensions()) {
				if (file.getName().endsWith(ext.substring(ext.indexOf('*') + 1))) {
					return true;
				}
			}
		}
		return false;
	}

	public ObservableBooleanValue visible(Source source) {
		return null;
	}

	public ObservableBooleanValue disabled(Source source) {
		return null;
	}

	public abstract String getName();

	public abstract Node getIcon();

	@Override
	public void init(Source source) {

		// The action captures source, so a later click runs against the same source this command
		// was built for.
		AC<String, ?> c = //
				AC.idText(getName()).icon(getIcon())

						.action(s -> run(source));

		ObservableBooleanValue visible = visible(source);
		ObservableBooleanValue disable = disabled(source);

		// A null binding leaves the command's own default state in place.
		if (visible != null) {
			c.visible(visible);
		}
		if (disable != null) {
			c.disable(disable);
		}

		// @formatter:off
		source.getCommands().begin("Menu")
			.menu("Open...")
				.add(c).end()
			.end()
		.end();
		// @formatter:on
	}

	public abstract void openDataFile(Source source, File file);

	public void run(final Source source) {
		// If no file comes back, openDataFile is not called.
		Optional<File> file = FXUtils.getFileOpen(context.getRootNode(), getExtensionFilters());
		file.ifPresent(f -> openDataFile(source, f));
	}

}
