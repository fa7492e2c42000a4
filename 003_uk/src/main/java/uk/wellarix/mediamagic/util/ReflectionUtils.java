package uk.wellarix.mediamagic.util;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Reflection helpers over the methods declared by a class and its superclasses.
 */
public class ReflectionUtils {

    /**
     * Calls callback for every method declared by cls and its superclasses that matches filter.
     */
    public static void doWithMethods(Class<?> cls, Predicate<Method> filter, Consumer<Method> callback) {
        // For a class this walk ends with Object's methods. For an interface getSuperclass is
        // null, so only its own methods are visited.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // A null filter accepts every method.
                if (filter == null || filter.test(m)) {
                    // A method overridden down the chain is reported once per declaring class,
                    // subclass first.
                    callback.accept(m);
                }
            }
        }
    }

    /**
     * @return the methods declared by cls and its superclasses
     */
    public static List<Method> getAllDeclaredMethods(Class<?> cls) {
        List<Method> methods = new ArrayList<>();
        doWithMethods(cls, null, methods::add);
        return methods;
    }

    /**
     * Throws ex as it is if it is unchecked, else wrapped in an UndeclaredThrowableException.
     * Declared to return so callers can write {@code throw rethrowRuntimeException(e)}.
     */
    public static RuntimeException rethrowRuntimeException(Throwable ex) {
        if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        }
        if (ex instanceof Error) {
            throw (Error) ex;
        }
        // This method never returns normally, and checked exceptions come out wrapped.
        throw new UndeclaredThrowableException(ex);
    }
}
