/*
 * Task named "refresh" that reloads a FlowLifeCycle source through a forced restoreState. When
 * unsaved changes exist it first asks the user Yes/No. Other sources are ignored.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import javafx.scene.Node;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

@ActionName("refresh")
public class RefreshTask implements FlowTask<Object> {
	private static final Logger log = MLogger.log(RefreshTask.class);

	@Override
	public void execute(Object source, Node node, ViewContext context) {
		if (source instanceof FlowLifeCycle) {
			if (log.isDebugEnabled()) {
				log.debug("Refreshing Flow Restore state {}", source.getClass());
			}
			FlowLifeCycle flc = ((FlowLifeCycle)source);
			if (flc.isSaveRequired()) {
				// Answering No returns before restoreState, so the unsaved edits are kept.
				if (!MDialogs.create(node).message("Are you sure you want to refresh?").showYesNo()) {
					return;
				}
			}
			flc.restoreState(context, true);
		}
	}

}
