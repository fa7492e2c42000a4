/*
 * Resolves and injects beans through a chain of contexts. Each context holds a BeanCache; lookups
 * check this context's cache and then each parent in turn, and a miss falls through to
 * createNewInstance. createNewInstance tries the bean factory, then the parent chain, then direct
 * instantiation of classes annotated with Bean. Objects passed through the newInstance overloads
 * go through autoInjectBean, which fills public AutoInject fields and one-argument methods and
 * then calls PostConstruct methods. Beans created by getBean are cached in the calling context, so
 * later lookups from it or its children reuse them.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import javax.annotation.PostConstruct;

import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.util.ReflectionUtils;

/**
 * This is the base class for resolving injectable objects and their injection points.
 *
 */

public class ContextBaseOld {

   public static enum NewInstanceMessage {
      CANCEL
   }

   /**
    * Next context up the chain. It is null for a root context, which ends the cache and creation
    * lookups and makes displayNode throw.
    */
   protected final ContextBaseOld parent;

   /**
    * Optional factory consulted first by createNewInstance. It is null when the context was built
    * from a parent only.
    */
   protected final BeanFactory beanFactory;

   /**
    * A map to cache previously injected instances.
    */
   private final BeanCache instances = new BeanCache();

   public ContextBaseOld(ContextBaseOld parent, BeanFactory factory) {
      super();
      this.parent = parent;
      this.beanFactory = factory;
   }

   public ContextBaseOld(BeanFactory factory) {
      this(null, factory);
   }

   public ContextBaseOld(ContextBaseOld context) {
      this(context, null);
   }

