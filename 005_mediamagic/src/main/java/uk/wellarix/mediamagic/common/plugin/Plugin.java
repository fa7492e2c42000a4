package uk.wellarix.mediamagic.common.plugin;

/**
 * This interface identifies classes as being plugins in the pluggin system
 * 
 */
public interface Plugin<T> extends ExtensionPoint {
}
