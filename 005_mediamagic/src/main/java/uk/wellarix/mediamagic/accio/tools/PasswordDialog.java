/*
 * Modal JavaFX dialog whose result is the typed password, or null when it is cancelled or when the
 * two entries differ in confirm mode. The constructor builds both fields and binds the second
 * field's visibility to confirmPassword. It also installs a result converter that reads the fields
 * when a button closes the dialog. The static helpers build a dialog, optionally switch confirm
 * mode on, and block in showAndWait, which must be called on the FX thread.
 */
package uk.wellarix.mediamagic.accio.tools;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * A modal dialog that asks users for a password input.
 *
 */
public class PasswordDialog extends Dialog<String> {
    private PasswordField passwordField, passwordField2;
    private SimpleBooleanProperty confirmPassword = new SimpleBooleanProperty(false);

    public PasswordDialog() {
        this("Password", "Please enter your password.");
    }

    public PasswordDialog(String title, String headerText) {
        // ----- window -----
        setTitle(title);
        setHeaderText(headerText);

        // ----- buttons -----
        ButtonType passwordButtonType = new ButtonType("Ok", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(passwordButtonType, ButtonType.CANCEL);

        // ----- dialog content -----
        passwordField = new PasswordField();
        passwordField.setPromptText("Password");
        passwordField2 = new PasswordField();
        passwordField2.setPromptText("Confirm");
        passwordField.setMaxWidth(Double.MAX_VALUE);
        passwordField2.setMaxWidth(Double.MAX_VALUE);
        // When hidden, the confirm field is still laid out by the VBox, so its space stays
        // reserved.
        passwordField2.visibleProperty().bind(confirmPassword);

        VBox vBox = new VBox(10);
        vBox.getChildren().addAll(passwordField,passwordField2);
        vBox.setPadding(new Insets(20, 20, 20, 20));
        getDialogPane().setContent(vBox);

        // ----- request focus on text field -----
        Platform.runLater(() -> passwordField.requestFocus());

        // ----- response -----
        setResultConverter(dialogButton -> {
            if (dialogButton == passwordButtonType) {
                // Confirm mode is read only when the button is pressed, so setting it any time
                // before the dialog closes takes effect.
                if(isConfirmPassword()) {
                    String password = passwordField.getText();
                    if(password.equals(passwordField2.getText())) {
                        return password;
                    } else {
                        // A mismatch returns null, which showAndWait turns into an empty Optional,
                        // the same result as Cancel.
                        return null;
                    }
                } else {
                    return passwordField.getText();
                }
            }
            return null;
        });
    }

    public PasswordField getPasswordField() {
        return passwordField;
    }
    public final SimpleBooleanProperty confirmPasswordProperty() {
        return confirmPassword;
    }
    public final boolean isConfirmPassword() {
        return confirmPasswordProperty().get();
    }
    public final void setConfirmPassword(boolean confirmPassword) {
        confirmPasswordProperty().set(confirmPassword);
    }

    public static Optional<String> showDialog(String title, String message) {
        PasswordDialog p = new PasswordDialog(title,message);
        return p.showAndWait();
    }

    /**
     * Same as showDialog, but the result is present only when both entries are equal.
     */
    public static Optional<String> showConfirmDialog(String title, String message) {
        PasswordDialog p = new PasswordDialog(title,message);
        p.setConfirmPassword(true);
        return p.showAndWait();
    }
}
