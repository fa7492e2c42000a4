/*
 * Base for a named bundle of plugins: subclasses supply their class-to-plugin relation through
 * getPlugins, and may override the empty initialise hook.
 */
package uk.wellarix.mediamagic.plugin;

public abstract class AbstractPluginSet
{
    private String name;

    public AbstractPluginSet()
    {
    }

    public AbstractPluginSet(final String name)
    {
        setName(name);
    }

    public void initialise() throws Exception
    {
        // do nothing
    }

    public abstract PluginRelation getPlugins();

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }
}
