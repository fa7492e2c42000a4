package uk.wellarix.mediamagic.fx.flow.actions;

import java.util.Collection;

import uk.wellarix.mediamagic.fx.data.TableKey;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.ViewContext;

/**
 * This has multiple keys selected in the ui.
 *
 * @param <T> to context object.
 * @see WithMultiSelectionAction
 */
public interface WithMultiSelection<T> {

	/**
	 * keys comes from WithMultiSelectionAction and is never null or empty there.
	 */
	void execute(T source, Flow flow, ViewContext context, Collection<TableKey> keys);
}
