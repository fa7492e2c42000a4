package uk.wellarix.mediamagic.common.pdfprint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to provide a name - or description - to a class to be used when it is printed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrintName {
    /**
     * Runtime retention lets printing code read this name through reflection. It applies only to
     * types.
     */
    String value();
}
