/*
 * Builds any type through its no-argument constructor, then injects it through the given context.
 */
package uk.wellarix.mediamagic.fx.flow;

public class DefaultBeanFactory implements BeanFactory2 {
    @Override
    public <T> T newInstance(String name, Class<T> type, MagicDIBase context) throws InstantiationException, IllegalAccessException {
        T t = type.newInstance();
        context.autoInjectBean(t);
        return t;
    }
}
