package uk.wellarix.mediamagic.common.plugin;

import uk.wellarix.mediamagic.core.annot.Worker;

/**
 * Base class for a module. PluginRegistry.registerPlugins merges getPlugins() into the registry
 * before it calls initialise(), so the plugins are registered even if initialise fails.
 */
public abstract class AbstractPluginSet {

	private String name;

	public AbstractPluginSet() {
	}

	public AbstractPluginSet(String name) {
		this.setName(name);
	}

	/**
	 * subclasses can override this method to initialise this module
	 * 
	 * @throws Exception
	 */
	@Worker
	public void initialise() throws Exception {
	}

	/**
	 * subclasses can override this method to uninstall artifacts associated to
	 * this module such as listeners.
	 * 
	 * @throws Exception
	 */
	public void uninstall() throws Exception {
	}

	/**
	 * subclasses can override this method to install artifacts associated to
	 * this module such as listeners.
	 * 
	 * @throws Exception
	 */
	public void install() throws Exception {
	}

	public abstract PluginRelation getPlugins();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
