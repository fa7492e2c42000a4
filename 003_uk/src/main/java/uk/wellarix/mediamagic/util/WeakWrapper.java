package uk.wellarix.mediamagic.util;

/**
 * A wrapper that holds its target weakly and can tell when the target is gone.
 */
public interface WeakWrapper {
    /**
     * Answers whether the weakly held target has already been collected.
     */
    boolean wasGarbageCollected();
}
