/*
 * Bean factory that serves beans from static @Bean methods of the given classes. newInstance scans
 * those methods in registration order for one whose annotation name equals the requested name and
 * whose return type fits the request; it resolves each parameter through the requesting
 * MagicDIBase, invokes the method, and wires the result if the annotation asks for it. When
 * nothing matches, it logs which methods of the constructor's classes return the type and why each
 * was skipped, then throws BeanNotFoundException.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.ext.XLogger;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.util.ReflectionUtils;

public class StaticMethodBeanFactory implements BeanFactory2 {
    private static final XLogger log = MLogger.xlog(StaticMethodBeanFactory.class);

    /**
     * When several methods match a request, the one registered first wins.
     */
    private final ArrayList<Method> methods = new ArrayList<>();
    /**
     * Only the constructor's classes, so the diagnostic listing leaves out classes added later
     * through register.
     */
    private final Class<?>[] classes;

    public StaticMethodBeanFactory(Class<?>... cs) {
	this.classes = cs;
	register(cs);
    }

    public void register(Class<?>... cs) {
	for (Class<?> c : cs) {

	    ReflectionUtils.doWithMethods(c,
		    m -> m.isAnnotationPresent(Bean.class) && Modifier.isStatic(m.getModifiers()),
		    m -> methods.add(m));
	}
	// Runs after every register call, releasing the spare capacity in the list.
	methods.trimToSize();
    }

    public static Object[] getArguments(MagicDIBase context, Method m) {
	Class<?>[] argTypes = m.getParameterTypes();
	Object[] args = new Object[argTypes.length];
	for (int i = 0; i < argTypes.length; i++) {
	    System.out.println("Looking for argument " + argTypes[i].getName());
	    
	    // A parameter that the context itself satisfies receives the context; others come from an
	    // unnamed getBean, which may build further beans recursively.
	    if (argTypes[i].isInstance(context)) {
		args[i] = context;
	    } else {
		args[i] = context.getBean("", argTypes[i]);

	    }
	    // A missing argument is only caught here when assertions are enabled; otherwise the null
	    // goes on to checkArgs.
	    assert args[i] != null;
	}
	return args;
    }

    @Override
    public <T> T newInstance(String name, Class<T> type, MagicDIBase context)
	    throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
	    BeanNotFoundException {
	log.entry(name, type, context);
	for (Method m : methods) {
	    Bean beanAnnotation = m.getAnnotation(Bean.class);
	    if (beanAnnotation != null && Strings.equals(beanAnnotation.value(), name)) {
		// The second test also covers the first: a method returning a subtype of the requested
		// type matches.
		if (type == m.getReturnType() || type.isAssignableFrom(m.getReturnType())) {
		    log.debug("Found Bean method {}", m.getName());

		    Object[] args = getArguments(context, m);
		    ReflectUtils.checkArgs(m, args);

		    @SuppressWarnings("unchecked")
		    T inst = (T) m.invoke(null, args);

		    if (beanAnnotation.inject()) {
			context.autoInjectBean(inst);
		    }
		    log.exit(m.getName() + (inst==null ? "<null>" : inst.getClass().getName()));
		    return inst;
		} else if (beanAnnotation.value().length() > 0) {
		    throw new IllegalArgumentException(
			    "Expected type " + type.getName() + " for data name " + name);
		}
	    }
	}

	commonMistakes(name, type, context);
	throw new BeanNotFoundException(name + " > " + type.getName() + " in " + context.getClass().getName());
    }

    public <T> Predicate<T> filterOrLog(Predicate<T> test, Consumer<T> missing) {
	// The returned predicate behaves like test but also reports each rejected element to missing.
	return o -> {
	    if (test.test(o)) {
		return true;
	    } else {
		missing.accept(o);
		return false;
	    }
	};
    }

    private void commonMistakes(String name, Class<?> type, MagicDIBase context) {
	StringBuilder output = new StringBuilder(10);
	for (Class<?> cls : classes) {
	    String className = cls.getName() + ": ";
	    String pad = Strings.repeat(" ", className.length());
	    List<Method> methods = ReflectionUtils.getAllDeclaredMethods(cls);
	    // Lists every method returning the requested type or a subtype, whether static or
	    // annotated or not, so the log explains the reason each one was passed over.
	    List<Method> types = methods.stream()
		    .filter(m -> type.isAssignableFrom(m.getReturnType()))
		    .collect(Collectors.toList());
	    output.append(className)
		    .append("There are ")
		    .append(types.size())
		    .append(" methods returning the type ")
		    .append(type.getSimpleName())
		    .append('\n');
	    for (Method m : types) {
		if (!Modifier.isStatic(m.getModifiers())) {
		    output.append(pad).append(m.getName()).append(" is not declared static").append('\n');
		} else if (!m.isAnnotationPresent(Bean.class)) {
		    output.append(pad).append(m.getName()).append(" does not have a @Bean annotation").append('\n');
		} else if (!Strings.equals(m.getAnnotation(Bean.class).value(), name)) {
		    output.append(pad)
			    .append(m.getName())
			    .append(" does not the correct name on the @Bean(")
			    .append(m.getAnnotation(Bean.class).value())
			    .append(") annotation")
			    .append('\n');
		} else {
		    output.append(pad).append(m.getName()).append(" humm... not sure why the method was not picked up.").append('\n');
		}
	    }

	}
	// Logged at error level, before the caller throws BeanNotFoundException.
	log.error(output.toString());
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	// Prints the declaring class names once each, then one line per registered method.
	methods.stream()
		.map(Method::getDeclaringClass)
		.map(Class::getName)
		.distinct()
		.forEach(s -> sb.append(s).append("\n"));
	methods.forEach(m -> sb.append(m.getDeclaringClass())
		.append(" -> ")
		.append(m.getName())
		.append("\n"));
	return sb.toString();
    }

}
