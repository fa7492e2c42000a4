/*
 * Action named "cancel" that returns to the previous view by calling flow.back(false).
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

@ActionName("cancel")
public class CancelAction extends FlowActionBase<Object> {

	public CancelAction() {
		super("cancel");
	}

	@Override
	public void execute(Object source, Flow flow, ViewContext context) {
		// Passes false, where the back action passes true.
		flow.back(false);
	}

}
