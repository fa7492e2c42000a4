package uk.wellarix.mediamagic.fx.flow;

import java.lang.reflect.InvocationTargetException;

/**
 * Create instances of BeanNotFound types
 */
public interface BeanFactory {
  /**
   * This method must create a new instance of the type and register it with the ContextBase
   * @param name the name parameter from the injected value, may be null
   * @param type cannot be null
   * @param context cannot be null
   * @return the instance, generally never null, but could be.
   */
  <T> T newInstance(String name, Class<T> type, ContextBaseOld context) throws InstantiationException, IllegalAccessException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, BeanNotFoundException;
}
