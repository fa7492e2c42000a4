/*
 * Console pane with a read-only TextArea in the centre, which other code reaches through
 * getTextArea, and a stop bar at the bottom. The bar is shown only while currentLauncher holds a
 * launcher. Stopping calls stop on that launcher and clears the property, which hides the bar
 * again.
 */
package uk.wellarix.mediamagic.accio;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import uk.wellarix.mediamagic.accio.pref.ApplicationLauncher;

/**
 * The console of the running launcher, with a button that stops it and goes back to the profiles.
 */
public class AccioMain extends BorderPane {

    /**
     * Set from outside through currentLauncherProperty; whether it is null drives the stop bar's
     * visibility.
     */
    private final ObjectProperty<ApplicationLauncher> currentLauncher = new SimpleObjectProperty<>();

    private final TextArea textArea = new TextArea();

    public AccioMain() {
        getStyleClass().add("accio-main");
        textArea.setEditable(false);
        textArea.getStyleClass().add("console");
        setCenter(textArea);

        Button stop = new Button("Stop", new AwesomeIcon(AwesomeIcon.stop));
        stop.setOnAction(e -> stopLauncher());
        HBox bar = new HBox(stop);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(5));
        bar.visibleProperty().bind(currentLauncher.isNotNull());
        // Binding managed to visible makes the hidden bar give up its layout space instead of
        // leaving a blank strip.
        bar.managedProperty().bind(bar.visibleProperty());
        setBottom(bar);
    }

    private void stopLauncher() {
        ApplicationLauncher launcher = currentLauncher.get();
        if (launcher != null) {
            launcher.stop();
        }
        // Cleared even when it was already null, so the bar always ends up hidden after a stop.
        currentLauncher.set(null);
    }

    public ObjectProperty<ApplicationLauncher> currentLauncherProperty() {
        return currentLauncher;
    }

    public TextArea getTextArea() {
        return textArea;
    }
}
