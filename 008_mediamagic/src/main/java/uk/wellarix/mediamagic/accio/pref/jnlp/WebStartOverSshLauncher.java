/*
 * Holds the settings for starting a Java Web Start application on a remote host over SSH, and
 * builds the launcher that runs it. setToDefault puts Web Start defaults on top of the SSH
 * defaults from the superclass. The URL and argument values are JavaFX string properties so an
 * editor can bind to them. createLauncher hands this object to the nested Launcher, which reads
 * the command and URL and then, on a common-pool thread, connects and runs them as one command
 * line.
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

@FXMLEditor("WebStartOverSshLauncher.fxml")
@LauncherName("Java WebStart over Secure Shell")
public class WebStartOverSshLauncher extends SSHConfiguration {
    public static final Logger log = MLogger.log(WebStartOverSshLauncher.class);

    private final SimpleStringProperty url = new SimpleStringProperty();
    private final SimpleStringProperty args = new SimpleStringProperty();

    @Override
    public void setToDefault() {
        // Superclass defaults are set first so the values below override them.
        super.setToDefault();
        setUsername("remote");
        setPort(22);
        // The command is chosen by the OS this program runs on, not by the remote host's OS.
        if ( OS.current == OS.mac)
            setExecute("open -a \"OpenWebStart javaws\"");
        else
            setExecute("javaws");

        setUrl("http://localhost:8080/jnlp/generate.php/AutoMagicFx.jnlp?loopback=1");

        getLocalPortForward().add(new PortForward("Database connection", 8432, "localhost", 5432));
        getLocalPortForward().add(new PortForward("Webserver connection", 8080, "localhost", 80));

    }

    public final SimpleStringProperty urlProperty() {
        return this.url;
    }

    public final java.lang.String getUrl() {
        return this.urlProperty().get();
    }

    public final void setUrl(final java.lang.String url) {
        this.urlProperty().set(url);
    }

    public final SimpleStringProperty argsProperty() {
        return this.args;
    }

    public final java.lang.String getArgs() {
        return this.argsProperty().get();
    }

    public final void setArgsUrl(final java.lang.String args) {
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
            // Both values are read on the calling thread before the hand-off, so edits made after
            // start do not change this run.
            String url = config.getUrl();
            String command = config.getExecute();

            ForkJoinPool.commonPool().execute( () -> {
                try {
                    connect();
                    // Command and URL are joined by one space, e.g. javaws followed by the default
                    // JNLP URL; an exception from connect or launch goes to doException instead of
                    // escaping the pool thread.
                    launch(command + " " + url);
                } catch (Exception e) {
                    doException(e);
                }
            });
        }
    }

}
