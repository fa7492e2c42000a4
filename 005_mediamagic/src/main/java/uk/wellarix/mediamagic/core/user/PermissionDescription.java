package uk.wellarix.mediamagic.core.user;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Each permission has an inline description, this is an
 * optional way to specify a longer description and is not enforced.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionDescription {
	String value();
}
