/*
 * Describes an application that is fetched from a JSON descriptor and run through MagicBootLoader
 * without SSH. createFromURL builds a configuration from the descriptor's information object.
 * createLauncher returns an ApplicationLauncher whose start runs the boot loader on the calling
 * thread with the stored URL, homepage and id. clean arranges for the loader's cache to be cleared
 * before it runs.
 */
package uk.wellarix.mediamagic.accio.pref.json;

import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.nativelauncher.MagicBootLoader;
import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;
import uk.wellarix.mediamagic.accio.pref.FXMLEditor;
import uk.wellarix.mediamagic.accio.pref.LauncherBase;
import uk.wellarix.mediamagic.accio.tools.NetUtils;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

@FXMLEditor("JsonLauncher.fxml")
public class JsonLauncher extends LauncherBase {

    public static final Logger log = MLogger.log(JsonLauncher.class);

    private final SimpleStringProperty homepage = new SimpleStringProperty();
    private final SimpleStringProperty url = new SimpleStringProperty();
    private final SimpleStringProperty icon = new SimpleStringProperty();
    private final SimpleStringProperty args = new SimpleStringProperty();
    /**
     * Set by clean and never reset here, so once it is true every later start on this
     * configuration calls launcher.clean().
     */
    private boolean emptyCache = false;

    @Override
    public void check() {

    }

    /**
     * Resolves the icon path against the descriptor URL and calls getDate so that a connection is
     * actually made; any failure in that block leaves the icon null instead of aborting. For a
     * descriptor at /apps/x.json, the icon img/i.png becomes /apps/img/i.png on the same host, and
     * the homepage becomes that host's root /. A missing title gives a null name.
     */
    public static JsonLauncher createFromURL(URL url) throws Exception {
        String json = NetUtils.getText(url);
        Match information = JsonQ.$(json).get("information");
        String icon;
        try {
            URL iconUrl = new URL(url, information.string("icon"));
            URLConnection urlConnection = iconUrl.openConnection();
            urlConnection.getDate();
            icon = iconUrl.toExternalForm();
        } catch (Exception e) {
            log.error("Fetching icon", e);
            icon = null;
        }
        String title = information.stringOptional("title").orElse(null);
        JsonLauncher l = new JsonLauncher();
        l.setName(title);
        l.setUrl(url.toString());
        l.setIcon(icon);
        l.setHomepage(new URL(url, "/").toExternalForm());
        return l;
    }

    @Override
    public void clean() {
        emptyCache = true;
    }

    @Override
    public ApplicationLauncher createLauncher() {
        // The name is captured now, used only for the error log in start.
        String name = getName();
        return new ApplicationLauncher() {

            @Override
            public void start() {
                log.info("Launching Application...");
                try {
                    String full = getUrl();
                    // The homepage, given a trailing slash, becomes the boot loader's base URI. A
                    // malformed value throws here and ends up in the log below.
                    URI base = new URI(Strings.ensureTrailing(getHomepage(), "/"));
                    MagicBootLoader launcher = new MagicBootLoader(getId(), base, full);
                    if (emptyCache) {
                        launcher.clean();
                    }
                    launcher.setKeepLive(false);
                    launcher.setWriteToConsole(AccioFx.getApplication().getOutputToConsole());
                    launcher.process();
                } catch (Exception e) {
                    log.error("Running {}", name, e);
                }
            }

            @Override
            public void stop() {
            }

        };
    }

    /**
     * Null or empty args give the single default -database=automagic_live. Otherwise the text is
     * trimmed and split on runs of whitespace, so '  -a   -b ' gives [-a, -b], and whitespace-only
     * text gives one empty string.
     */
    public List<String> getArgsArray() {
        String args = getArgs();
        List<String> list = new ArrayList<>();
        if (args == null || args.isEmpty()) {
            list.add("-database=automagic_live");
        } else {
            list.addAll(Arrays.asList(args.trim().split("\\s+")));
        }
        return list;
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

    public final SimpleStringProperty urlProperty() {
        return this.url;
    }

    public final String getUrl() {
        return this.urlProperty().get();
    }

    public final void setUrl(final String url) {
        this.urlProperty().set(url);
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

    public final SimpleStringProperty argsProperty() {
        return this.args;
    }

    public final String getArgs() {
        return this.argsProperty().get();
    }

    public final void setArgs(final String args) {
        this.argsProperty().set(args);
    }
}
