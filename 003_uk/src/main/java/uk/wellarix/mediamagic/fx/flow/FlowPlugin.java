/*
 * A plugin for T that is also initialised with an argument of type T.
 */
package uk.wellarix.mediamagic.fx.flow;

import uk.wellarix.mediamagic.common.plugin.Plugin;

public interface FlowPlugin<T> extends Plugin<T> {
	
	void init(T args);
}
