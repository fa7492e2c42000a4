package uk.wellarix.mediamagic.common.sql.builder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation kept at run time, so it can be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {

}
