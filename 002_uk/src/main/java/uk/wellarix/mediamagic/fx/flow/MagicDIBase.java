/*
 * A hierarchical dependency-injection context: each instance keeps its own bean cache and a link
 * to an optional parent, and lookups walk up that chain. A cache miss is resolved by this
 * context's bean factory, then the parent's creation path, then reflective construction of classes
 * annotated with Bean, and the result is cached in the context that was asked. Injection fills
 * public AutoInject fields and one-argument public AutoInject methods, then invokes PostConstruct
 * methods. FXML loading injects the controller before the loader builds the view.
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
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import javax.annotation.PostConstruct;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;
import uk.wellarix.mediamagic.util.ReflectionUtils;

public class MagicDIBase implements DependancyInjector{
	private final Logger log = MLogger.log(this);
	protected final MagicDIBase parent;
	protected final BeanFactory2 beanFactory;
	private final BeanCache instances = new BeanCache();
	/**
	 * Root is 1 and each child adds one; in this class it only appears in the not-found warning.
	 */
	final int depth;

	protected MagicDIBase(MagicDIBase parent, BeanFactory2 factory) {
		this.parent = parent;
		this.beanFactory = factory;
		this.depth = parent == null ? 1 : parent.depth + 1;
	}

	public MagicDIBase(BeanFactory2 factory) {
		this(null, factory);
	}
	/**
	 * With a null factory, creation always falls through to the parent chain.
	 */
	protected MagicDIBase(MagicDIBase context) {
		this(context, null);
	}
	/**
	 * The argument is ignored; the new context shares this factory but has its own empty cache, so
	 * beans it creates stay invisible to this context.
	 */
	public DependancyInjector child(DependancyInjector child) {
		return new MagicDIBase(this, beanFactory);
	}
	
	

	@Override
	public <T> T getBean(String name, Class<T> type) {
		assert name != null : "Use empty string for unnamed beans";
		T i = Strings.isEmpty(name) ? getCachedBean(type) : getCachedBean(name);
		if(i == null){
			log.log(Level.WARNING, ()->"NOT FOUND: "+ type.getName()+"("+depth+")\n");
			try {
				i = createNewInstance(type, name, this);
				if(i != null){
					if (Strings.isEmpty(name)) instances.put(i); else instances.put(name, i);
				}
			} catch (BeanNotFoundException e) {
				i = null;
			}
		}
		return i;
	}
	/**
	 * Ancestors are printed first, each one level deeper, so with level 0 the parent's block is
	 * indented by two spaces and the grandparent's by four.
	 */
	public String logAllCachedBeans(int level) {
		String start = Strings.repeat(' ', level * 2);
		String p = parent == null ? "No Parent \n" : parent.logAllCachedBeans(level + 1);
		String b = beanFactory == null ? "No BeanFactory": beanFactory.toString();
		String result = p 
				+ "\n------------------------------------------------------\n"
				+ b
				+ "\n*** INSTANCES\n" + instances.toString();
		return start + result.replace("\n", "\n" + start).trim();
	}
	
	
	@Override
	public void inject(Object bean) {
		try{
			autoInjectBean(bean);
		}catch(Throwable e){
			log.log(Level.SEVERE, e, () -> "While injecting " + bean.getClass().getName());
			throw e;
		}
		
	}
	/**
	 * Needs an accessible no-argument constructor; reflective failures become unchecked.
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
	
	public <T> T newInstance(Supplier<T> bean) {
		T b = bean.get();
		autoInjectBean(b);
		return b;
	}
	
	public <T, R> R newInstance(Function<T,R> bean, T param) {
		R b = bean.apply(param);
		autoInjectBean(b);
		return b;
	}
	public <S, T, R> R newInstance(BiFunction<S,T,R> bean, S p1, T p2) {
		R b = bean.apply(p1, p2);
		autoInjectBean(b);
		return b;
	}
	
	/**
	 * Delegated upward, so a chain ending in a plain MagicDIBase root throws unless some ancestor
	 * overrides this.
	 */
	public Runnable displayNode(Parent node){
		if(parent == null)
			throw new IllegalStateException("Unable to display node, there is no parent");
		return parent.displayNode(node);
	}

	protected <T> T getCachedBean(String name) {
		T i = instances.get(name);
		if(i != null)
			return i;
		return parent == null ? null : parent.getCachedBean(name);
	}
	protected <T> T getCachedBean(Class<T> type) {
		T i = instances.get(type);
		if(i != null)
			return i;
		return parent == null ? null : parent.getCachedBean(type);
	}

	/**
	 * The context argument is passed unchanged to parents, so a bean made by an ancestor's
	 * factory, or by the Bean-annotated fallback, is still wired from the requesting context.
	 */
	public <T> T createNewInstance(Class<T> type, String name, MagicDIBase context) throws BeanNotFoundException {
		try {
			if (this.beanFactory != null) {
				log.log(Level.FINE, ()->"Checking bean factory " + beanFactory.toString());
				try{
					T i = beanFactory.newInstance(name, type, context);
					return i;
				}catch(BeanNotFoundException e){
					log.log(Level.FINE, "While creating "+ type.getName(), e);
					/*Do Nothing, try another method*/
				}
			}
			if (parent != null) {
				log.log(Level.FINE, "Checking parent {0}", parent.getClass());
				try{
					T i = parent.createNewInstance(type, name, context);
					return i;
				}catch(BeanNotFoundException e){
					log.log(Level.FINE, "While creating "+ type.getName(), e);
					/*Do Nothing, try another method*/
				}
			}
			if(type.isAnnotationPresent(Bean.class)){
				T i = type.newInstance();
				context.autoInjectBean(i);
				return i;
			}

			throw new BeanNotFoundException("Unable to instanciate " + type.getName());

		} catch ( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			log.log(Level.SEVERE, "While creating "+ type.getName(), e);
			throw ReflectionUtils.rethrowRuntimeException(e);
		}
	}

	/**
	 * Keyed by whatever BeanCache derives from the object itself.
	 */
	public MagicDIBase register(Object bean) {
		instances.put(bean);
		return this;
	}
	/**
	 * Lets a bean be found by a supertype or interface instead of its concrete class.
	 */
	public <T> MagicDIBase register(Class<? super T> clazz, T bean) {
		instances.put(clazz, bean);
		return this;
	}

	/**
	 * Searches this context and its ancestors only; unlike getBean it never creates anything.
	 */
	public <T> T getValue(String name){
		return getCachedBean(name);
	}

	public <T> MagicDIBase putValue(String name, T instance) {
		instances.put(name, instance);
		return this;
	}

	/**
	 * Injection runs before load so the controller's dependencies already exist when the loader
	 * calls its initialize method. A read failure is shown as an error node rather than thrown.
	 */
	public Node loadFxmlEmbedded(Object i, URL fxml) {
		try {
			autoInjectBean(i);
			FXMLLoader loader = new FXMLLoader(fxml);
			loader.setController(i);
			Node view = loader.load();
			Map<String, Object> namespace = loader.getNamespace();
			if(i instanceof FxmlNamespaceAware){
				FxmlNamespaceAware obj = (FxmlNamespaceAware) i;
				obj.register(namespace);
			}
			return view;			
		} catch (IOException e) {
			return FXErrors.exceptionNode(e);
		}
		
	}

	public void autoInjectBean(Object obj) {
		// Guards against the context-injection special case assigning the context into itself.
		if(obj==this)
			throw new IllegalArgumentException("Cannot inhject self");
		try {
			_injectBean(obj);
			// PostConstruct methods run only after every field and setter has been injected.
			ReflectionUtils.doWithMethods(obj.getClass(), m->m.isAnnotationPresent(PostConstruct.class),m->{
				try {
					if(!m.isAccessible())
						m.setAccessible(true);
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
		log.entering("ContextBase", "_injectBean", obj.getClass());
		try {
			Field[] fields = obj.getClass().getFields();
			for (Field f : fields) {
				if (f.isAnnotationPresent(AutoInject.class)) {
					Class<?> c = f.getType();
					Object value;
					// Any field whose type this context satisfies, such as DependancyInjector or
					// MagicDIBase, receives this context instead of a cached bean.
					if (c.isInstance(this)) {// Special case for context itself
						value = this;
					} else if (Logger.class.isAssignableFrom(c)) {
						value = MLogger.log(obj);
					} else {
						// Resolved by type only, so an unnamed bean of the field's type must be
						// reachable or creatable.
						value = this.getBean("", c);
					}
					if (value == null) {
						throw new InstantiationError("Missing instance for " + c.getName() + " on field " + obj.getClass().getName() + " -> " + f.getName());
					}
					if(!f.isAccessible())
						f.setAccessible(true);
					// With assertions on, injecting the same object twice fails here, because the
					// field is already set.
					assert f.get(obj) == null : "The field " + f.get(obj) + " -- " + f.getName() + " on class " + obj.getClass() + " has already been set. ";
					f.set(obj, value);
				}
			}
			Method[] methods = obj.getClass().getMethods();
			for (Method m : methods) {
				try {
					if (m.isAnnotationPresent(AutoInject.class)) {
						// Setter injection has no Logger special case, unlike field injection.
						if (m.getParameterCount() != 1) {
							throw new IllegalArgumentException("Cannot inject methods with multiple arguments");
						}
						Class<?> c = m.getParameterTypes()[0];
						log.log(Level.FINE, () -> "Looking for " + c + " on " + obj.getClass() + "." + m.getName());
						Object value;
						if (c.isInstance(this)) {// Special case for context itself
							value = this;
						}else{
							value = this.getBean("", c);
						}
						if (value == null) {
							throw new InstantiationError("Missing instance of " + c.getName() + " for " + obj.getClass().getName());
						}
						if(!m.isAccessible())
							m.setAccessible(true);
						m.invoke(obj, value);
					}
				} catch (IllegalArgumentException e) {
					// Rewrapped so the message names the method and class that failed.
					throw new IllegalArgumentException("Exception during inject on " + m.getName() + " on Class " + obj.getClass().getName(), e);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

}
