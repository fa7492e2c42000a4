package uk.wellarix.mediamagic.fx.flow.actions;

import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * This has a single TableKey selected from the ui.
 *
 * @param <T> to context object.
 * @see WithSelectionAction
 */
public interface WithSelection<T> {

	/**
	 * When called from WithSelectionAction's three-argument execute, key is never null.
	 */
	void execute(T source, Flow flow, ViewContext context, TableKey key);
}