   /**
    * Needs an accessible no-argument constructor; reflection failures are wrapped in
    * RuntimeException.
    */
   public <T> T newInstance(Class<T> cls) {
      try {
         T bean = cls.newInstance();
         return newInstance(bean);
      } catch (InstantiationException | IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   public <T> T newInstance(T bean) {
      autoInjectBean(bean);
      return bean;
   }

   public <T> T newInstance(Supplier<T> cls) {
      T bean = cls.get();
      autoInjectBean(bean);
      return bean;
   }

   /**
    * The function overloads let a constructor reference taking one or two arguments build the bean
    * before it is injected.
    */
   public <T, R> R newInstance(Function<T, R> cls, T input) {
      R bean = cls.apply(input);
      autoInjectBean(bean);
      return bean;
   }

   public <S, T, R> R newInstance(BiFunction<S, T, R> cls, S first, T second) {
      R bean = cls.apply(first, second);
      autoInjectBean(bean);
      return bean;
   }

   // **************************************************************************
   //
   // * UI methods
   //
   // **************************************************************************

   public Runnable displayNode(Parent node) {
      // Delegates to the parent; at a root context this implementation throws.
      if (parent == null) {
         throw new IllegalStateException("Unable to display node, there is no parent");
      }
      return parent.displayNode(node);
   }

   /**
    * A name is looked up in this context first and then in each ancestor, so a nearer context
    * shadows the same name further up.
    */
   protected <T> T getCachedBean(String name) {
      T i = instances.get(name);
      if (i != null) {
         return i;
      }
      return parent == null ? null : parent.<T>getCachedBean(name);
   }

   /**
    * Uses BeanCache.get(Class) at each level: first the exact class-name key, then any cached
    * instance of the type. A key holding an object of an incompatible type throws
    * ClassCastException rather than falling back to the parent.
    */
   protected <T> T getCachedBean(Class<T> type) {
      T i = instances.get(type);
      if (i != null) {
         return i;
      }
      return parent == null ? null : parent.getCachedBean(type);
   }

   /**
    * On a miss, the bean is created with this context as the injection context and cached here
    * under its runtime class name. A bean requested by an interface is therefore keyed by its
    * implementation, and later interface lookups find it by scanning the cached instances. A
    * missing bean is logged and null is returned.
    */
   public <T> T getBean(Class<T> type) {
      T i = getCachedBean(type);
      if (i == null) {
         try {
            i = createNewInstance(this, type, "");
            if (i != null) {
               instances.put(i);
            }
         } catch (BeanNotFoundException e) {
            MLogger.log(this).log(Level.SEVERE, "Bean not found " + type, e);
            i = null;
         }
      }
      return i;
   }

   /**
    * A null or empty name means lookup by type, otherwise by name. A cached object of the wrong
    * type counts as a miss and a new instance is created. Named beans are cached under both the
    * name and their class name, and BeanCache rejects names containing a dot. A missing bean
    * returns null without logging.
    */
   public <T> T getBean(Class<T> type, String name) {

      boolean unnamed = name == null || name.isEmpty();
      Object cached = unnamed ? getCachedBean(type) : getCachedBean(name);
      T i = type.isInstance(cached) ? type.cast(cached) : null;
      if (i == null) {
         try {
            i = createNewInstance(this, type, name);
            if (i != null) {
               instances.put(i);
               if (!unnamed) {
                  instances.put(name, i);
               }
            }
         } catch (BeanNotFoundException e) {
            //Ok, fine just return null
            i = null;
         }
      }
      return i;
   }

   /**
    * Create a new instance of the passed type. Tries the {@code beanFactory} if set, then the parent,
    * then instantiates types annotated with {@link Bean}.
    *
    * @param <T>
    * @param context
    * @param type
    * @param name
    * @return
    */
   public <T> T createNewInstance(ContextBaseOld context, Class<T> type, String name) throws BeanNotFoundException {
      // The factory and the parent are tried in turn, and their BeanNotFoundException is only
      // logged so the next source can be tried. The original requesting context is passed down, so
      // even a bean created by an ancestor is injected from the requester.
      try {
         if (beanFactory != null) {
            MLogger.log(this).log(Level.FINE, "Checking bean factory");
            try {
               T i = beanFactory.newInstance(name, type, context);
               return i;
            } catch (BeanNotFoundException e) {
               MLogger.log(this).log(Level.FINE, "While creating " + type.getName(), e);
            }
         }
         if (parent != null) {
            MLogger.log(this).log(Level.FINE, "Checking parent {0}", parent.getClass());
            try {
               T i = parent.createNewInstance(context, type, name);
               return i;
            } catch (BeanNotFoundException e) {
               MLogger.log(this).log(Level.FINE, "While creating " + type.getName(), e);
            }
         }
         // Only classes carrying the Bean annotation are built directly, through their no-argument
         // constructor.
         if (type.isAnnotationPresent(Bean.class)) {
            T i = type.newInstance();
            context.autoInjectBean(i);
            return i;
         }
         throw new BeanNotFoundException("Unable to instanciate " + type.getName());
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
         MLogger.log(this).log(Level.SEVERE, "While creating " + type.getName(), e);
         throw ReflectionUtils.rethrowRuntimeException(e);
      }
   }

   /**
    * Stores the bean under its runtime class name, while the Class overload stores it under the
    * given supertype's name, so an exact lookup of that type hits the key directly.
    */
   public ContextBaseOld register(Object bean) {
      instances.put(bean);
      return this;
   }

   public <T> ContextBaseOld register(Class<? super T> clazz, T bean) {
      instances.put(clazz, bean);
      return this;
   }

   /**
    * Values share the bean cache: getValue also searches ancestors, while putValue writes only to
    * this context.
    */
   public <T> T getValue(String name) {
      return getCachedBean(name);
   }

   public <T> ContextBaseOld putValue(String name, T instance) {
      instances.put(name, instance);
      return this;
   }

   /**
    * The controller is injected before loading, so its injected members are already set when
    * FXMLLoader initializes it. After loading, a namespace-aware controller receives the loader's
    * namespace. An IOException returns an inline error node instead of throwing.
    */
   public Node loadFxmlEmbedded(Object i, URL fxml) {
      try {
         autoInjectBean(i);

         FXMLLoader loader = new FXMLLoader(fxml);
         loader.setController(i);
         // load the fxml
         Node view = loader.load();
         final Map<String, Object> namespace = loader.getNamespace();
         if (i instanceof FxmlNamespaceAware) {
            ((FxmlNamespaceAware) i).register(namespace);
         }
         return view;
      } catch (IOException e) {
         return FXErrors.exceptionNode(e);
      }
   }

   /**
    * Field and method injection run first, and then each method annotated with PostConstruct is
    * invoked with no arguments, so those methods can rely on injected values.
    */
   public void autoInjectBean(Object obj) {
      if (obj == this) {
         throw new IllegalArgumentException("Cannot inhject self");
      }
      try {
         _injectBean(obj);
         ReflectionUtils.doWithMethods(obj.getClass(),
                                       m -> m.isAnnotationPresent(PostConstruct.class),
                                       m -> {
                                          try {
                                             m.invoke(obj);
                                          } catch (Exception e1) {
                                             ReflectionUtils.rethrowRuntimeException(e1);
                                          }
                                       });
      } catch (IllegalArgumentException | InvocationTargetException e) {
         throw new RuntimeException(e);
      }
   }

   private void _injectBean(Object obj) throws IllegalArgumentException, InvocationTargetException {
      MLogger.log(this).entering("ContextBase", "_injectBean", obj.getClass());
      try {

         // getFields returns public fields only, inherited ones included. A field whose type this
         // context satisfies gets the context itself; otherwise getBean resolves it, and a null
         // result fails with InstantiationError.
         Field[] fields = obj.getClass().getFields();
         for (Field f : fields) {
            if (f.isAnnotationPresent(AutoInject.class)) {
               Class<?> c = f.getType();
               Object value;
               if (c.isInstance(this)) {
                  value = this;
               } else {
                  value = getBean(c);
               }
               if (value == null) {
                  throw new InstantiationError("Missing instance for " + c.getName() + " on field " + obj.getClass().getName() + " -> " + f.getName());
               }
               f.setAccessible(true);
               // With assertions enabled, a field that is already non-null fails here, which
               // exposes a bean being injected twice.
               assert f.get(obj) == null : "The field " + f.get(obj) + " -- " + f.getName() + " on class " + obj.getClass() + " has already been set. ";
               f.set(obj, value);
            }
         }

         // getMethods also covers only public methods. AutoInject methods are called only when
         // they take exactly one parameter; other AutoInject methods are skipped without notice.
         Method[] methods = obj.getClass().getMethods();
         for (Method m : methods) {
            try {
               if (m.isAnnotationPresent(AutoInject.class)) {
                  Class<?>[] cs = m.getParameterTypes();
                  if (cs.length == 1) {
                     Class<?> c = cs[0];
                     Object value;
                     if (c.isInstance(this)) {
                        value = this;
                     } else {
                        value = getBean(c);
                     }
                     if (value == null) {
                        throw new InstantiationError("Missing instance of " + c.getName());
                     }
                     m.setAccessible(true);
                     m.invoke(obj, value);

                  }
               }
            } catch (IllegalArgumentException e) {
               // The method and class names are added so the failing injection point can be
               // identified.
               throw new IllegalArgumentException("Exception during inject on " + m.getName() + " on Class " + obj.getClass().getName(), e);
            }
         }
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }
}
