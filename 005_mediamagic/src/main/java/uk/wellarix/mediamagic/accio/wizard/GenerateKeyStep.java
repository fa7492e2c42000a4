/*
 * Provides a wizard page that creates the Accio SSH key pair in the files named by AccioFx and
 * shows the public key for copying. showKey reloads the page from those files each time the step
 * is entered and after each generation. canContinue depends only on the private key file existing,
 * so a key made earlier lets the user pass straight through. After generation, the private key is
 * handed to SSHUtils.reloadIdentities and the wizard re-checks whether Next is allowed.
 */
package uk.wellarix.mediamagic.accio.wizard;

import java.io.File;
import java.io.IOException;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.common.util.SSHUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Creates the SSH key pair that identifies Accio to the server, and shows the public key to pass on.
 */
public class GenerateKeyStep extends WizardStep {

    public static final Logger log = MLogger.log(GenerateKeyStep.class);

    private final SetupWizardPane wizard;

    private final VBox content = new VBox(8);
    private final TextArea publicKey = new TextArea();
    private final Button generateButton = new Button();
    private final Button copyButton = new Button("Copy to clipboard");

    public GenerateKeyStep(SetupWizardPane wizard) {
        this.wizard = wizard;
        build();
    }

    private void build() {
        Label intro = new Label("Accio signs in to your server with a key pair. "
                + "Send the public key below to your AutoMagic provider, it is added to the authorized keys of your account.");
        intro.setWrapText(true);

        publicKey.setEditable(false);
        publicKey.setWrapText(true);
        publicKey.setPrefRowCount(6);

        generateButton.setOnAction(e -> generate());
        copyButton.setOnAction(e -> {
            ClipboardContent clip = new ClipboardContent();
            clip.putString(publicKey.getText());
            Clipboard.getSystemClipboard().setContent(clip);
        });

        content.getChildren().addAll(intro, publicKey, new HBox(8, generateButton, copyButton));
    }

    private void showKey() {
        File key = AccioFx.ACCIOID_PUBLIC_FILE;
        // The button label follows the private key file while the text area shows the public file,
        // so the two can disagree when only one of the files exists.
        boolean exists = AccioFx.ACCIOID_PRIVATE_FILE.exists();
        generateButton.setText(exists ? "Generate a new key pair" : "Generate key pair");
        try {
            // A missing or unreadable public key file leaves the area empty, which also disables
            // the copy button below.
            publicKey.setText(key.exists() ? Files.readFileToString(key) : "");
        } catch (IOException e) {
            log.error("While reading {}", key, e);
            publicKey.setText("");
        }
        copyButton.setDisable(publicKey.getText().isEmpty());
    }

    private void generate() {
        File privateKey = AccioFx.ACCIOID_PRIVATE_FILE;
        // Replacing an existing pair needs confirmation; answering no leaves both files and the
        // page untouched.
        if (privateKey.exists() && !FXErrors.showYesNoDialog(content, "Generate Key Pair",
                "A key pair exists already. Replace it? Servers that know the old public key will refuse the new one.")) {
            return;
        }
        try {
            // Creates the key folder when it is absent. Its boolean result is ignored, so a folder
            // that cannot be made surfaces as an exception from generateKeyPair.
            privateKey.getParentFile().mkdirs();
            SSHUtils.generateKeyPair(AccioFx.ACCIOID_PUBLIC_FILE, privateKey);
            SSHUtils.reloadIdentities(privateKey);
        } catch (Exception e) {
            // Errors are shown in a dialog, and the page is refreshed anyway so that it reflects
            // whichever files now exist.
            FXErrors.exception(e);
        }
        showKey();
        wizard.refresh();
    }

    @Override
    public String getTitle() {
        return "Create your key";
    }

    @Override
    public Node getContent() {
        return content;
    }

    @Override
    public void onEnter() {
        showKey();
    }

    @Override
    public boolean canContinue() {
        return AccioFx.ACCIOID_PRIVATE_FILE.exists();
    }
}
