package uk.wellarix.mediamagic.fx.flow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;

public class AnnotationBeanFactory implements BeanFactory2 {
  private static final XLogger log = MLogger.xlog(AnnotationBeanFactory.class);

  /**
   * This method calculates the bean method arguments at runtime
   * @param context
   * @param method
   * @return an array of Bean method arguments for the parameters of method.
   *         may return Object[0], but never null
   */
  protected Object[] getArguments(MagicDIBase context, Method method) {
    if ( log.isTraceEnabled())
      log.entry(context.getClass());
    
    // Each parameter whose type the context is an instance of gets the context. All others stay
    // null, and a method with no parameters gets an empty array.
    Class<?>[] argTypes = method.getParameterTypes();
    Object[] args = new Object[argTypes.length];
    for( int i = 0; i < argTypes.length; i++) {
      if ( argTypes[i].isInstance(context))
        args[i] = context;
    }
    return args;
  }


  @Override
  public <T> T newInstance(String name, Class<T> type, MagicDIBase context) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, BeanNotFoundException {
    // Use the root context
    Object introspect = context.parent == null ? context : context.parent;

    // getMethods includes inherited public methods in no set order. The first matching method
    // wins.
    for(Method method : introspect.getClass().getMethods()) {
      Bean annotation = method.getAnnotation(Bean.class);
      log.trace("Checking {0} -> {1}", method, annotation);
      if ( annotation != null && annotation.value().equals(name)) {
        // The name matched but the return type is incompatible. A non-empty name throws, while an
        // empty name carries on searching.
        if ( type.isAssignableFrom(method.getReturnType())) {
          Object[] args = getArguments(context, method);
          ReflectUtils.checkArgs(method, args);
          @SuppressWarnings("unchecked")
          T bean = (T) method.invoke(introspect, args);
          if ( annotation.inject())
            context.autoInjectBean(bean);
          return bean;
        } else if ( annotation.value().length() > 0 ) {
          // An explicit request was made, but type was wrong.
          throw new IllegalArgumentException("Expected type " + type.getName()+ " for data name " + name);
        }
      }
    }
    // Reached when no annotated method matches both the name and the type.
    throw new BeanNotFoundException(name + " > " + type.getName() + " in " + introspect.getClass().getName());
  }

}
