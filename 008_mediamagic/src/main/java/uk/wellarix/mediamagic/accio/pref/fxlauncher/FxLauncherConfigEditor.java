/*
 * Dialog controller that ties four text fields two-way to an FxLauncher's name, homepage, url and
 * args properties, so typing edits the launcher object directly.
 */
package uk.wellarix.mediamagic.accio.pref.fxlauncher;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;

public class FxLauncherConfigEditor extends ConfigurationEditor<FxLauncher> implements Initializable {
	@FXML
	TextField nameField, urlField, homePageField, argsField;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// initialize runs after the @FXML fields are injected, so the bindings made through
		// addDataBindings can reach them.
		addDataBindings();
	}

    @Override
    protected void bind(FxLauncher n) {
        super.bind(n);
        nameField.textProperty().bindBidirectional(n.nameProperty());
        homePageField.textProperty().bindBidirectional(n.homepageProperty());
        urlField.textProperty().bindBidirectional(n.urlProperty());
		argsField.textProperty().bindBidirectional(n.argsProperty());
    }

    @Override
    protected void unbind(FxLauncher o) {
        super.unbind(o);
        nameField.textProperty().unbindBidirectional(o.nameProperty());
        homePageField.textProperty().unbindBidirectional(o.homepageProperty());
        urlField.textProperty().unbindBidirectional(o.urlProperty());
        argsField.textProperty().unbindBidirectional(o.argsProperty());
    }
}
