package uk.wellarix.mediamagic.core.annot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that does blocking or cpu intense work and does not return until finished.
 */
@Retention(RetentionPolicy.SOURCE)
@Inherited
@Target(ElementType.METHOD)
public @interface Worker
{

}
