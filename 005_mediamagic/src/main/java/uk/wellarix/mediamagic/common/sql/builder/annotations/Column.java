/*
 * Runtime-retained annotation for fields and record components that carries per-column settings;
 * every element has a default, so a bare @Column is valid.
 */
package uk.wellarix.mediamagic.common.sql.builder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
public @interface Column {

    String value() default "";

    String as() default "";

    // Defaults to -1 when no size is given.
    int size() default -1;

    int precision() default 2;

    boolean capitalised() default false;

    boolean readonly() default false;

    boolean required() default true;
}
