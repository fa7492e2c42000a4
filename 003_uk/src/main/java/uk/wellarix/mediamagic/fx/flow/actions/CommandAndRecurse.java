package uk.wellarix.mediamagic.fx.flow.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * These annotations are use to recurse to object the Command Annotations.
 * e.g. this is applied to a menu item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandAndRecurse {

}
