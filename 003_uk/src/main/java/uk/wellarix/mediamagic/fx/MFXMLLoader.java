/*
 * Static helpers that load FXML documents through JavaFX's FXMLLoader, optionally setting a given
 * controller and root on the loader. After a successful load, the loader's namespace is handed to
 * the controller (or root) when it implements FxmlNamespaceAware. The annotation-driven entry
 * points read the FXML path from the class's FXMLController annotation, resolve it relative to
 * that class and delegate to the URL overloads. Failures are handled differently per overload:
 * some rethrow the IOException as a RuntimeException, others log it and return an error node so
 * the caller still has something to show.
 */
package uk.wellarix.mediamagic.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.flow.FXMLController;

public class MFXMLLoader {
	private static final Logger log = MLogger.log(MFXMLLoader.class);


	/**
	 * The controller is used as both controller and root, so the FXML must use fx:root; the same
	 * instance is returned once its children are filled in. A missing annotation or resource
	 * throws IllegalArgumentException before anything is loaded.
	 */
	public static Parent loadFXRoot(Parent controller) {
		FXMLController resourceAnnotaion = controller.getClass().getAnnotation(FXMLController.class);
		if (resourceAnnotaion == null) {
			throw new IllegalArgumentException("Missing FXMLController annotation");
		}
		URL fxml = controller.getClass().getResource(resourceAnnotaion.value());
		if (fxml == null) {
			throw new IllegalArgumentException("FXML resource " + resourceAnnotaion.value() + " does not exist");
		}
		loadFX(fxml, controller, controller);
		return controller;
	}

	/**
	 * The FXML must declare its own controller, and getController returns null when it names none.
	 * The result is an unchecked T, so a wrong type only fails with a ClassCastException where the
	 * caller assigns it.
	 */
	public static <T> T loadFX(URL fxml) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(fxml);
		fxmlLoader.load();
		T controller = fxmlLoader.getController();
		if (controller instanceof FxmlNamespaceAware) {
			((FxmlNamespaceAware) controller).register(fxmlLoader.getNamespace());
		}
		return controller;
	}
	
	/**
	 * On IOException this returns an error node instead of the loaded root, so callers must not
	 * assume the result is the root they passed.
	 */
	public static Node loadFXRoot(URL fxml, Parent root) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(fxml);
			fxmlLoader.setController(root);
			fxmlLoader.setRoot(root);
			Parent node = fxmlLoader.load();
			if (root instanceof FxmlNamespaceAware) {
				((FxmlNamespaceAware) root).register(fxmlLoader.getNamespace());
			}
			return node;
		} catch (IOException e) {
			log.error("", e);
			return FXErrors.exceptionNode(e);
		}
	}
	
	/**
	 * A null controller leaves the controller to whatever the FXML declares. An IOException is
	 * logged and rethrown unchecked.
	 */
	public static void loadFX(URL fxml, Object controller, Object root) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(fxml);
			if (controller != null) {
				fxmlLoader.setController(controller);
			}
			fxmlLoader.setRoot(root);
			fxmlLoader.load();
			if (controller instanceof FxmlNamespaceAware) {
				((FxmlNamespaceAware) controller).register(fxmlLoader.getNamespace());
			}
		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Works like the URL overload but reads from the given stream; no location is set on the
	 * loader.
	 */
	public static void loadFX(InputStream fxml, Object controller, Object root) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader();
			if (controller != null) {
				fxmlLoader.setController(controller);
			}
			fxmlLoader.setRoot(root);
			fxmlLoader.load(fxml);
			if (controller instanceof FxmlNamespaceAware) {
				((FxmlNamespaceAware) controller).register(fxmlLoader.getNamespace());
			}
		} catch (IOException e) {
			log.error("", e);
			throw new RuntimeException(e);
		}
	}
	
	public static Parent loadFXController(Object controller) {
		FXMLController resourceAnnotaion = controller.getClass().getAnnotation(FXMLController.class);
		if (resourceAnnotaion == null) {
			throw new IllegalArgumentException("Missing FXMLController annotation");
		}
		URL fxml = controller.getClass().getResource(resourceAnnotaion.value());
		if (fxml == null) {
			throw new IllegalArgumentException("FXML resource " + resourceAnnotaion.value() + " does not exist");
		}
		return loadFX(fxml, controller);
	}
	
	/**
	 * The loader's location comes from the URL, but the content is read from a freshly opened
	 * stream of that URL. The FXML's top element must be a Parent, or the cast throws. On failure
	 * the error node is wrapped in a StackPane because this method must return a Parent.
	 */
	public static Parent loadFX(URL fxml, Object controller) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(fxml);
			fxmlLoader.setController(controller);
			Parent parent = (Parent) fxmlLoader.load(fxml.openStream());
			if (controller instanceof FxmlNamespaceAware) {
				((FxmlNamespaceAware) controller).register(fxmlLoader.getNamespace());
			}
			return parent;
		} catch (IOException e) {
			log.error("", e);
			return new StackPane(FXErrors.exceptionNode(e));
		}
		
	}

}
