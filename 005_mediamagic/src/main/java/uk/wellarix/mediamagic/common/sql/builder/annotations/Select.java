/*
 * Runtime-retained annotation holding one optional string, empty by default; it has no @Target, so
 * any declaration may carry it.
 */
package uk.wellarix.mediamagic.common.sql.builder.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Select {
    String value() default "";
}
