package uk.wellarix.mediamagic.accio.pref;

import javafx.scene.Node;

/**
 * Configuration item that when launched will start the matching {@link ApplicationLauncher}
 * 
 */
public interface Configuration {

	/**
	 * 
	 * @return An editor node if one exists else null
	 */
	default Node createConfigurationEditor() {
		return null;
	}

	/**
	 * Compared with ApplicationPreferences.defaultLauncher to pick the default configuration.
	 */
	String getUUID();
	
	/**
	 * 
	 * @return A unique id for this configuration.
	 */
	String getId();

	/**
	 * @return The name of this configuration
	 */
	String getName();

	String getIcon();

	String getHomepage();

	ApplicationLauncher createLauncher();

	/**
	 * Called when some UI is waiting for this to be checked.
	 */
	void check();

	/**
	 * Called after the configuration is no longer required. Implementations can then close
	 * open network connections, execute ssh commands etc.  
	 */
	void clean();
}
