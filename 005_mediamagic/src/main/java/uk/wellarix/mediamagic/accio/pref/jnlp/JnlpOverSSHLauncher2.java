/*
 * Starts a JnlpOverSshLauncher2 configuration. It connects over SSH, points the URL at the
 * forwarded Webserver port only, and runs JnlpBootLoader with arguments naming the SSH user, host,
 * port and private key file. The key's passphrase is passed as standard-input data rather than on
 * the argument line. When the loader's process callback fires, the SSH session is disconnected.
 * start returns at once, and the work runs on the common ForkJoinPool and then the JavaFX thread.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import com.jcraft.jsch.JSchException;

import java.net.URI;
import java.util.concurrent.ForkJoinPool;

import javafx.application.Platform;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.jnlplauncher.JnlpBootLoader;
import uk.wellarix.mediamagic.accio.pref.ssh.SSHLauncher;
import uk.wellarix.mediamagic.core.utils.Strings;

class JnlpOverSSHLauncher2 extends SSHLauncher {

    private final JnlpOverSshLauncher2 config;
    private JnlpBootLoader jnlpBoot;

    public JnlpOverSSHLauncher2(JnlpOverSshLauncher2 config) {
        super(config);
        this.config = config;
    }

    @Override
    public void start() {
        if (config.getUrl() == null) {
            log.error("Missing url in config");
            return;
        }

        ForkJoinPool.commonPool().execute(() -> {
            try {
                connect();
                String url;
                try {
                    int httpPort = getLocalPort("Webserver");
                    //
                    // Modify the URL to point to the local machine and port
                    //
                    url = config.getUrl();
                    url = url.replace("http://localhost/", "http://localhost:" + httpPort + "/");
                    url = Strings.ensureTrailing(url, "/") + "?&loopback=true";
                } catch (JSchException e) {
                    // If the port lookup throws JSchException, the configured URL is launched
                    // unchanged.
                    url = config.getUrl();
                }
                launch(url);
            } catch (Exception e) {
                doException(e);
            }
        });
    }

    @Override
    public void stop() {
        if (jnlpBoot != null) {
            jnlpBoot.kill();
        }
    }

    @Override
    public URI launch(String url) {
        log.info("Launching Application...");
        // For example, user "u", host "h" and port 22 give "-stdin -via=u@h:22 -privatekey="
        // followed by the key file path. The configured args are then joined after this with a
        // space.
        String sshArgs = "-stdin -via=" + config.getUsername() + "@" + config.getHost()+":"+ config.getPort() + " -privatekey=" + AccioFx.ACCIOID_PRIVATE_FILE;
        jnlpBoot = new JnlpBootLoader(config.getUUID(), url, Strings.join(" ", sshArgs, config.getArgs()));
        // Pairs with the "-stdin" flag above: the passphrase and key path reach the loader through
        // standard input.
        jnlpBoot.setStdinData("-privatekey=" + getPassphrase() + ":" + AccioFx.ACCIOID_PRIVATE_FILE);
        jnlpBoot.setKeepLive(false);
        jnlpBoot.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
        Platform.runLater(() -> {
            // The callback runs when the loader reports the JNLP done, closing the SSH session
            // that start opened.
            jnlpBoot.process(() -> {
                // Called when JNLP done
               disconnect();
            });
        });

        return null;
    }
}
