/*
 * Hierarchical dependency injector. Each instance caches beans by type and by name, and a lookup
 * that misses locally walks up the parent chain. getBean searches these caches first, then calls
 * createNewInstance, which tries the local BeanFactory2, then the parent's creation path, then
 * direct construction of @Bean-annotated classes; the result is cached in the injector that asked.
 * autoInjectBean fills an object's public @AutoInject fields and one-argument public methods
 * through getBean, then runs its @PostConstruct methods.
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

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.util.ReflectionUtils;

public class MagicDIBase implements DependancyInjector {
    private static final XLogger log = MLogger.xlog(MagicDIBase.class);
    protected final MagicDIBase parent;
    protected final BeanFactory2 beanFactory;
    /**
     * Holds unnamed beans keyed by class and, through putValue/getValue, plain values keyed by
     * string.
     */
    private final BeanCache instances = new BeanCache();
    /**
     * Filled by getBean for non-empty names only.
     */
    private final BeanCache namedInstances = new BeanCache();

    // just for debuging
    final int depth;

    protected MagicDIBase(MagicDIBase parent, BeanFactory2 factory) {
	this.parent = parent;
	this.beanFactory = factory;
	// The root is 1 and its child is 2, so depth equals the number of injectors up to the root.
	depth = parent == null ? 1 : parent.depth + 1;
    }

    public MagicDIBase(BeanFactory2 factory) {
	this(null, factory);
    }

    protected MagicDIBase(MagicDIBase context) {
	this(context, null);
    }

    public DependancyInjector child(DependancyInjector parent) {
	// The new child takes the factory of the argument, not of this injector; an argument that is
	// not a MagicDIBase fails with ClassCastException.
	return new MagicDIBase((MagicDIBase) parent, ((MagicDIBase) parent).beanFactory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(String name, Class<T> type) {
	// The assert only runs with assertions enabled; an empty name selects lookup by type alone.
	assert name != null : "Use empty string for unnamed beans";
	// A named hit of the wrong type yields null at that level without checking the parents, and
	// then falls through to creation.
	T i = Strings.isEmpty(name) ? getCachedBean(type) : getNamedBean(name, type);
	if (i == null) {
	    log.warn("NOT FOUND: {} ({})\n", type.getName(), depth);
	    try {
		// This injector is passed as context, so the new bean is wired from this level and cached
		// here, not in whichever ancestor's factory built it.
		i = createNewInstance(type, name, this);
		if (i != null) {
		    if (Strings.isEmpty(name)) {
			instances.put(type, i);
		    } else {
			namedInstances.put(name, i);
		    }
		}
	    } catch (BeanNotFoundException e) {
		// A bean that no level can produce is reported as null rather than as an exception.
		i = null;
	    }
	}
	return i;
    }

    public String logAllCachedBeans(final int level) {
	// Each parent level adds two spaces, so with level 0 the parent's text is indented by 2 and
	// the grandparent's by 4.
	String start = Strings.repeat(' ', level * 2);
	String p = parent == null ? "No Parent \n" : parent.logAllCachedBeans(level + 1);
	String b = (beanFactory == null) ? "No BeanFactory" : beanFactory.toString();

	String result = p
		+ "\n------------------------------------------------------\n"
		+ b
		+ "\n*** INSTANCES\n"
		+ instances.toString();
	
	// Named beans are not part of the dump; the indent is applied after every newline, and trim
	// then removes the leading blanks before the first line's indent is added.
	return start + result
		.replace("\n", "\n" + start)
		.trim();

    }

    @Override
    public void inject(Object bean) {
	try {
	    autoInjectBean(bean);
	} catch (Throwable e) {
	    log.error("While injecting " + bean.getClass().getName(), e);
	    // Rethrowing a Throwable compiles because autoInjectBean declares no checked exceptions.
	    throw e;
	}
    }

    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> cls) {
	try {
	    // Needs an accessible no-argument constructor; checked reflection failures are wrapped in
	    // RuntimeException.
	    T bean = cls.newInstance();
	    return newInstance(bean);
	} catch (InstantiationException | IllegalAccessException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * These overloads inject into an object that the caller's code has already built.
     */
    public <T> T newInstance(T bean) {
	autoInjectBean(bean);
	return bean;
    }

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

    public Runnable displayNode(Parent node) {
	if (parent == null) {
	    throw new IllegalStateException("Unable to display node, there is no parent");
	}
	// Only a subclass that overrides this at the top of the chain can show a node; a plain root
	// throws.
	return parent.displayNode(node);
    }

    protected <T> T getCachedBean(String name) {
	// Unchecked cast: a stored value of the wrong type fails with ClassCastException at the
	// caller's assignment, not here.
	T i = (T) instances.get(name);
	if (i != null) {
	    return i;
	}
	return (parent == null) ? null : parent.getCachedBean(name);
    }

    protected <T> T getNamedBean(String name, Class<T> type) {
	Object i = namedInstances.get(name);
	if (i != null) {
	    return type.isInstance(i) ? type.cast(i) : null;
	}
	return (parent == null) ? null : parent.getNamedBean(name, type);
    }

    protected <T> T getCachedBean(Class<T> type) {
	T i = instances.get(type);
	if (i != null) {
	    return i;
	}
	return (parent == null) ? null : parent.getCachedBean(type);
    }

    /**
     * The context argument is passed unchanged up the chain, so whichever level creates the bean
     * injects it from the requesting level.
     */
    public <T> T createNewInstance(Class<T> type, String name, MagicDIBase context) throws BeanNotFoundException {
	try {
	    if (beanFactory != null) {
		log.trace("Checking bean factory {}", beanFactory);
		try {
		    // Only BeanNotFoundException moves the search on; any other factory failure propagates
		    // at once.
		    return beanFactory.newInstance(name, type, context);
		} catch (BeanNotFoundException e) {
		    if (log.isTraceEnabled()) {
			log.trace("Exception while creating {}", type.getName());
			log.catching(e);
		    }
		}
	    }

	    if (parent != null) {
		log.trace("Checking parent {}", parent.getClass());
		try {
		    return parent.createNewInstance(type, name, context);
		} catch (BeanNotFoundException e) {
		    if (log.isTraceEnabled()) {
			log.trace("While creating {}", type.getName());
			log.catching(e);
		    }
		}
	    }

	    // TODO hack!
	    if (type.isAnnotationPresent(Bean.class)) {
		// Last resort: a class carrying @Bean itself is built with its no-argument constructor and
		// wired from the context.
		T i = type.newInstance();
		context.autoInjectBean(i);
		return i;
	    } else {
		throw new BeanNotFoundException("Unable to instanciate " + type.getName());
	    }

	} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
		| InvocationTargetException e) {
	    log.error("While creating " + type.getName(), e);
	    throw ReflectionUtils.rethrowRuntimeException(e);
	}
    }

    public MagicDIBase register(Object bean) {
	// Registration only affects this level and its children; parents never see it.
	instances.put(bean);
	return this;
    }

    public <T> MagicDIBase register(Class<? super T> clazz, T bean) {
	// Allows registering under a supertype or interface, so lookups by that type find the bean.
	instances.put(clazz, bean);
	return this;
    }

    public <T> T getValue(String name) {
	return getCachedBean(name);
    }

    public <T> MagicDIBase putValue(String name, T instance) {
	instances.put(name, instance);
	return this;
    }

    public Node loadFxmlEmbedded(Object i, URL fxml) {
	try {
	    // Injection runs before load so that the controller's initialize, which FXMLLoader calls
	    // during load, can already use injected members; @PostConstruct methods therefore run
	    // before @FXML fields are set.
	    autoInjectBean(i);
	    FXMLLoader loader = new FXMLLoader(fxml);
	    loader.setController(i);
	    Node view = loader.load();

	    Map<String, Object> namespace = loader.getNamespace();
	    if (i instanceof FxmlNamespaceAware) {
		((FxmlNamespaceAware) i).register(namespace);
	    }
	    return view;
	} catch (IOException e) {
	    // A missing or unreadable FXML yields an error node instead of throwing.
	    return FXErrors.exceptionNode(e);
	}
    }

    public void autoInjectBean(Object obj) {
	if (obj == this) {
	    throw new IllegalArgumentException("Cannot inhject self");
	}
	try {
	    // Dependencies are set before @PostConstruct methods run, so those methods can rely on
	    // them.
	    _injectBean(obj);
	    ReflectionUtils.doWithMethods(obj.getClass(),
		    m -> m.isAnnotationPresent(PostConstruct.class),
		    m -> {
			try {
			    if (!m.isAccessible()) {
				m.setAccessible(true);
			    }
			    m.invoke(obj);
			} catch (Exception e) {
			    ReflectionUtils.rethrowRuntimeException(e);
			}
		    });

	} catch (IllegalArgumentException | InvocationTargetException e) {
	    throw new RuntimeException(e);
	}
    }

    private void _injectBean(Object obj) throws IllegalArgumentException, InvocationTargetException {
	log.entry(obj.getClass());
	try {
	    // getFields and getMethods only return public members, inherited ones included, so a
	    // non-public @AutoInject member is ignored.
	    Field[] fields = obj.getClass().getFields();
	    for (Field f : fields) {
		if (f.isAnnotationPresent(AutoInject.class)) {
		    Class<?> c = f.getType();
		    Object value;
		    // A field whose type this injector satisfies receives the injector itself instead of a
		    // looked-up bean.
		    if (c.isInstance(this)) { // TODO ugly
			value = this;
		    } else {
			value = getBean("", c);
		    }
		    if (value == null) {
			// InstantiationError is an Error, so it passes through the IllegalArgumentException
			// handlers in this class.
			throw new InstantiationError("Missing instance for " + c.getName() + " on field "
				+ obj.getClass().getName() + " -> " + f.getName());
		    }
		    if (!f.isAccessible()) {
			f.setAccessible(true);
		    }
		    // A field that is already set is only logged and is then overwritten.
		    if (log.isWarnEnabled() && f.get(obj) != null) {
			log.warn("The field " + f.get(obj) + " -- " + f.getName() + " on class " + obj.getClass()
				+ " has already been set. ");

		    }
		    f.set(obj, value);
		}
	    }

	    Method[] methods = obj.getClass().getMethods();
	    for (Method m : methods) {
		try {
		    if (m.isAnnotationPresent(AutoInject.class)) {
			// A method with zero parameters is rejected here as well.
			if (m.getParameterCount() != 1) {
			    throw new IllegalArgumentException("Cannot inject methods with multiple arguments");
			}
			Class<?> c = m.getParameterTypes()[0];
			if (log.isTraceEnabled()) {
			    log.trace("Looking for {} on {}.{}", c, obj.getClass(), m.getName());
			}
			Object value;
			if (c.isInstance(this)) { // TODO ugly
			    value = this;
			} else {
			    value = getBean("", c);
			}
			if (value == null) {
			    throw new InstantiationError("Missing instance of " + c.getName() + " for "
				    + obj.getClass().getName());
			}
			if (!m.isAccessible()) {
			    m.setAccessible(true);
			}

			m.invoke(obj, value);
		    }
		} catch (IllegalArgumentException e) {
		    // Adds the method and class names to the failure, keeping the original as its cause.
		    throw new IllegalArgumentException(
			    "Exception during inject on " + m.getName() + " on Class "
				    + obj.getClass().getName(),
			    e);
		}
	    }
	} catch (IllegalAccessException e) {
	    throw new RuntimeException(e);
	}
    }

}
