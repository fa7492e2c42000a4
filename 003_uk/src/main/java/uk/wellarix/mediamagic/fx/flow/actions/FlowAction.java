/*
 * Functional interface for one flow step: execute receives the source object, the flow and the
 * view context.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

@FunctionalInterface
public interface FlowAction<T> {
	void execute(T source, Flow flow, ViewContext context);
}
