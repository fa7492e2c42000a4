package uk.wellarix.mediamagic.plugin;

import java.util.List;

/**
 * provides a place where any <code>Plugin</code> can be obtained.
 * 
 */
public class PluginRegistry
{
    /**
     * Single process-wide relation that every static method below reads or changes.
     */
    private static PluginRelation modules = new PluginRelation();

    /**
     * only needs to be called after all plugin sets have been added.
     */
    public static final void compact()
    {
        // Also writes the dump when FINE logging is enabled.
        modules.compact();
    }

    public static void addAll(final PluginRelation r)
    {
        modules.addAll(r);
    }

    /**
     * Check if there is a plugin to handle this classes extension point. 
     */
    public static <C, E extends ExtensionPoint> boolean isPluginAvailable(final Class<? extends C> clazz, final Class<E> ep)
    {
        return modules.contains(clazz, ep);
    }

    /**
     * checks if there is a plugin that will intercept an extension point.
     */
    public static <E extends ExtensionPoint> boolean isPluginAvailable(final Class<E> ep)
    {
        // Root extension points are stored under the key ExtensionPoint.class, not under a host
        // class.
        return modules.contains(ExtensionPoint.class, ep);
    }

    /**
     * Obtains all plugins registered for the given class <code>clazz</code>
     * that match the given <code>ep</code> class.
     */
    public static <C, E extends Plugin<C>> List<E> getPlugins(final Class<C> clazz, final Class<E> ep)
    {
        final List<E> m = getExtentionPoints(clazz, ep);
        return m;
    }

    /**
     * Obtains a single plugin. Throws an {@link IllegalStateException} if
     * multiple plugins are found.
     * 
     * @return the single plugin or null if none found.
     * @see #getPlugins(Class, Class)
     */
    public static <C, E extends Plugin<C>> E getPlugin(final Class<C> clazz, final Class<E> ep)
    {
        final List<E> m = getExtentionPoints(clazz, ep);
        if (m.size() == 1)
        {
            return m.get(0);
        }
        if (m.size() == 0)
        {
            return null;
        }
        throw new IllegalStateException("Multiple plugins found when it should be a singleton.");
    }

    /**
     * only returns those extension points that match the given <code>ep</code> class
     * and are registered for <code>clazz</code>.
     */
    public static <E extends ExtensionPoint> List<E> getExtentionPoints(final Class<?> clazz, final Class<E> ep)
    {
        return modules.getAll(clazz, ep);
    }

    /**
     * Equivalent to <code>getExtentionPoints(ExtensionPoint.class, ep);</code>.
     */
    public static <C, E extends ExtensionPoint> List<E> getExtentionPoints(final Class<E> ep)
    {
        return modules.getAll(ExtensionPoint.class, ep);
    }

    /**
     * Replaces each "->" segment of the form "(key,title,value)" with its key and leaves other
     * segments unchanged. A trailing "->" is always added, so "(edit, Edit, 1)->copy" gives
     * "edit->copy->" and "" gives "->".
     */
    public static String getMenuGroup(final String s)
    {
        final String[] menus = s.split("->");
        final StringBuffer result = new StringBuffer();
        for (final String menu : menus)
        {
            final String menuName = menu.replaceFirst(ExtensionPoint.Menu.SUB_MENU_SYNTAX, "$1");
            result.append(menuName).append("->");
        }
        return result.toString();
    }

    public static void dump()
    {
        modules.dump();
    }

}
