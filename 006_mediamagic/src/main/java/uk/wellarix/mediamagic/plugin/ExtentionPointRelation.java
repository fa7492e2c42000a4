/*
 * Holds an ordered list of extension point classes registered against one hosting class and turns
 * them into fresh instances on request. putPlugin and put reject classes not assignable to
 * ExtensionPoint with IllegalArgumentException but keep duplicates. getAllOfClass filters by a
 * requested type and instantiates each match, while contains applies the same filter without
 * instantiating.
 */
package uk.wellarix.mediamagic.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import uk.wellarix.mediamagic.debug.MLogger;

/**
 * A relation between an extension point class C and a ExtensionPoint classes.
 * This is same as a Many to Many relation.
 * 
 */

public class ExtentionPointRelation<C> implements Iterable<Class<? extends ExtensionPoint>>
{

    /**
     * Package-private and mutable; iterator() hands out this list's own iterator, so removing
     * through it changes the relation.
     */
    ArrayList<Class<? extends ExtensionPoint>> store = new ArrayList<Class<? extends ExtensionPoint>>();

    public Iterator<Class<? extends ExtensionPoint>> iterator()
    {
        return store.iterator();
    }

    @SuppressWarnings("unchecked")
    public void putPlugin(final Class<? extends Plugin<C>> plugin)
    {
        if (ExtensionPoint.class.isAssignableFrom(plugin))
        {
            store.add((Class<? extends ExtensionPoint>) plugin);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public void put(final Class<? extends ExtensionPoint> plugin)
    {
        if (ExtensionPoint.class.isAssignableFrom(plugin))
        {
            store.add(plugin);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public void addAll(final ExtentionPointRelation<C> rel)
    {
        // Appends without removing duplicates, so a class present in both relations is
        // instantiated twice by getAllOfClass.
        this.store.addAll(rel.store);
    }

    public <E extends ExtensionPoint> List<E> getAllOfClass(final Class<E> ep)
    {
        try
        {
            final ArrayList<E> result = new ArrayList<E>();
            for (final Class<? extends ExtensionPoint> c : store)
            {
                final Class<? extends ExtensionPoint> plugin = c;
                assert plugin != null;
                MLogger.log(this).fine("Processing " + plugin.getName());
                // Matches ep itself and every subtype, e.g. asking for ExtensionPoint.Menu yields
                // each registered Menu implementation.
                if (ep.isAssignableFrom(plugin))
                {

                    // A new instance is made on every call through the class's no-argument
                    // constructor.
                    result.add(ep.cast(plugin.newInstance()));
                }
            }
            return result;
        }
        catch (final InstantiationException e)
        {
            MLogger.log(this).log(Level.SEVERE, "While converting plugins", e);
            throw new RuntimeException(e);
        }
        catch (final IllegalAccessException e)
        {
            MLogger.log(this).log(Level.SEVERE, "While converting plugins", e);
            throw new RuntimeException(e);
        }
        catch (final Throwable e)
        {
            // Any failure, including errors thrown by a constructor, is logged and rethrown
            // wrapped, so one bad class aborts the whole lookup.
            MLogger.log(this).log(Level.SEVERE, "While converting plugins", e);
            throw new RuntimeException(e);
        }
    }

    public <E extends ExtensionPoint> boolean contains(final Class<E> ep)
    {
        final Iterator<Class<? extends ExtensionPoint>> i = store.iterator();
        for (; i.hasNext();)
        {
            final Class<? extends ExtensionPoint> c = i.next();
            // Stops at the first match, creating no instances.
            if (ep.isAssignableFrom(c))
            {
                return true;
            }
        }
        return false;
    }

    public void compact()
    {
        // Only releases spare capacity; later additions still work.
        store.trimToSize();
    }

}
