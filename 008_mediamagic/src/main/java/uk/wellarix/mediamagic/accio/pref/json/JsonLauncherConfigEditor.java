/*
 * Editor form for a JsonLauncher: the name, homepage and URL text fields are bound two-way to the
 * matching properties of the launcher passed to bind, and released again in unbind. initialize
 * runs after FXML injection, so the fields exist when addDataBindings sets up the binding.
 */
package uk.wellarix.mediamagic.accio.pref.json;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.Property;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;

public class JsonLauncherConfigEditor  extends ConfigurationEditor<JsonLauncher> implements Initializable {
    @FXML
    TextField nameField;

    @FXML
    TextField homePageField;

    @FXML
    TextField urlField;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        addDataBindings();
    }

    @Override
    protected void bind(JsonLauncher n) {
        super.bind(n);
        nameField.textProperty().bindBidirectional((Property<String>) n.nameProperty());
        homePageField.textProperty().bindBidirectional((Property<String>) n.homepageProperty());
        urlField.textProperty().bindBidirectional((Property<String>) n.urlProperty());
    }

    @Override
    protected void unbind(JsonLauncher o) {
        super.unbind(o);
        // Unbind mirrors bind field for field, so the previous launcher stops tracking these text
        // fields.
        nameField.textProperty().unbindBidirectional((Property<String>) o.nameProperty());
        homePageField.textProperty().unbindBidirectional((Property<String>) o.homepageProperty());
        urlField.textProperty().unbindBidirectional((Property<String>) o.urlProperty());
    }

}
