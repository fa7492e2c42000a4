package uk.wellarix.mediamagic.core.annot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows the default value of an enum to be set by annotation.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumDefault
{
  // Kept at run time on the enum type, so it can be read by reflection.
  String value();
}
