package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * Saves the object in the component from the custom bean defined in the ViewContext
 * The bean needs to implement FlowLifeCycle.
 * @see uk.wellarix.mediamagic.fx.flow.FlowLifeCycle
 */
@ActionName("ok")
public class SaveAndBackAction implements FlowAction<Object> {

	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		// A failed save keeps the view open. Sources without FlowLifeCycle go back with true,
		// saved ones with false.
		if (source instanceof FlowLifeCycle) {
			boolean sucessful = ((FlowLifeCycle)source).saveState(context);
			if (sucessful) {
				flow.back(false);
			}
		} else {
			flow.back(true);
		}
	}

}
