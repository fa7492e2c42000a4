/*
 * Task named "save" that saves a FlowLifeCycle source in place. Only on success does it reload the
 * source through a forced restoreState.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import javafx.scene.Node;

import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

@ActionName("save")
public class SaveTask implements FlowTask<Object> {

	@Override
	public void execute(Object source, Node node, ViewContext context) {
		if (source instanceof FlowLifeCycle) {
			boolean sucessful = ((FlowLifeCycle)source).saveState(context);
			// A failed save skips the reload, so the edits stay.
			if (sucessful) {
				((FlowLifeCycle)source).restoreState(context, true);
			}
		}
	}

}
