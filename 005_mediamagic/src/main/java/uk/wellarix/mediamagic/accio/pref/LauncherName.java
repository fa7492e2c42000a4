package uk.wellarix.mediamagic.accio.pref;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name for type to show in UI
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LauncherName {
    /**
     * Text shown in the UI for the annotated type.
     */
    String value();
}
