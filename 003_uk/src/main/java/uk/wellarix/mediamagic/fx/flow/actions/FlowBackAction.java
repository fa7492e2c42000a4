package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * Back action, always goes back to the previous view.
 */
public class FlowBackAction extends FlowActionBase<Object> {

	public FlowBackAction() {
		super("back");
	}

	/**
	 * Passes true to back, where CancelAction and a successful save pass false.
	 */
	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		flow.back(true);
	}

}
