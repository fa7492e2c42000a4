/*
 * Base controller for FXML configuration editors; it holds the configuration being edited in an
 * observable property. edit loads the FXML file named after the configuration's simple class name,
 * found beside that class, and uses its controller as the editor. It shows the editor in a utility
 * dialog with a Close button and returns whatever the editor holds when the dialog closes.
 * Subclasses override bind and unbind and call addDataBindings, so replacing the data moves their
 * field bindings from the old object to the new one.
 */
package uk.wellarix.mediamagic.accio.pref;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.StageStyle;

import uk.wellarix.mediamagic.accio.AccioFx;
import uk.wellarix.mediamagic.accio.FXErrors;

public class ConfigurationEditor<T extends Configuration> {

	private final SimpleObjectProperty<T> data  = new SimpleObjectProperty<T>(null);

	protected void addDataBindings() {
		data.addListener((v, o, n) -> {
			if (o != null) {
				unbind(o);
			}
			if (n != null) {
				bind(n);
			}
		});

		// The listener only sees later changes, so data set before this call is bound here
		// directly.
		T d = getData();
		if (d != null) {
			bind(d);
		}

	}

	protected void bind(T newValue) {
	}

	protected void unbind(T oldValue) {
	}

	public static <T extends Configuration> Optional<T> edit(T config) {
		Objects.requireNonNull(config, "Config parameter cannot be null");
		try {
			URL fxmlFile = config.getClass().getResource(config.getClass().getSimpleName() + ".fxml");
			Objects.requireNonNull(fxmlFile, "FXML file not found for " + config.getClass().getName());
			FXMLLoader loader = new FXMLLoader(fxmlFile);
			Node n = loader.load();
			// This is an unchecked assignment: the FXML's fx:controller must be a
			// ConfigurationEditor subclass, or a ClassCastException surfaces here.
			ConfigurationEditor<T> editor = loader.getController();

			DialogPane dp = new DialogPane();
			dp.getButtonTypes().addAll(ButtonType.CLOSE);
			dp.setContent(n);
			dp.getStylesheets().addAll(AccioFx.getStyleSheets());

			Dialog<T> d = new Dialog<>();
			d.initStyle(StageStyle.UTILITY);
			d.setResultConverter((b) -> {
				return editor.getData();
			});
			d.setDialogPane(dp);

			// Set after the dialog is built but before it is shown, so the subclass bindings fill
			// the fields before the user sees them.
			editor.setData(config);
			return d.showAndWait();
		} catch (Exception e) {
			FXErrors.exception(e);
			return Optional.empty();
		}
	}

	public final ObjectProperty<T> dataProperty() {
		return data;
	}

	public final T getData() {
		return dataProperty().get();
	}

	public final void setData(T data) {
		dataProperty().set(data);
	}

}
