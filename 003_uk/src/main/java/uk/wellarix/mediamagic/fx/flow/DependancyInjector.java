/*
 * Contract for looking up a bean by name and type, and for injecting an existing object.
 */
package uk.wellarix.mediamagic.fx.flow;

public interface DependancyInjector {
    public <T> T getBean(String name, Class<T> type);
    public void inject(Object obj);
}
