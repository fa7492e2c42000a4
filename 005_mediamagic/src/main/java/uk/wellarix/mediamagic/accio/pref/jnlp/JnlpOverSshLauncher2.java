/*
 * Holds the settings for launching a JNLP application over SSH with a single default forward to
 * the web server, plus an icon name, a URL and arguments. The annotations pick the FXML form and
 * the display name. createLauncher builds a JnlpOverSSHLauncher2 from this configuration.
 * testConnection builds its own launcher, connects and checks the page at the URL through the
 * forwarded local port.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.netscan.NetScan;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * JNLP over SSH configuration that forwards only the web server port.
 */

@FXMLEditor("JnlpOverSshLauncher2.fxml")
@LauncherName("JNLP over Secure Shell")
public class JnlpOverSshLauncher2 extends SSHConfiguration {

    /**
     * This is both the description of the default forward and the key testConnection passes to
     * getLocalPort, so the two uses must keep the same text.
     */
    static final String WEBSERVER_CONNECTION = "Webserver";

    public static final Logger log = MLogger.log(JnlpOverSshLauncher.class);

    @Override
    public String getId() {
        return getHost() + " :: " + getUrl();
    }

    @Override
    public void setToDefault() {
        // Superclass defaults come first and are then overridden. Only the web server forward is
        // appended, with remote host "localhost" and remote port 80.
        super.setToDefault();
        setUsername("remote");
        setPort(22);
        setExecute("");
        setUrl("http://localhost/jnlp/generate.php/AutoMagicFx.jnlp");
        getLocalPortForward().add(new PortForward(WEBSERVER_CONNECTION, 0, "localhost", 80));
    }

    // Name of the logo icon.
    private final SimpleStringProperty icon = new SimpleStringProperty();
    public StringProperty iconProperty() { return icon; }
    /**
     * Overrides the supertype's getIcon to return this configuration's own icon property.
     */
    @Override
    public String getIcon() { return icon.get(); }
    public void setIcon(String logoName) { this.icon.set(logoName); }

    // URL on the remote web server; "http://localhost/" is rewritten to the forwarded port when testing.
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
        return new JnlpOverSSHLauncher2(this);
    }

    /**
     * Connect, retrieve the web page through the forwarded port and check it's a magic web page.
     *
     * @return true if the page is served by a magic server.
     */
    public boolean testConnection() throws JSchException, IOException, URISyntaxException {
        // A separate launcher is built for the test, so the test opens its own connection. The
        // finally block disconnects it whether connect, the port lookup or the server check
        // throws.
        JnlpOverSSHLauncher2 l = new JnlpOverSSHLauncher2(this);
        try {
            l.connect();
            int httpPort = l.getLocalPort(WEBSERVER_CONNECTION);
            String url = getUrl();
            url = url.replace("http://localhost/", "http://localhost:" + httpPort + "/");
            // The loopback query is added after passing the URL through Strings.ensureTrailing
            // with "/". The result goes to NetScan.isMagicServer as a URI, and a malformed string
            // raises URISyntaxException.
            url = Strings.ensureTrailing(url, "/") + "?&loopback=true";
            return NetScan.isMagicServer(new URI(url));
        } finally {
            l.disconnect();
        }
    }
}
