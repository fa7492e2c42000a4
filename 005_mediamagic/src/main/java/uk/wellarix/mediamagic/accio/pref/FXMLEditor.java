package uk.wellarix.mediamagic.accio.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add this annotation to a {@link Configuration} to name the FXML editor UI for this configuration.
 *
 */ 
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FXMLEditor {
	/**
	 * Resource name of the editor UI, for example "JnlpLauncher.fxml".
	 */
	String value();
}
