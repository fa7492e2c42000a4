/*
 * Configuration for a JNLP application run on this machine; its values are kept as JavaFX string
 * properties that the editor binds to. createFromURI builds one by downloading a JNLP document and
 * taking the title and icon from its text. createLauncher returns a launcher whose start runs a
 * JnlpBootLoader for the stored JNLP location and arguments. If clean was called before start, the
 * loader's cache is emptied after it runs. The configuration's id is the JNLP location itself.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import java.io.IOException;
import java.net.URI;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.jnlplauncher.JnlpBootLoader;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.common.util.NetUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * A locally run jnlp
 * 
 */
@FXMLEditor("JnlpLauncher.fxml")
public class JnlpLauncher extends LauncherBase {

    public static final Logger log = MLogger.log(JnlpLauncher.class);

    private final SimpleStringProperty   homepage = new SimpleStringProperty();
    private final SimpleStringProperty   jnlp = new SimpleStringProperty();
    private final SimpleStringProperty   execute = new SimpleStringProperty();
    private final SimpleStringProperty   icon = new SimpleStringProperty();
    private final SimpleStringProperty   args = new SimpleStringProperty();

    /**
     * Set only by clean(), and read at the moment start runs; nothing here sets it back to false.
     */
    private boolean clean = false;
            
    @Override
    public String getId() {
        // Because the id is the JNLP location, two configurations pointing at the same JNLP share
        // an id.
        return jnlp.get();
    }

    @Override
    public void setToDefault() {
        super.setToDefault();
        // Applies the base defaults first, then makes "javaws" the execute command.
        setExecute("javaws");
    }

    public static JnlpLauncher createFromURI(URI url) throws Exception {
        String host = url.getHost();
        String text;
        try {
            // A failed download returns null instead of throwing; a bad URI when building the
            // homepage below still throws.
            text = NetUtils.getText(url);
        } catch (IOException e) {
            log.error("Fetching jnlp file", e);
            return null;
        }

        // A non-null match is read at index 1 for the captured text. Without a title, the name
        // falls back to the host, and without an icon, the icon stays null.
        String title[] = Regexp.matchAny("<title>(.*?)</title>", text);
        String icon[] = Regexp.matchAny("<icon href=[\"']([^\"']*)[\"']/>", text);

        JnlpLauncher l = new JnlpLauncher();
        l.setName(title != null ? title[1] : host);
        l.setJnlp(url.toString());
        l.setIcon(icon != null ? url.resolve(icon[1]).toString() : null);
        l.setHomepage(new URI(url.getScheme(), null, url.getHost(), url.getPort(), "/", null, null).toString());

        return l;
    }

    @Override
    public void check() {
        // Nothing to check
    }

    @Override
    public void clean() {
        clean = true;
    }

    @Override
    public ApplicationLauncher createLauncher() {

        return new ApplicationLauncher() {

            @Override
            public void stop() {
                // Nothing to stop
            }

            @Override
            public void start() {
                log.info("Launching Application...");
                // The flag is copied when start runs, so calling clean() after start has no effect
                // on that run.
                boolean emptyCache = clean;
                try {
                    JnlpBootLoader launcher = new JnlpBootLoader(getUUID(), getJnlp(), getArgs());
                    launcher.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
                    launcher.process();
                    if (emptyCache) {
                        launcher.clean();
                    }
                    launcher.setKeepLive(false);
                } catch (Exception e) {
                    log.error("Running {}", getName(), e);
                }
            }

        };
    }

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

    public final SimpleStringProperty jnlpProperty() {
        return this.jnlp;
    }

    public final String getJnlp() {
        return this.jnlpProperty().get();
    }

    public final void setJnlp(final String jnlp) {
        this.jnlpProperty().set(jnlp);
    }

    public final SimpleStringProperty argsProperty() {
        return this.args;
    }

    public final String getArgs() {
        return this.argsProperty().get();
    }

    public final void setArgs(final String args) {
        this.argsProperty().set(args);
    }
    
    public final SimpleStringProperty executeProperty() {
        return this.execute;
    }

    public final String getExecute() {
        return this.executeProperty().get();
    }

    public final void setExecute(final String execute) {
        this.executeProperty().set(execute);
    }
    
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

}
