package uk.wellarix.mediamagic.fx.flow;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * The BeanCache stores beans by name for lookup by name or type.
 */
public class BeanCache {
  private static final Logger log = MLogger.log(BeanCache.class);
  /**
   * Created lazily by getCache. It is null until the first put, synchronized, and ordered by name.
   */
  private Map<String, Object> cache;

  public boolean isCacheSet() {
    return cache != null;
  }

  
  
  public Map<String, Object> getCache() {
    if ( cache == null)
      cache = Collections.synchronizedMap(new TreeMap<>());
    return cache;
  }

  /**
   * @return a collection of all the beans
   */
  public Collection<Object> values() {
    // Returns a live view of the map, or an empty list when nothing has been stored.
    return isCacheSet() ? cache.values() : Collections.emptyList();
  }

  /**
   * @return true if a bean name exists
   */
  public boolean containsBean(String name) {
    return isCacheSet() ? cache.containsKey(name) : false;
  }
  
  /**
   * @return the object that can be accessed with the value binder name.
   */
  public <T> T get(String name) {
    // Gives null when nothing is stored under the name. The unchecked cast means a wrong type only
    // fails at the caller.
    @SuppressWarnings("unchecked")
    T in = isCacheSet() ? (T) cache.get(name) : null;
    return in;
  }

  /**
   * check to see if a bean of this type exists
   * @param cl
   * @return true if the bean, by class name exists, or any bean is an instance of cl
   */
  public boolean containsInstance(Class<?> cl) {
    // It's either got the same name
    if ( containsBean(cl.getName()))
      return true;
    
    // Or one of the objects is an appropriate Bean
    for(Object o : values()) {
      if ( cl.isInstance(o))
        return true;
    }

    return false;
  }
  

  /**
   * Looks up the fully qualified class name first, then scans for the first instance in name
   * order. For example, get(Runnable.class) first tries the key "java.lang.Runnable".
   */
  public <T> T get(Class<T> c) {
    if ( c == null)
      throw new NullPointerException();
    
    // Get by value name
    Object found = get(c.getName());
    // A bean stored under the class name but of another type throws rather than falling back to
    // the scan.
    if ( found != null) {
      if ( c.isInstance(found))
        return c.cast(found);
      else
        throw new ClassCastException("instance name " + c.getName() + " is of type " + found.getClass().getName());
    }
    
    if ( log.isDebugEnabled())
      log.debug("Bean {} not found, I only have:\n{}", c.getName(), this.toString());
    
    // Try and find first instance of Class by Runtime introspection
    for(Object o : values()) {
      if ( c.isInstance(o))
        return c.cast(o);
    }

    return null;
  }

  /**
   * Put a bean in to the context for future reference.
   * @param name the value binder name
   * @param bean the bean to associate with name, must not be null, must not contain a . (dot) !!
   */
  public void put(String name, Object bean) {
    if ( bean == null ) 
      throw new NullPointerException("Object bean is null");
    if ( name == null)
      throw new NullPointerException("Bean name is null");
    // Plain names may not contain dots, so they cannot clash with class-name keys from the other
    // put methods.
    if ( name.contains("."))
      throw new NullPointerException("Bean name cannot contain a . (dot)");
    
    getCache().put(name, bean);
  }
  
  /**
   * Put a bean in to the context for future reference.
   * @param name the value binder class of the instance, this will be linked to name.getName()
   * @param bean the bean to associate with name, must not be null
   */
  public <T> void put(Class<? super T> name, T bean) {
    if ( bean == null ) 
      throw new NullPointerException("Object bean is null");
    // Replaces any bean already stored under this class name.
    getCache().put(name.getName(), bean);
  }
  
  /**
   * Put a bean in to the context for future reference.
   * @param bean the bean to store, linked to bean.getClass().getName(), must not be null
   */
  public void put(Object bean) {
    if ( bean == null ) 
      throw new NullPointerException("Object bean is null");
    // Keyed by the runtime class, so a lookup by a supertype finds it only through the instance
    // scan.
    getCache().put(bean.getClass().getName(), bean);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if ( isCacheSet() )
      cache.keySet().stream().forEach(s -> sb.append(s).append("\n"));
    return sb.toString();
  }

}
