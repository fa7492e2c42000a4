/*
 * Holds the persisted settings: an instance UUID, the id of the default launcher and a list of
 * launch configurations. They are read and written as pretty-printed JSON through Gson, and each
 * configuration carries a "type" field that selects its concrete class. loadPreferences reads the
 * main settings file and, after a good read, copies it to a ".backup" file. If the read fails it
 * restores from that backup, or else starts from defaults. It then arms change tracking, and the
 * no-argument savePreferences writes to disk only after a tracked change.
 */
package uk.wellarix.mediamagic.accio.pref;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.hildan.fxgson.FxGson;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.pref.fxlauncher.FxLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.jnlp.WebStartOverSshLauncher;
import uk.wellarix.mediamagic.accio.pref.json.JsonLauncher;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SshTunnelsLauncher;
import uk.wellarix.mediamagic.accio.tools.RuntimeTypeAdapterFactory;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class ApplicationPreferences {
	public static final Logger log = MLogger.log(ApplicationPreferences.class);
	/**
	 * Sorts by the boolean first (false before true), so non-SSH configurations come before SSH
	 * ones, then by name; an SSHConfiguration named "A" sorts after a JnlpLauncher named "Z".
	 */
	public static final Comparator<Configuration> CONFIGURATION_COMPARATOR = Comparator.comparing(e -> e instanceof SSHConfiguration).thenComparing(e -> e.getName());
	/**
	 * Transient fields are left out of the JSON, so the flag and the listener below are never
	 * saved or loaded.
	 */
	private transient boolean changed = false;
	/**
	 * The list is created without an extractor, so this fires for adds, removes, replacements and
	 * reorders only; edits inside an existing configuration need markChanged.
	 */
	public final transient ListChangeListener<Configuration> onConfigurationChanged = o -> {
		changed=true;
		log.info("Configuration change detected.");
	};

	public void markChanged(){
		changed = true;
	}

	/**
	 * Runs at the end of loadPreferences, after load has already sorted the list, so that sort is
	 * not counted as a change.
	 */
	public void watchForChanges(){
		changed = false;
		configurations.addListener(onConfigurationChanged);
	}
	/** UUID of this Accio instance **/
	public String uuid = UUID.randomUUID().toString();
	/**
	 * Matched against Configuration.getId() in getDefaultConfiguration; null or empty means no
	 * default was chosen.
	 */
	public String defaultLauncher = null;
	public final ObservableList<Configuration> configurations = FXCollections.observableArrayList();

	/**
	 * Get the current UUID of this Accio instance
	 *
	 * @return The current UUID of this Accio instance as an {@link String}
	 */
	public String getUUID() {
		return uuid;
	}

	public ObservableList<Configuration> getConfigurations() {
		return configurations;
	}

	public static ApplicationPreferences loadPreferences() {
		File settingsFile = AccioFx.ACCIORC;
		File settingsBackupFile = new File(AccioFx.ACCIORC.getAbsolutePath()+".backup");
		ApplicationPreferences preferences;
		// Only logs; loading is still attempted below and falls through to the backup or to
		// defaults.
		if (!settingsFile.exists()&&!settingsBackupFile.canExecute()) {
			log.info("No Settings file found.");
		}
		try {
			preferences = load(settingsFile);
			log.info("Preferences loaded");
			// A copy is written only after a successful parse, so the backup always holds the last
			// file that loaded.
			preferences.savePreferences(settingsBackupFile);
		} catch (Exception e) {
			log.error("Error loading preferences, loading from last known good configuration");
			try {
				preferences = load(settingsBackupFile);
				// The unreadable main file is kept aside with an ".error" suffix before it is
				// rewritten from the backup.
				settingsFile.renameTo(new File(AccioFx.ACCIORC.getAbsolutePath()+".error"));
				preferences.savePreferences(settingsFile);
			} catch (Exception e1) {
				log.error("Error loading backup preferences");
				// Both files failed, so the defaults are used: an empty list, no default launcher
				// and a new UUID.
				preferences = new ApplicationPreferences();
			}
		}

		preferences.watchForChanges();
		return preferences;
	}

	public void savePreferences(){
		if (!changed){
			log.error("Saving preferences skipped");
			return;
		}
		log.error("Saving preferences....");
		try {
			savePreferences(AccioFx.ACCIORC);
			// The flag is cleared only after a successful write, so a failed save is retried on
			// the next call.
			changed=false;
		} catch (IOException e) {
			log.error("While saving preferences",e);
		}
	}

	public void savePreferences(File file) throws IOException {
		// FileWriter creates or truncates the file, so the whole object replaces the previous
		// contents; errors are logged and rethrown to the caller.
		try(FileWriter writer = new FileWriter(file)) {
			Gson gson = createGSON();
			writer.write(gson.toJson(this));
			writer.flush();
		} catch (IOException e) {
			log.error("While saving preferences",e);
			throw e;
		}
	}

	public static ApplicationPreferences load(File file) throws IOException {
		String json = Files.readFileToString(file);
		// An empty file counts as a load failure, which makes loadPreferences fall back to the
		// backup.
		if (json == null || json.isEmpty())
			throw new IOException("Settings file " + file.getAbsolutePath() + " is empty");
		Gson gson = createGSON();
		ApplicationPreferences p = gson.fromJson(json, ApplicationPreferences.class);
		p.getConfigurations().sort(CONFIGURATION_COMPARATOR);
		return p;
	}

	public static final Gson createGSON() {
		// Each concrete Configuration class that appears in the list is registered here against
		// the "type" discriminator field, so the list can hold mixed subtypes.
		RuntimeTypeAdapterFactory<Configuration> adapter = RuntimeTypeAdapterFactory
				.of(Configuration.class, "type")
				.registerSubtype(WebStartOverSshLauncher.class)
				.registerSubtype(JnlpOverSshLauncher.class)
				.registerSubtype(SSHConfiguration.class)
				.registerSubtype(SshTunnelsLauncher.class)
				.registerSubtype(JnlpLauncher.class)
				.registerSubtype(JsonLauncher.class)
				.registerSubtype(FxLauncher.class);
		GsonBuilder builder = new GsonBuilder().setPrettyPrinting().registerTypeAdapterFactory(adapter);
		// Adds FxGson support so JavaFX properties and the ObservableList are converted as plain
		// values.
		FxGson.addFxSupport(builder);
		return builder.create();
	}

	public Optional<Configuration> getDefaultConfiguration() {
		if (getConfigurations().size()==0)
			return Optional.empty();
		String defaultID = defaultLauncher;
		// With no default id set, a lone configuration is returned, but two or more give empty. If
		// an id is set, the first configuration whose id matches is returned, or empty when none
		// matches.
		if (defaultID==null || defaultID.isEmpty()) {
			// only return a configuration if there is only one configuration
			if (configurations.size()==1)
				return Optional.of(getConfigurations().get(0));
			return Optional.empty();
		}
		return getConfigurations().stream().filter(c -> defaultID.equals(c.getId())).findFirst();
	}

}
