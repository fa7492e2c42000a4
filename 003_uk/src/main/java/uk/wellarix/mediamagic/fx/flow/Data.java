/*
 * Runtime method annotation carrying a required string value that can be read by reflection.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotate methods that return data */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Data {
    /**
     * Required, because it has no default.
     */
    String value();
}
