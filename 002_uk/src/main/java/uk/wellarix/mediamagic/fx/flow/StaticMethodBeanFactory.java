/*
 * Builds beans by calling static methods marked with the Bean annotation, registered from one or
 * more classes. newInstance picks the first registered method whose Bean value equals the
 * requested name and whose return type fits the requested type. It resolves each parameter from
 * the calling MagicDIBase context, invokes the method and optionally injects the result. A
 * BeanNotFoundException lets MagicDIBase go on to its parent and other fallbacks.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.logging.Level;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.util.ReflectUtils;
import uk.wellarix.mediamagic.util.ReflectionUtils;

public class StaticMethodBeanFactory implements BeanFactory2{
	/**
	 * Bean methods are kept in registration order; the first matching entry wins, so earlier
	 * registrations shadow later ones.
	 */
	private ArrayList<Method> methods = new ArrayList<>();

	/**
	 * Add all static {@link Bean} methods from the class(s) to this factory
	 * @param cs
	 */
	public StaticMethodBeanFactory(Class<?>...cs) {
		this.register(cs);
	}

	/**
	 * Add all static {@link Bean} methods from the class(s) to this factory
	 * This can be called more than once
	 * 
	 * @param cs
	 */
	public void register(Class<?>...cs){
		for(Class<?> c: cs){
			ReflectionUtils.doWithMethods(c, m->m.isAnnotationPresent(Bean.class) && Modifier.isStatic(m.getModifiers()),m->methods.add(m));
		}
		// Shrinks the backing array to the list's size after each batch; the list only grows
		// through register.
		methods.trimToSize();
	}

	public static Object[] getArguments(MagicDIBase context, Method m) {
		Class<?>[] argTypes = m.getParameterTypes();
		Object[] args = new Object[argTypes.length];
		for (int i = 0; i < argTypes.length; i++) {
			System.out.println("Looking for argument " + argTypes[i].getName());
			// A parameter whose type the context satisfies gets the context itself. Every other
			// parameter is resolved as an unnamed bean, which may trigger creation further up the
			// chain.
			if (argTypes[i].isInstance(context)) {
				args[i] = context;
			} else {
				args[i] = context.getBean("", argTypes[i]);
			}
			assert args[i] != null;
		}
		return args;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T newInstance(String name, Class<T> type, MagicDIBase context)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, BeanNotFoundException {
		MLogger.log(this).entering("StaticMethodBeanFactory", "newInstance", new Object[] {name, type, context});
		for(Method m: methods){
			Bean beanAnnotation = m.getAnnotation(Bean.class);
			if(beanAnnotation != null && Strings.equals(beanAnnotation.value(), name)){
				// Accepts a method returning the requested type or any subtype, so asking for an
				// interface matches a method that returns an implementation.
				if(type == m.getReturnType() || type.isAssignableFrom(m.getReturnType())){
					MLogger.log(this).log(Level.FINER, ()->"Found Bean method "+ m.getName());
					Object[] args = getArguments(context, m);
					ReflectUtils.checkArgs(m, args);
					// Static methods are invoked with a null target.
					T inst = (T) m.invoke(null, args);
					// Only when the annotation's inject flag is set does the result get its
					// AutoInject members and PostConstruct methods handled by the requesting
					// context.
					if(beanAnnotation.inject())
						context.autoInjectBean(inst);
					MLogger.log(this).exiting("StaticMethodBeanFactory", "newInstance", m.getName()+" -> "+ (inst == null ? "<null>" : inst.getClass().getName()));
					return inst;
				}else{
					// A named bean with the wrong type is an error. An unnamed one is skipped,
					// because all unnamed methods share the empty name and a later one may have
					// the right type.
					if(beanAnnotation.value().length() > 0)// If the bean name is empty, then keep looking
						throw new IllegalArgumentException("Expected type "+type.getName()+" for data name "+name);
				}
			}
		}
		// Reaching here means no method matched both name and type, which MagicDIBase treats as a
		// miss and not as a failure.
		throw new BeanNotFoundException(name +" > "+type.getName()+" in "+context.getClass().getName());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		methods.stream().map(Method::getDeclaringClass).map(Class::getName).distinct().forEach(s->sb.append(s).append("\n"));
		methods.forEach(m->sb.append(m.getDeclaringClass()).append(" -> ").append(m.getName()).append("\n"));
		return sb.toString();
	}

}
