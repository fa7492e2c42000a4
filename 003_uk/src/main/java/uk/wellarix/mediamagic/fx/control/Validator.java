/*
 * Declares one check, validate, that returns a boolean result.
 */
package uk.wellarix.mediamagic.fx.control;

public interface Validator {
    boolean validate();
}
