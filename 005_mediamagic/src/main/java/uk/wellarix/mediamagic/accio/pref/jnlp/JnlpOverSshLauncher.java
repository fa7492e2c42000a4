/*
 * Holds the settings for launching a JNLP application over SSH, adding a JNLP URL and optional
 * arguments to the SSH settings inherited from SSHConfiguration. The annotations name the FXML
 * form and the display name. setToDefault fills in SSH and URL defaults plus two forwards, and
 * createLauncher hands this object to a JnlpOverSSHLauncher.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.core.debug.MLogger;

@FXMLEditor("JnlpOverSshLauncher.fxml")
@LauncherName("JNLP over Secure Shell (legacy)")
public class JnlpOverSshLauncher extends SSHConfiguration {

    /**
     * These texts are passed as the first argument of the two default PortForward entries built in
     * setToDefault.
     */
    static final String WEBSERVER_CONNECTION = "Webserver";
    static final String DATABASE_CONNECTION = "Database";

    public static final Logger log = MLogger.log(JnlpOverSshLauncher.class);

    @Override
    public String getId() {
        return getHost() + " :: " + getUrl();
    }

    @Override
    public void setToDefault() {
        // The superclass defaults are applied first, so the values below override them, and the
        // two forwards are appended to the list as it stands after that call.
        super.setToDefault();
        setUsername("remote");
        setPort(22);
        setExecute("");
        setUrl("http://localhost/jnlp/generate.php/AutoMagicFx.jnlp");
        getLocalPortForward().add(new PortForward(DATABASE_CONNECTION, 0, "localhost", 5432));
        getLocalPortForward().add(new PortForward(WEBSERVER_CONNECTION, 0, "localhost", 80));
    }

    // URL of the JNLP file to launch.  Normally "http://localhost/jnlp/generate.php/jnlpFileName"
    private final SimpleStringProperty url = new SimpleStringProperty();
    public final SimpleStringProperty urlProperty() { return url; }
    public final String getUrl() { return urlProperty().get(); }
    public final void setUrl(String url) { urlProperty().set(url); }

    // Optional arguments.
    private final SimpleStringProperty args = new SimpleStringProperty();
    public final SimpleStringProperty argsProperty() { return args; }
    public final String getArgs() { return argsProperty().get(); }
    public final void setArgsUrl(String args) { argsProperty().set(args); }

    @Override
    public ApplicationLauncher createLauncher() {
        return new JnlpOverSSHLauncher(this);
    }
}
