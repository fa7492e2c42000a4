/*
 * Binds the name, homepage and URL text fields of the FXML form two-way to the matching properties
 * of the JsonLauncher being edited. initialize calls addDataBindings. bind and unbind must attach
 * and detach the same three pairs, so that a field is never left tied to a previous launcher.
 */
package uk.wellarix.mediamagic.accio.pref.json;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;

/**
 * Provides an FXML based editor for launching via a vanilla URL
 * 
 */
public class JsonLauncherConfigEditor extends ConfigurationEditor<JsonLauncher> implements Initializable {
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

		this.nameField.textProperty().bindBidirectional(n.nameProperty());
		this.homePageField.textProperty().bindBidirectional(n.homepageProperty());
		this.urlField.textProperty().bindBidirectional(n.urlProperty());
	}

	@Override
	protected void unbind(JsonLauncher o) {
		super.unbind(o);
		this.nameField.textProperty().unbindBidirectional(o.nameProperty());
		this.homePageField.textProperty().unbindBidirectional(o.homepageProperty());
		this.urlField.textProperty().unbindBidirectional(o.urlProperty());
	}
}
