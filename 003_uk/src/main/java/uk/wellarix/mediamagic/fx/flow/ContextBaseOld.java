/*
 * Provides a chain of dependency-injection contexts. Each context holds a cache of beans, keyed by
 * type or by name, plus an optional parent and an optional bean factory. Lookups check this
 * context's cache first and then each parent's in turn. On a miss, createNewInstance tries the
 * factory, then the parent chain, then a no-argument constructor for Bean-annotated types, and
 * getBean caches the result locally. autoInjectBean fills public AutoInject fields and
 * single-argument AutoInject methods through getBean, then calls PostConstruct methods.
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

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import javax.annotation.PostConstruct;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.util.ReflectionUtils;

/**
 * @see ContextBase
 */
public class ContextBaseOld {
    private static final XLogger log = MLogger.xlog(ContextBaseOld.class);

    /**
     * Enclosing context, consulted after this one for cached beans, bean creation and node
     * display; null for a root context.
     */
    protected final ContextBaseOld parent;
    /**
     * Optional first source of new beans; null when built with the parent-only constructor, in
     * which case creation falls straight through to the parent.
     */
    protected final BeanFactory beanFactory;

    public enum NewInstanceMessage {
        CANCEL
    }

    /**
     * Beans and named values held by this context alone; parents never see them, but children
     * reach them through getCachedBean.
     */
    private final BeanCache instances = new BeanCache();

    public ContextBaseOld(ContextBaseOld parent, BeanFactory factory){
        this.parent = parent;
        this.beanFactory = factory;
    }

    public ContextBaseOld(BeanFactory factory) {
        this(null, factory);
    }

    /**
     * Creates a child context with no factory of its own.
     */
    public ContextBaseOld (ContextBaseOld context) {
        this(context, null);
    }


    /**
     * Builds the bean with its public no-argument constructor and injects it; the result is not
     * cached, so each call yields a fresh object, and reflection failures surface as an unchecked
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

    /**
     * The caller's supplier or one- or two-argument function builds the object, then it is
     * injected; as with the class variant, nothing is cached.
     */
    public <T> T newInstance(Supplier<T> cls) {
        T bean = cls.get();
        autoInjectBean(bean);
        return bean;
    }

    public <T, R> R newInstance(Function<T, R> cls, T p) {
        R bean = cls.apply(p);
        autoInjectBean(bean);
        return bean;
    }

    public <S, T, R> R newInstance(BiFunction<S, T, R> cls, S p, T q) {
        R bean = cls.apply(p, q);
        autoInjectBean(bean);
        return bean;
    }


    /**
     * A context with no parent throws; otherwise the request goes to the parent's displayNode, and
     * its Runnable comes back unchanged.
     */
    public Runnable displayNode(Parent node) {
        if (parent==null) {
            throw new IllegalStateException("Unable to display node, there is no parent");
        }
        return parent.displayNode(node);
    }



    /**
     * Checks this context first, then recursively up the parent chain; returns null when no
     * context in the chain holds the name.
     */
    protected <T> T getCachedBean(String name) {
        T i = instances.get(name);
        if (i!=null) {
            return i;
        }
        return parent==null?null:parent.getCachedBean(name);
    }

    /**
     * Same walk as the name lookup, keyed by type.
     */
    protected <T> T getCachedBean(Class<T> type) {
        T i = instances.get(type);
        if (i!=null) {
            return i;
        }
        return parent==null?null:parent.getCachedBean(type);
    }

    /**
     * Returns a cached bean from anywhere in the chain, or creates one and caches it in this
     * context only; a bean that cannot be found is logged as an error and null is returned.
     */
    public <T> T getBean(Class<T> type) {
        T i = getCachedBean(type);
        if (i==null) {
            try {
                // Passes this context as the injection target, so the new bean's dependencies
                // resolve from here.
                i = createNewInstance(this, type, "");
                if (i!=null) {
                    instances.put(i);
                }
            } catch (BeanNotFoundException e) {
                log.error("Bean not found "+type, e);
                i = null;
            }
        }
        return i;
    }


    public <T> T getBean(Class<T> type, String name) {
        // A null or empty name means lookup and caching by type; otherwise both use the name.
        boolean unnamed = name == null || name.isEmpty();
        Object cached = unnamed ? getCachedBean(type) : getCachedBean(name);
        // A named entry of another type counts as a miss, so a new bean is created instead of
        // failing with ClassCastException.
        T i = type.isInstance(cached) ? type.cast(cached) : null;
        if (i==null) {
            try {
                i = createNewInstance(this, type, name);
                if (i!=null) {
                    if (unnamed) {
                        instances.put(i);
                    } else {
                        instances.put(name, i);
                    }
                }
            } catch (BeanNotFoundException e) {
                // Unlike getBean(Class), a miss here is not logged.
                i = null;
            }
        }
        return i;
    }

