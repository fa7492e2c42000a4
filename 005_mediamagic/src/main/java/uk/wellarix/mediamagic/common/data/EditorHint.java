package uk.wellarix.mediamagic.common.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Retained at runtime so the hint can be read through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EditorHint {
	/**
	 * Specifies the type of editing control required.
	 * The actual implementation may ignore this hint.
	 */
	Class<?> value();
}
