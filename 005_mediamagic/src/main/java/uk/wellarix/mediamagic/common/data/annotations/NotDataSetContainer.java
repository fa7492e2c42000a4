/*
 * Declares a marker annotation that is kept at runtime so reflection can detect it.
 */
package uk.wellarix.mediamagic.common.data.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NotDataSetContainer {
    
}
