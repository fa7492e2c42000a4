/*
 * Controller for editing a JnlpLauncher: JavaFX injects the five text fields from the FXML,
 * initialize calls the inherited addDataBindings, and bind and unbind link each field's text both
 * ways to the matching launcher property.
 */
package uk.wellarix.mediamagic.accio.pref.jnlp;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import uk.wellarix.mediamagic.accio.pref.ConfigurationEditor;

public class JnlpConfigEditor extends ConfigurationEditor<JnlpLauncher> implements Initializable {
	
	@FXML
	TextField nameField;
	
	@FXML
	TextField executeField;
	
	@FXML
	TextField jnlpField;
	
	@FXML
	TextField homePageField;
	
	@FXML
	TextField argsField;
	
	public void initialize(URL location, ResourceBundle resources) {

		addDataBindings();
	}

	/**
	 * Calls super first so the inherited bindings are set up. Each pair made here stays live until
	 * unbind, so typing in a field writes straight into the launcher.
	 */
	protected void bind(JnlpLauncher n) {
		super.bind(n);
		nameField.textProperty().bindBidirectional(n.nameProperty());
		homePageField.textProperty().bindBidirectional(n.homepageProperty());
		jnlpField.textProperty().bindBidirectional(n.jnlpProperty());
		executeField.textProperty().bindBidirectional(n.executeProperty());
		argsField.textProperty().bindBidirectional(n.argsProperty());
	}

	/**
	 * Must undo exactly the pairs bind made. A pair left bound would keep this launcher linked to
	 * the fields, so later edits would reach it as well as the next one.
	 */
	protected void unbind(JnlpLauncher o) {
		super.unbind(o);
		nameField.textProperty().unbindBidirectional(o.nameProperty());
		homePageField.textProperty().unbindBidirectional(o.homepageProperty());
		jnlpField.textProperty().unbindBidirectional(o.jnlpProperty());
		executeField.textProperty().unbindBidirectional(o.executeProperty());
		argsField.textProperty().unbindBidirectional(o.argsProperty());

	}


}
