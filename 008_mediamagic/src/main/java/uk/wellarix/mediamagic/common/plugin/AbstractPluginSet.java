/*
 * Base for a named module that supplies its plugins as a PluginRelation and offers an empty
 * initialise hook for subclasses to override.
 */
package uk.wellarix.mediamagic.common.plugin;

public abstract class AbstractPluginSet{
	
	private String name;
	
	public AbstractPluginSet() {
	}

	public AbstractPluginSet(String name) {
		setName(name);
	}
	public void initialise() throws Exception{
		
	}
	public abstract PluginRelation getPlugins();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
