/*
 * Runtime-visible annotation that carries an integer value defaulting to 0.
 */
package uk.wellarix.mediamagic.common.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EditorOrder {
	int value() default 0;
}
