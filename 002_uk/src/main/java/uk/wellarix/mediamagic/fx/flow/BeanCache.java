package uk.wellarix.mediamagic.fx.flow;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.wellarix.mediamagic.debug.MLogger;

/**
 * A store of beans keyed by name. The map is made on the first write, so the read methods check
 * isCacheSet and give an empty result instead of creating it.
 */
public class BeanCache {
    private final Logger log = MLogger.log(this);

    private Map<String, Object> cache;

    public boolean isCacheSet() {
        return cache != null;
    }

    public Map<String, Object> getCache() {
        if (cache == null) {
            // A TreeMap keeps keys sorted, so toString lists them in order and instance scans
            // visit values in key order.
            cache = Collections.synchronizedMap(new TreeMap<>());
        }
        return cache;
    }

    public Collection<Object> values() {
        return isCacheSet() ? cache.values() : Collections.emptyList();
    }

    /**
     * Check if a bean is registered with this name
     *
     * @param name
     * @return true if we have a cache and the name is a key in it
     */
    public boolean containsBean(String name) {
        return isCacheSet() ? cache.containsKey(name) : false;
    }

    public <T> T get(String name) {
        // This is an unchecked cast. A wrong T only fails at the caller's assignment.
        return (T) (isCacheSet() ? cache.get(name) : null);
    }

    /**
     * Check if we have a bean which is assignable from the class
     *
     * @param cl
     * @return
     */
    public boolean containsInstance(Class<?> cl) {
        // The class-name key is tried first. Otherwise, of several matching instances, the one
        // with the smallest key wins.
        if (containsBean(cl.getName())) {
            return true;
        }
        for (Object o : values()) {
            if (cl.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a bean in the cache of the type. First by name then by instance
     *
     * @param <T>
     * @param c
     * @return
     * @throws ClassCastException
     */
    public <T> T get(Class<T> c) {
        if (c == null) {
            throw new NullPointerException();
        }
        Object g = get(c.getName());
        if (g != null) {
            // A bean stored under c's class name must be a c. A mismatch throws rather than
            // falling back to the instance scan.
            if (c.isInstance(g)) {
                return (T) g;
            } else {
                throw new ClassCastException("instance name " + c.getName() + " is of type " + g.getClass().getName());
            }
        } else {
            log.log(Level.FINE, () -> "Bean " + c.getName() + " not found, I only have:\n" + toString());
            for (Object o : values()) {
                if (c.isInstance(o)) {
                    return (T) o;
                }
            }
            return null;
        }
    }

    public void put(String name, Object bean) {
        if (bean == null) {
            throw new NullPointerException("Object bean is null");
        } else if (name == null) {
            throw new NullPointerException("Bean name is null");
        } else if (name.contains(".")) {
            throw new NullPointerException("Bean name cannot contain a . (dot)");
        }
        getCache().put(name, bean);
    }

    public <T> void put(Class<? super T> clazz, T bean) {
        if (bean == null) {
            throw new NullPointerException("Object bean is null");
        }
        // This is keyed by the given class, not the runtime class, so get(clazz) finds it with a
        // direct key hit.
        getCache().put(clazz.getName(), bean);
    }

    public void put(Object bean) {
        if (bean == null) {
            throw new NullPointerException("Object bean is null");
        }
        // This is keyed by the runtime class. A lookup by a supertype or interface falls through
        // to the instance scan.
        getCache().put(bean.getClass().getName(), bean);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isCacheSet()) {
            cache.keySet().stream().forEach((s) -> {
                sb.append(s).append("\n");
            });
        }
        return sb.toString();
    }
}
