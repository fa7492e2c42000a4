package uk.wellarix.mediamagic.fx.flow.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * These annotations are use to add menu/actions to the window
 * for a given view.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Command {
	/**
	 * This overrides the default Command name from the flow file,
	 * default is to look up the name in the Flow config file
	 * @return the explicit command name for this action default is "" so the name should be sourced from the flow config file
	 */
	String value() default "";
}
