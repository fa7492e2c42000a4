package uk.wellarix.mediamagic.fx.flow.actions;

import javafx.scene.Node;

import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * A flow action that runs against the root node of the view context
 * instead of moving along the flow.
 *
 * @param <T> the classes type for this task.
 */
public interface FlowTask<T> extends FlowAction<T> {
	/**
	 * The flow is dropped here, so a task cannot move the flow; it works on the context's root
	 * node.
	 */
	@Override
	default void execute(T source, Flow flow, ViewContext context) {
		execute(source, context.getRootNode(), context);
	}

	void execute(T source, Node parent, ViewContext context);
}
