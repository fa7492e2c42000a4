/*
 * Holds the settings for starting a Java Web Start application on this machine through an SSH
 * session, adding a JNLP URL and an args string to the SSH configuration. setToDefault fills in a
 * user, port 22, an OS-specific javaws command, a local URL and two port forwards. createLauncher
 * returns a Launcher that, on a background thread, connects, rewrites the URL to use the forwarded
 * ports and runs the command.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import java.util.concurrent.ForkJoinPool;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherName;
import uk.wellarix.mediamagic.accio.pref.ssh.PortForward;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHConfiguration;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.OS;
import uk.wellarix.mediamagic.core.utils.Strings;

@FXMLEditor("WebStartOverSshLauncher.fxml")
@LauncherName("Java WebStart over Secure Shell")
public class WebStartOverSshLauncher extends SSHConfiguration {

    public static final Logger log = MLogger.log(WebStartOverSshLauncher.class);

    private final SimpleStringProperty url = new SimpleStringProperty();
    private final SimpleStringProperty args = new SimpleStringProperty();


    /**
     * Both added forwards use local port 0. Their first arguments, Webserver and Database, are the
     * names Launcher.start passes to getLocalPort.
     */
    @Override
    public void setToDefault() {
        super.setToDefault();
        setUsername("remote");
        setPort(22);
        if (OS.current == OS.mac) {
            setExecute("open -a \"OpenWebStart javaws\"");
        } else {
            setExecute("javaws");
        }
        setUrl("http://localhost/jnlp/generate.php/AutoMagicFx.jnlp");
        getLocalPortForward().add(new PortForward("Database", 0, "localhost", 5432));
        getLocalPortForward().add(new PortForward("Webserver", 0, "localhost", 80));
    }

    
    
    public final SimpleStringProperty urlProperty() {
        return this.url;
    }


    public final String getUrl() {
        return this.urlProperty().get();
    }


    public final void setUrl(final String url) {
        this.urlProperty().set(url);
    }


    public final SimpleStringProperty argsProperty() {
        return this.args;
    }


    public final String getArgs() {
        return this.argsProperty().get();
    }


    public final void setArgsUrl(final String args) {
        this.argsProperty().set(args);
    }
    
    
    @Override
    public ApplicationLauncher createLauncher() {
        return new Launcher(this);
    }

    static class Launcher extends SSHLauncher {

        private final WebStartOverSshLauncher config;

        public Launcher(WebStartOverSshLauncher config) {
            super(config);
            this.config = config;
        }

        @Override
        public void start() {
            // The command is read on the calling thread, while the URL is read only inside the
            // task, after connect.
            String command = config.getExecute();
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    connect();
                    int httpPort = getLocalPort("Webserver");
                    int postgresPort = getLocalPort("Database");
                    String url = config.getUrl();
                    // point the URL at the forwarded web server port and pass on the forwarded database port
                    url = url.replace("http://localhost/", "http://localhost:" + httpPort + "/");
                    // The database port is appended as a query after ensureTrailing has applied
                    // the slash, so the result ends in /?port=<database port>&loopback=true.
                    url = Strings.ensureTrailing(url, "/") + "?port=" + postgresPort + "&loopback=true";
                    // The command and the URL are joined with one space into a single command
                    // line.
                    launch(command + " " + url);
                } catch (Exception e) {
                    doException(e);
                }
            });
        }
    }
    }
