/*
 * Loads, holds and saves the launcher's settings as pretty-printed JSON, and keeps a backup copy
 * beside the settings file. loadPreferences reads the main file through load and then writes what
 * it read to the backup. If that fails for any reason, it loads the backup instead, renames the
 * broken main file with an ".error" suffix and rewrites the main file from the backup. If the
 * backup also fails, it starts from fresh defaults. createGSON is used for both reading and
 * writing, so the mixed list of Configuration subtypes goes out and comes back as the same
 * classes. A changed flag, set by markChanged or by the list listener that watchForChanges adds,
 * decides whether the no-argument savePreferences writes anything.
 */
package uk.wellarix.mediamagic.accio.pref;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.hildan.fxgson.FxGson;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;
import uk.wellarix.mediamagic.accio.pref.jnlp.WebStartOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SshTunnelsLauncher;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Application preferences stored in a JSON file
 *
 */
public class ApplicationPreferences {

	public static final Logger log = MLogger.log(ApplicationPreferences.class);

	/**
	 * Non-SSH configurations sort before SSHConfiguration ones, because false orders before true,
	 * and then by name; load applies this sort after every read.
	 */
	public static final Comparator<Configuration> CONFIGURATION_COMPARATOR = Comparator.comparing((Configuration e) -> e instanceof SSHConfiguration).thenComparing(e -> e.getName());

	public static enum AppMode {
		Local,
		Cloud,
		Expert,
		Unknown;
	}

	/**
	 * Gson skips transient fields, so this flag never reaches the JSON file.
	 */
	private transient boolean changed = false;

	/**
	 * After reading, this can be null if the file stores it as null, which is why loadPreferences
	 * checks it before use.
	 */
	public ObjectProperty<AppMode> appMode = new SimpleObjectProperty<>(AppMode.Unknown);

	/**
	 * The UUID of this instance.
	 */
	public String uuid = UUID.randomUUID().toString();

	/**
	 * ID of the default launcher to start
	 */
	public String defaultLauncher = null;

	/**
	 * Each element is written with its subtype recorded by createGSON's adapter; the list gets no
	 * listener until watchForChanges runs.
	 */
	public final ObservableList<Configuration> configurations = FXCollections.observableArrayList();

	public void markChanged() {
		changed = true;
	}

	/**
	 * Fires only on changes to the list itself, such as adds, removes and reorders. Edits to a
	 * property inside one configuration do not reach it, so those are flagged only through
	 * markChanged.
	 */
	public final transient ListChangeListener<Configuration> onConfigurationChanged = o -> {
		changed = true;
		log.info("Configuration change detected.");
	};

	public void watchForChanges() {
		// Clearing first means the sort and restore steps done while loading do not count as user
		// changes; loadPreferences calls this once, as its last step before returning.
		changed = false;
		configurations.addListener(onConfigurationChanged);
	}

	public String getUUID() {
		return uuid;
	}

	public ObservableList<Configuration> getConfigurations() {
		return configurations;
	}

	public static ApplicationPreferences loadPreferences() {
		ApplicationPreferences preferences;

		File settingsFile = AccioFx.ACCIORC;
		File settingsBackupFile = new File(AccioFx.ACCIORC.getAbsolutePath() + ".backup");
		// Only logs; loading is still attempted below and ends in fresh defaults when neither file
		// can be read.
		if (!settingsFile.exists() && !settingsBackupFile.canExecute()) {
			log.info("No Settings file found.");
		}
		try {
			preferences = load(settingsFile);
			log.info("Preferences loaded");
			try {
				// Here the backup is rewritten only after the main file parsed, so it holds the
				// last contents that loaded.
				preferences.savePreferences(settingsBackupFile);    // Backup known good settings.
			} catch (IOException be) {
				log.error("Error saving backup preferences", be);
			}
		} catch (Exception e) {
			log.error("Error loading preferences, loading from last known good configuration");
			try {
				preferences = load(settingsBackupFile);
				// The unreadable main file is kept under the ".error" name before the backup's
				// contents are written to the main path.
				settingsFile.renameTo(new File(AccioFx.ACCIORC.getAbsolutePath() + ".error"));
				preferences.savePreferences(settingsFile);    // Restore from backup
			} catch (Exception e1) {
				log.error("Error loading backup preferences");
				preferences = new ApplicationPreferences();
			}
		}
		if (preferences.appMode == null) {
			preferences.appMode = new SimpleObjectProperty<>(AppMode.Unknown);
		}
		// For example, a file with two configurations and appMode Unknown comes back as Local;
		// with an empty list it stays Unknown.
		if ((preferences.appMode.get() == null || preferences.appMode.get() == AppMode.Unknown) && !preferences.getConfigurations().isEmpty()) {
			preferences.appMode.set(AppMode.Local);
		}
		preferences.watchForChanges();
		return preferences;
	}

