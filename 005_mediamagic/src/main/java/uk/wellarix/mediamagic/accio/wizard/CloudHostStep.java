/*
 * Builds a wizard page that collects an SSH host, port and user, then tests them on a background
 * thread with a new JnlpOverSshLauncher2. A successful test puts that configuration into the
 * shared draft preferences and into the tested field. That field makes canContinue true and is
 * what getDraftContributions reports. Any edit to the fields, or a new test, removes the profile
 * again through forget. The edits counter lets a finished test tell whether the form changed while
 * it ran, so stale results are dropped.
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.IntegerStringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.ExplainExceptions;
import uk.wellarix.mediamagic.accio.pref.ApplicationPreferences;
import uk.wellarix.mediamagic.accio.pref.Configuration;
import uk.wellarix.mediamagic.accio.pref.jnlp.JnlpOverSshLauncher2;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Asks for the SSH host, port and user of the hosted server and tests the connection; a working connection becomes a
 * "JNLP over Secure Shell" profile.
 */
public class CloudHostStep extends WizardStep {

    public static final Logger log = MLogger.log(CloudHostStep.class);

    private final SetupWizardPane wizard;
    private final ApplicationPreferences draft;

    private final VBox content = new VBox(8);
    private final TextField host = new TextField();
    private final TextField port = new TextField();
    private final TextField user = new TextField();
    /**
     * Starts with the value 22. The test reads the port from this formatter's value rather than
     * from the raw text, and a null value stops the test with a prompt.
     */
    private final TextFormatter<Integer> portFormatter = new TextFormatter<>(new IntegerStringConverter(), 22);
    private final Button testButton = new Button("Test connection");
    private final Label status = new Label();

    private JnlpOverSshLauncher2 tested;
    /**
     * Incremented on every keystroke in the three fields and on every test start. A background
     * test compares it with the value it captured to know whether its result still matches the
     * form.
     */
    private int edits;

    public CloudHostStep(SetupWizardPane wizard, ApplicationPreferences draft) {
        this.wizard = wizard;
        this.draft = draft;
        build();
    }

    private void build() {
        Label intro = new Label("Enter the server and the account your AutoMagic provider gave you, then test the connection.");
        intro.setWrapText(true);

        port.setTextFormatter(portFormatter);
        host.setPromptText("server.example.com");

        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(8);
        form.addRow(0, new Label("Server"), host);
        form.addRow(1, new Label("Port"), port);
        form.addRow(2, new Label("User name"), user);
        GridPane.setHgrow(host, Priority.ALWAYS);

        // A change of the details needs a new test
        InvalidationListener changed = o -> forget();
        host.textProperty().addListener(changed);
        port.textProperty().addListener(changed);
        user.textProperty().addListener(changed);

        testButton.setOnAction(e -> test());
        status.setWrapText(true);

        content.getChildren().addAll(intro, form, testButton, status);
    }

    /**
     * Bumps edits even when nothing was tested. When a profile was tested, it is dropped from the
     * draft and the wizard re-checks canContinue, so Next is disabled again.
     */
    private void forget() {
        edits++;
        if (tested != null) {
            draft.getConfigurations().remove(tested);
            tested = null;
            status.setText("");
            wizard.refresh();
        }
    }

    private void test() {
        // Calling forget first removes any earlier successful profile and also bumps edits, so a
        // test still running is invalidated. For example, test A captures 1, then starting test B
        // makes edits 2; when A finishes, 1 != 2, so its status is blanked and its profile is not
        // added.
        forget();
        int attempt = edits;
        String hostName = Strings.trim(host.getText());
        String userName = Strings.trim(user.getText());
        Integer portNumber = portFormatter.getValue();
        if (Strings.isEmpty(hostName) || Strings.isEmpty(userName) || portNumber == null) {
            status.setText("Enter the server, the port and the user name.");
            return;
        }
        JnlpOverSshLauncher2 config = new JnlpOverSshLauncher2();
        config.setToDefault();
        config.setName(hostName);
        config.setHost(hostName);
        config.setPort(portNumber);
        config.setUsername(userName);

        testButton.setDisable(true);
        status.setText("Connecting to " + hostName + "...");
        // The connection is tested off the FX thread because testConnection may block. ok and
        // message are assigned in several branches, so they are copied into effectively final
        // locals before the lambda below captures them.
        Thread t = new Thread(() -> {
            boolean ok;
            String message;
            try {
                ok = config.testConnection();
                message = ok ? "Connected, the AutoMagic server answers."
                        : "Connected, but no AutoMagic server answers at " + config.getUrl();
            } catch (Exception e) {
                log.error("While testing the connection to {}", hostName, e);
                ok = false;
                String explanation = ExplainExceptions.explain(e);
                // Falls back to the raw exception message when ExplainExceptions has no
                // explanation.
                message = Strings.isEmpty(explanation) ? e.getMessage() : explanation;
            }
            boolean success = ok;
            String text = message;
            // The button, the status, tested and the draft are only touched back on the FX thread.
            Platform.runLater(() -> {
                testButton.setDisable(false);
                // Only a result for the current form contents is shown or saved. If the fields
                // changed during the test, the status goes blank and the profile is not added.
                status.setText(attempt == edits ? text : "");
                if (success && attempt == edits) {
                    tested = config;
                    draft.getConfigurations().add(config);
                    wizard.refresh();
                }
            });
        }, "Accio connection test");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public String getTitle() {
        return "Connect to your server";
    }

    @Override
    public Node getContent() {
        return content;
    }

    @Override
    public boolean canContinue() {
        return tested != null;
    }

    @Override
    public List<Configuration> getDraftContributions() {
        return tested == null ? List.of() : List.of(tested);
    }
}
