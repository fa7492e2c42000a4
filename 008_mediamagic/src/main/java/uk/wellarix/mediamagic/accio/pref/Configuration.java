/*
 * Contract for a saved launch configuration: identity, display data, a launcher factory and
 * maintenance hooks.
 */
package uk.wellarix.mediamagic.accio.pref;

import javafx.scene.Node;

public interface Configuration {
    default Node createConfigurationEditor() {
        return null;
    }

    String getId();
    String getName();
    String getIcon();
    String getHomepage();

    ApplicationLauncher createLauncher();

    void check();

    void clean();

}
