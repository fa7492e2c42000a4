package uk.wellarix.mediamagic.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import uk.wellarix.mediamagic.debug.MLogger;

/**
 * Provides a relation mechanism between a class that can have plugins and the
 * Plugins. The management object is a one to many relation.
 * 
 */

public class PluginRelation
{

    /**
     * Keyed by the exact host class, or by ExtensionPoint.class for root points. Lookups never
     * fall back to a superclass.
     */
    private final Map<Class<?>, ExtentionPointRelation<?>> store = new HashMap<Class<?>, ExtentionPointRelation<?>>();

    public void compact()
    {
        for (final ExtentionPointRelation<?> epr : store.values())
        {
            epr.compact();
        }
        // Every call also dumps the relation, so compaction is visible in FINE logs.
        dump();
    }

    void dump()
    {
        // The text is only built when FINE is enabled, but it is written at INFO.
        if (MLogger.log(this).isLoggable(Level.FINE))
        {
            final StringBuilder sb = new StringBuilder();
            for (final Class<?> cls : store.keySet())
            {
                sb.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
                sb.append(cls.getName()).append("\n");
                sb.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
                final ExtentionPointRelation<?> epr = store.get(cls);
                for (final Class<?> e : epr)
                {
                    sb.append("-- ").append(e.getName()).append(" -> ").append(e.getSuperclass().getName())
                            .append('\n');
                }
            }
            MLogger.log(this).log(Level.INFO, sb.toString());
        }
    }

    /**
     * Adds a plugin to the collection.
     */
    @SuppressWarnings("unchecked")
    public <T, E extends ExtensionPoint> void put(final Class<T> clazz, final Class<? extends Plugin<T>> action)
    {
        // The per-class relation is created on the first put for that class.
        ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
        if (points == null)
        {
            points = new ExtentionPointRelation<T>();
            store.put(clazz, points);
        }
        points.putPlugin(action);
    }

    /**
     * Adds an inherited set of extension points.
     */
    @SuppressWarnings("unchecked")
    public <T> void put(final Class<T> clazz, final ExtentionPointRelation epr)
    {
        ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
        if (points == null)
        {
            points = new ExtentionPointRelation<T>();
            store.put(clazz, points);
        }
        // Appends class references; adding the same relation twice duplicates its entries.
        points.addAll(epr);
    }

    /**
     * Keys present in both relations are merged by appending, so the same plugin can end up listed
     * twice.
     */
    public void addAll(final PluginRelation rel)
    {
        for (final Class<?> clazz : rel.store.keySet())
        {
            put(clazz, rel.store.get(clazz));
        }
    }

    /**
     * Adds a <code>ExtensionPoint</code> to the collection. This assumes that
     * the
     * plugin is a root plugin that can be found using
     * <code>getExtentionPoints</code>.
     */
    @SuppressWarnings("unchecked")
    public <T, E extends ExtensionPoint> void put(final Class<? extends ExtensionPoint> ep)
    {
        // Root points share the ExtensionPoint.class key that getExtentionPoints(ep) reads from.
        ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(ExtensionPoint.class);
        if (points == null)
        {
            points = new ExtentionPointRelation<T>();
            store.put(ExtensionPoint.class, points);
        }
        points.put(ep);
    }

    /**
     * Obtains new instances of all extention points registered for
     * <code>clazz</code> that are assignable to <code>ep</code>.
     * 
     * @param clazz
     *            the class the extention points are registered for
     * @param ep
     *            the extention point type to match
     */
    @SuppressWarnings("unchecked")
    public <T, E extends ExtensionPoint> List<E> getAll(final Class<T> clazz, final Class<E> ep)
    {
        MLogger.log(this).log(Level.FINE, "Looking got extentionPoints for {0}", ep.getName());
        // Exact-key lookup: plugins registered for a superclass of clazz are not returned. An
        // unknown class yields a new empty list rather than null.
        final ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
        if (points == null)
        {
            MLogger.log(this).log(Level.FINE, "No extentionPoints for {0} were found", ep.getName());
            return new ArrayList<E>();
        }
        MLogger.log(this).log(Level.FINE, "Found extentionPoints for {0}", ep.getName());
        return points.getAllOfClass(ep);
    }

    /**
     * Checks if there is a plugin registered for <code>clazz</code> that is
     * assignable to the extension point <code>ep</code>.
     * 
     * @param clazz
     *            the class the extention points are registered for
     * @param ep
     *            the extention point type to match
     */
    @SuppressWarnings("unchecked")
    public <T, E extends ExtensionPoint> boolean contains(final Class<T> clazz, final Class<E> ep)
    {
        // An unknown class gives false rather than an exception.
        final ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
        if (points == null)
        {
            return false;
        }
        return points.contains(ep);
    }
}
