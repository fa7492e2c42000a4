package uk.wellarix.mediamagic.core.utils;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers: annotated fields, instance creation, argument checks.
 */
public class ReflectUtils {

    /**
     * The fields declared by the class itself that carry the annotation.
     */
    public static List<Field> annotatedFields(Class<?> cls, Class<? extends Annotation> annotation) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(annotation)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * The annotated fields of the class plus those of each superclass marked {@link Introspect}.
     */
    public static List<Field> annotatedFieldsWithIntrospect(Class<?> cls, Class<? extends Annotation> annotation) {
        List<Field> fields = annotatedFields(cls, annotation);
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Introspect.class)) {
                fields.addAll(annotatedFields(c, annotation));
            }
        }
        return fields;
    }

    /**
     * The values of the bean's annotated fields that are instances of type.
     */
    public static <T> List<T> annotatedValues(Object bean, Class<T> type, Class<? extends Annotation> annotation) {
        List<T> values = new ArrayList<>();
        for (Field f : annotatedFields(bean.getClass(), annotation)) {
            try {
                f.setAccessible(true);
                Object value = f.get(bean);
                if (type.isInstance(value)) {
                    values.add(type.cast(value));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return values;
    }

    public static <T> T newInstance(Class<T> cls) throws InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        Constructor<T> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public static <T> T newInstanceOrThrowRuntime(Class<T> cls) {
        try {
            return newInstance(cls);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException("Cannot create an instance of " + cls.getName(), e);
        }
    }

    /**
     * Initialises the class and its nested classes, so that their static fields are set up.
     */
    public static void initialise(Class<?> cls) throws ClassNotFoundException {
        Class.forName(cls.getName(), true, cls.getClassLoader());
        for (Class<?> c : cls.getDeclaredClasses()) {
            initialise(c);
        }
    }

    /**
     * Checks that the arguments fit the parameters of the method.
     *
     * @throws IllegalArgumentException if the count or a type does not match
     */
    public static void checkArgs(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        int count = args == null ? 0 : args.length;
        if (types.length != count) {
            throw new IllegalArgumentException(method.getName() + " expects " + types.length + " arguments, got " + count);
        }
        for (int i = 0; i < count; i++) {
            Class<?> type = types[i];
            Object arg = args[i];
            if (arg == null) {
                if (type.isPrimitive()) {
                    throw new IllegalArgumentException(method.getName() + " argument " + i + " of type " + type.getName() + " cannot be null");
                }
            } else if (!MethodType.methodType(type).wrap().returnType().isInstance(arg)) {
                throw new IllegalArgumentException(method.getName() + " argument " + i + " expects " + type.getName() + ", got " + arg.getClass().getName());
            }
        }
    }
}
