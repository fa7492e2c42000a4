package uk.wellarix.mediamagic.plugin;

/**
 * A plugin defines the extension options provided by the plugin.
 * Every plugin must provide a default no argument constructor.
 * 
 */
public interface Plugin<T> extends ExtensionPoint
{

}
