/*
 * Base for named flow actions. The name is given directly or derived from an enum through
 * Flow.enumToActionName. It also offers save and restore helpers for sources that implement
 * FlowLifeCycle.
 */
package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowLifeCycle;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

public abstract class FlowActionBase<T> implements FlowAction<T> {
	private final String name;
	
	public FlowActionBase(String name) {
		this.name = name;
	}
	
	public FlowActionBase(Enum<?> e) {
		this.name = Flow.enumToActionName(e);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns true when the caller should stop: the user cancels the OK/Cancel dialog, or the save
	 * fails. Sources that are not FlowLifeCycle, or need no save, return false.
	 */
	public boolean abortIfDataNotSaved(ViewContext context, T source) {
		if (source instanceof FlowLifeCycle) {
			if (((FlowLifeCycle)source).isSaveRequired()) {
				if (MDialogs
						.create(context.getWindow())
						.masthead("Changes will be saved")
						.showOkCancel()) {
					// The save result is inverted, so a failed save aborts.
					return !((FlowLifeCycle)source).saveState(context);
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Sources that are not FlowLifeCycle are left unchanged.
	 */
	public void refresh(ViewContext context, T source, boolean force) {
		if (source instanceof FlowLifeCycle) {
			((FlowLifeCycle)source).restoreState(context, force);
		}		
	}
}
