/*
 * Configuration that starts an application from a URL through OutOfJRELauncher. Its url, icon,
 * homepage and argument string are JavaFX properties, so an editor can bind to them and FxGson can
 * save them. createFromURL builds one by fetching the text at the URL and the server's
 * settings.json. It takes the display name from an updateText element, the database arguments from
 * the settings and an icon link if one can be reached. createLauncher wraps the stored values in
 * an ApplicationLauncher whose start runs the external process.
 */
package uk.wellarix.mediamagic.accio.pref.fxlauncher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.jfxlauncher.OutOfJRELauncher;
import uk.wellarix.mediamagic.accio.netscan.Regexp;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.accio.tools.Json;
import uk.wellarix.mediamagic.accio.tools.NetUtils;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.core.debug.MLogger;

@FXMLEditor("FxLauncher.fxml")
public class FxLauncher extends LauncherBase {
	public static final Logger log = MLogger.log(FxLauncher.class);

	public FxLauncher() {
	}

	@Override
	public void check() {

	}

	public static FxLauncher createFromURL(URL url) throws Exception {
		String appManifest = NetUtils.getText(url);
		String settings = NetUtils.getText(new URL(url,"/lib/settings.json"));
		String[] title = Regexp.matchAny("<updateText>(.*?)</updateText>",appManifest);
		String icon;
		try {
			URL iconUrl = new URL(url,"../iconfx.png");
			URLConnection urlConnection = iconUrl.openConnection();
			urlConnection.getDate();
			icon = iconUrl.toExternalForm();
		} catch (IOException e) {
			log.error("Fetching jnlp file",e);
			icon = null;
		}

		JsonObject settingsJ = JsonQ.deserialise(settings, JsonObject.class);

		String database = Json.get(settingsJ.get("database"), "automagic_live");
		String databaseServer = Json.get(settingsJ.get("database_host"), "");

		// For host h with no database host set this gives " -server=h -database=automagic_live";
		// getArgsArray trims the leading space.
		StringBuilder args = new StringBuilder();
		args.append(" -server=").append(url.getHost());
		args.append(' ').append("-database=").append(database);

		// A database host argument is added only when the setting is non-blank.
		if (!databaseServer.trim().isEmpty())
			args.append(' ').append("-database_host=").append(databaseServer);


		FxLauncher l = new FxLauncher();
		// Falls back to the host name when no updateText element was found.
		l.setName(title != null ? title[1] : url.getHost());
		l.setUrl(url.toString());
		l.setIcon(icon);
		l.setHomepage(url.getHost());
		l.setArgs(args.toString());
		return l;
	}

	@Override
	public ApplicationLauncher createLauncher() {
		// The name is captured when the launcher is created and is used only in the error log.
		String name = getName();
		return new ApplicationLauncher() {

			@Override
			public void stop() {

			}

			@Override
			public void start() {
				FxLauncher.log.info("Launching Application...");
				try {
					OutOfJRELauncher launcher = new OutOfJRELauncher(FxLauncher.this.getUrl(), FxLauncher.this.getName(), FxLauncher.this.getArgsArray());
					launcher.setKeepLive(false);
					launcher.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
					launcher.process();

				} catch (Exception e) {
					FxLauncher.log.error("Running {}", name, e);
				}
			}
		};
	}

	/**
	 * Splits the trimmed string on runs of whitespace, so " -server=h  -database=x" gives
	 * ["-server=h", "-database=x"]; a null or empty string yields just the default database
	 * argument.
	 */
	public List<String> getArgsArray() {
		String args = getArgs();
		ArrayList<String> list = new ArrayList<>();
		if (args == null || args.isEmpty()) {
			list.add("-database=automagic_live");
		} else {
			list.addAll(Arrays.asList(args.trim().split("\\s+")));
		}
		return list;
	}

	private final SimpleStringProperty homepage = new SimpleStringProperty();

	public final SimpleStringProperty homepageProperty() {
		return this.homepage;
	}

	@Override
	public final String getHomepage() {
		return this.homepageProperty().get();
	}

	public final void setHomepage(final String homepage) {
		this.homepageProperty().set(homepage);
	}

	private final SimpleStringProperty url = new SimpleStringProperty();

	public final SimpleStringProperty urlProperty() {
		return this.url;
	}

	public final String getUrl() {
		return this.urlProperty().get();
	}

	public final void setUrl(final String url) {
		this.urlProperty().set(url);
	}

	private final SimpleStringProperty icon = new SimpleStringProperty();

	public final SimpleStringProperty iconProperty() {
		return this.icon;
	}

	@Override
	public final String getIcon() {
		return this.iconProperty().get();
	}

	public final void setIcon(final String icon) {
		this.iconProperty().set(icon);
	}

	private final SimpleStringProperty args = new SimpleStringProperty();

	public final SimpleStringProperty argsProperty() {
		return this.args;
	}

	public final String getArgs() {
		return this.argsProperty().get();
	}

	public final void setArgs(final String args) {
		this.argsProperty().set(args);
	}

}
