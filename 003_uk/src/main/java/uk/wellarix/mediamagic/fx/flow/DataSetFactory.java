/*
 * Contract for obtaining data of a requested type from a ContextBase.
 */
package uk.wellarix.mediamagic.fx.flow;

public interface DataSetFactory {
    <T> T getData(Class<T> clazz, ContextBase context);
}
