/*
 * Lets a controller receive a form's map of named nodes.
 */
package uk.wellarix.mediamagic.fx.control;

import java.util.Map;

public interface FxmlNamespaceAware {

	void register(Map<String, ?> namespace);

}