    /**
     * Resolution order is this factory, then the parent chain, then a Bean-annotated type's
     * no-argument constructor; a BeanNotFoundException from one source only moves on to the next.
     * The context argument stays the original requester through the recursion, so a bean created
     * by an ancestor is still injected from the requesting child.
     */
    public <T> T createNewInstance(final ContextBaseOld context, Class<T> type, String name) throws BeanNotFoundException {
        try {
            if (beanFactory!=null) {
                log.trace("Checking bean factory");
                try {
                    return beanFactory.newInstance(name, type, context);
                } catch (BeanNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("While creating "+type.getName(), e);
                    }
                }
            }
            if (parent!=null) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking parent {}", parent.getClass());
                }
                try {
                    return parent.createNewInstance(context, type, name);
                } catch (BeanNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("While creating "+type.getName(), e);
                    }
                }
            }
            if (type.isAnnotationPresent(Bean.class)) {
                // Injected through the requesting context, not necessarily this one.
                T i  = type.newInstance();
                context.autoInjectBean(i);
                return i;
            }
            // Reached only when every source declined; getBean turns this into null.
            throw new BeanNotFoundException("Unable to instanciate "+type.getName());
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            if (log.isErrorEnabled()) {
                log.error("While creating " + type.getName(), e);
            }
            throw ReflectionUtils.rethrowRuntimeException(e);
        }
    }

    /**
     * Stores the bean in this context only; children see it through the cache walk, parents do
     * not.
     */
    public ContextBaseOld register(Object bean) {
        instances.put(bean);
        return this;
    }

    /**
     * Keys the bean by the given class, which may be a supertype of the bean's own class.
     */
    public <T> ContextBaseOld register(Class<? super T> clazz, T bean) {
        instances.put(clazz, bean);
        return this;
    }

    /**
     * Named values share the cache with named beans and are found up the parent chain.
     */
    public <T> T getValue(String name) {
        return getCachedBean(name);
    }

    public <T> ContextBaseOld putValue(String name, T instance) {
        instances.put(name, instance);
        return this;
    }

    /**
     * Injects the controller before FXMLLoader.load, so its dependencies are already set when the
     * loader calls its initialize method. An IOException yields an error view from
     * FXErrors.exceptionNode instead of a thrown exception.
     */
    public Node loadFxmlEmbedded(Object i, URL fxml) {
        try {
            autoInjectBean(i);
            FXMLLoader loader = new FXMLLoader(fxml);
            loader.setController(i);
            Node view = (Node) loader.load();
            Map<String,Object> namespace = loader.getNamespace();
            // Namespace-aware controllers receive the fx:id map after loading, once it is fully
            // populated.
            if (i instanceof FxmlNamespaceAware) {
                ((FxmlNamespaceAware)i).register(namespace);
            }
            return view;
        } catch (IOException e) {
            return FXErrors.exceptionNode(e);
        }
    }

    /** Inject the {@link AutoInject} fields and methods of the bean, then invoke its
     * {@link PostConstruct} methods.
     */
    public void autoInjectBean(Object obj) {
        // Injecting the context into itself is rejected.
        if (obj==this) {
            throw new IllegalArgumentException("Cannot inhject self");
        }
        try {
            // Fields and setters are filled before any PostConstruct method runs, so those methods
            // can rely on the injected values.
            _injectBean(obj);
            ReflectionUtils.doWithMethods(obj.getClass(), m -> m.isAnnotationPresent(PostConstruct.class), m -> {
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
    /**
     * Only public fields and methods, inherited ones included, are scanned, because getFields and
     * getMethods return public members only.
     */
    private void _injectBean(Object obj) throws  IllegalArgumentException, InvocationTargetException {
        log.entry(obj.getClass());
        try {
            Field[] fields = obj.getClass().getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(AutoInject.class)) {
                    Class<?> c = f.getType();

                    Object value;
                    // A field whose type this context itself satisfies, such as ContextBaseOld or
                    // a supertype, receives this context rather than a bean.
                    if (c.isInstance(this)) {
                        value = this;
                    } else {
                        // May create and cache the dependency, injecting it recursively in turn.
                        value = getBean(c);
                    }

                    // A missing dependency aborts with InstantiationError, an Error that handlers
                    // catching Exception do not intercept.
                    if (value==null) {
                        throw new InstantiationError("Missing instance for "+c.getName()+" on field "+obj.getClass().getName()+" -> "+f.getName());
                    } else {
                        f.setAccessible(true);
                        // With assertions enabled, injecting into a field that already holds a
                        // value fails.
                        assert f.get(obj)==null : "The field "+f.get(obj)+" -- "+f.getName()+" on class "+obj.getClass()+" has already been set. ";
                        f.set(obj, value);
                    }
                }
            }
            Method[] methods = obj.getClass().getMethods();
            for (Method m : methods) {
                try {
                    if (m.isAnnotationPresent(AutoInject.class)) {
                        Class<?>[] cs = m.getParameterTypes();
                        // AutoInject methods with zero or several parameters are skipped without
                        // error.
                        if (cs.length==1) {
                            Class<?>c = cs[0];
                            Object value;
                            if (c.isInstance(this)) {
                                value = this;
                            } else {
                                value = getBean(c);
                            }

                            if (value==null) {
                                throw new InstantiationError("Missing instance of "+c.getName());
                            } else {
                                m.setAccessible(true);
                                m.invoke(obj, value);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Adds the method and class names to argument mismatches.
                    throw new IllegalArgumentException("Exception during inject on "+m.getName()+" on Class "+obj.getClass().getName(),e);
                }
            }
        } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

}
