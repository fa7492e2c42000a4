package uk.wellarix.mediamagic.fx.flow;

import uk.wellarix.mediamagic.plugin.Plugin;

public interface FlowPlugin<T> extends Plugin<T> {
	
	void init(T args);
}
