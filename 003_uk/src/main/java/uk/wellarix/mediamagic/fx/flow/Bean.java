package uk.wellarix.mediamagic.fx.flow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class the context may instantiate, or a method that creates a bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Bean {
    /** Bean name, empty for a bean found by type. */
    String value() default "";

    /** Inject the fields and methods of the created bean. */
    boolean inject() default true;
}
