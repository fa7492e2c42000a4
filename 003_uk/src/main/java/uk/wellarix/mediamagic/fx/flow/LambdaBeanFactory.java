/*
 * Declares an empty public class with no fields or methods.
 */
package uk.wellarix.mediamagic.fx.flow;

public class LambdaBeanFactory {
}
