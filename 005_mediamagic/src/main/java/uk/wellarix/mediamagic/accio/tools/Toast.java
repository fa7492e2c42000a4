/*
 * Shows a short message as a popup over the window holding a given control. A Timeline hides it
 * after TOAST_TIMEOUT milliseconds, so no thread blocks.
 */
package uk.wellarix.mediamagic.accio.tools;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Toast {
    private static int TOAST_TIMEOUT = 2000;

    private static Popup createPopup(final String message) {
        Popup popup = new Popup();
        popup.setAutoFix(true);
        Label label = new Label(message);
        label.getStyleClass().add("tooltip");
        popup.getContent().add(label);
        return popup;
    }

    public static void show(final String message, final Control control) {
        // The control must already be in a scene whose window is a Stage.
        final Stage stage = (Stage) control.getScene().getWindow();
        final Popup popup = Toast.createPopup(message);
        popup.setOnShown(e -> {
            // Positioned once shown, when the popup's size is known: centred horizontally, with
            // its middle at 1/1.2 of the stage height. For example, y 100 and height 600 put its
            // middle at 600.
            popup.setX(stage.getX() + stage.getWidth() / 2 - popup.getWidth() / 2);
            popup.setY(stage.getY() + stage.getHeight() / 1.2 - popup.getHeight() / 2);
        });
        popup.show(stage);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(TOAST_TIMEOUT), ae -> popup.hide()));
        timeline.play();
    }
}
