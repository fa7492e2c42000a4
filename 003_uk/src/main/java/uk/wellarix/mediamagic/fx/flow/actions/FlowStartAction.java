package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * This starts all flows. This allows the system to open up from many different
 * places.
 * 
 */
@FunctionalInterface
public interface FlowStartAction {

	/**
	 * Entry point. Unlike FlowAction, it takes no source object.
	 */
	void start(Flow flow, ViewContext context);
}