	public void savePreferences() {
		// Writes only if a change was flagged since watchForChanges or the last successful save.
		// On IOException the flag stays set, so a later call tries again.
		if (changed) {
			log.error("Saving preferences....");
			try {
				savePreferences(AccioFx.ACCIORC);
				changed = false;
			} catch (IOException e) {
				log.error("While saving preferences", e);
			}
		} else {
			log.error("Saving preferences skipped");
		}
	}

	/**
	 * Writes the whole object through createGSON, overwriting the file. Errors are logged and
	 * rethrown so loadPreferences can fall back.
	 */
	public void savePreferences(File file) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			Gson gson = createGSON();
			writer.write(gson.toJson(this));
			writer.flush();
		} catch (IOException e) {
			log.error("While saving preferences", e);
			throw e;
		}
	}

	public static ApplicationPreferences load(File file) throws IOException {
		String json = Files.readFileToString(file);
		// An empty or null read counts as a failure, which sends loadPreferences to the backup
		// file.
		if (json != null && !json.isEmpty()) {
			Gson gson = createGSON();
			ApplicationPreferences p = gson.fromJson(json, ApplicationPreferences.class);

			p.getConfigurations().sort(CONFIGURATION_COMPARATOR);
			return p;
		} else {
			throw new IOException("Settings file " + file.getAbsolutePath() + " is empty");
		}
	}

	public static final Gson createGSON() {
		// Each registered subtype is tagged in the "type" JSON property by its simple class name.
		// A Configuration class missing from this list cannot be written or read by this Gson.
		RuntimeTypeAdapterFactory<Configuration> adapter = RuntimeTypeAdapterFactory.of(Configuration.class, "type")
					.registerSubtype(WebStartOverSshLauncher.class)
					.registerSubtype(JnlpOverSshLauncher.class)
					.registerSubtype(JnlpOverSshLauncher2.class)
					.registerSubtype(SSHConfiguration.class)
					.registerSubtype(SshTunnelsLauncher.class)
					.registerSubtype(JnlpLauncher.class)
					.registerSubtype(JsonLauncher.class)
					.registerSubtype(JsonOverSshLauncher.class)
					;
		
		GsonBuilder builder = new GsonBuilder()
				.setPrettyPrinting()
				.registerTypeAdapterFactory(adapter);
		// Adds adapters that write JavaFX properties and observable lists as plain JSON values and
		// read them back.
		FxGson.addFxSupport(builder);
		return builder.create();

	}

	/**
	 * 
	 * @return The default configuration to start. If there is no default set and
	 * 			there is more than one configuration then none is returned
	 * 		
	 */
	@SuppressWarnings("squid:S3655")
	public Optional<Configuration> getDefaultConfiguration() {
		if (getConfigurations().size() == 0) {
			return Optional.empty();
		} else {
			// With no default ID and exactly one configuration, that one is returned. With an ID
			// set, the result is the first configuration whose getUUID equals it, or empty if none
			// matches.
			String defaultID = defaultLauncher;
			if (defaultID == null || defaultID.isEmpty()) {
				if (configurations.size() == 1) {
					return Optional.of(getConfigurations().get(0));
				} else {
					return Optional.empty();
				}
			}
			return getConfigurations().stream().filter(c -> defaultID.equals(c.getUUID())).findFirst();
		}
	}

}
