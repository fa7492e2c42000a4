/*
 * Holds an ordered list of plugin classes that all implement ExtensionPoint, and turns them into
 * new instances on request. Classes enter through putPlugin, put or addAll. getAllOfClass filters
 * the list by extension point type and builds each match through ReflectUtils.newInstance.
 * Duplicates are kept, so a class added twice gives two instances.
 */
package uk.wellarix.mediamagic.common.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;

public class ExtentionPointRelation<C> implements Iterable<Class<? extends ExtensionPoint>>{
	
	private static final Logger log = MLogger.log(ExtentionPointRelation.class);
	
	ArrayList<Class<? extends ExtensionPoint>> store = new ArrayList<>();

	@Override
	public Iterator<Class<? extends ExtensionPoint>> iterator() {
		return store.iterator();
	}

	
	/**
	 * The generic bound only ensures a Plugin type, so the runtime check rejects any plugin class
	 * that does not also implement ExtensionPoint.
	 */
	public void putPlugin(Class<? extends Plugin<? super C>> plugin) {
		if (ExtensionPoint.class.isAssignableFrom(plugin))
			store.add(plugin);
		else
			throw new IllegalArgumentException();
	}
	public void put(Class<? extends ExtensionPoint> plugin) {
		if (ExtensionPoint.class.isAssignableFrom(plugin))
			store.add(plugin);
		else
			throw new IllegalArgumentException();
	}
	/**
	 * Appends in order without removing duplicates.
	 */
	public void addAll(ExtentionPointRelation<C> rel) {
		store.addAll(rel.store);
	}
	/**
	 * Builds objects on every call, in insertion order, so callers should not expect to get the
	 * same instance back twice.
	 */
	public <E extends ExtensionPoint>  List<E> getAllOfClass(Class<E> ep) {
		try {
			ArrayList<E> result = new ArrayList<>();
			for (Class<? extends ExtensionPoint> plugin : store) {
				assert plugin!=null;
				log.debug("Fetcing Extentions Points {} ", ep.getName() );
				log.debug("Processing {} ", plugin.getSimpleName() );
				if (ep.isAssignableFrom(plugin)) {
					try {
						// Logs the failing class name, then rethrows so that the outer handler
						// wraps the error.
						result.add(ep.cast(ReflectUtils.newInstance(plugin)));
					} catch (Throwable e) {
						log.error("While creating instance of " + plugin.getName() );
						throw e;
					}
				}
			}
			return result;
		} catch (InstantiationException | IllegalAccessException e) {
			log.error("While converting plugins", e);
			throw new RuntimeException(e);
		}catch (Throwable e) {
			log.error("While converting plugins", e);
			throw new RuntimeException(e);
		}
	}

	public <E extends ExtensionPoint>  boolean contains(Class<E> ep) {
		return store.stream().anyMatch( e -> ep.isAssignableFrom(e) );
	}
	/**
	 * Trims the list's spare capacity once registration has finished.
	 */
	public void compact() {
		store.trimToSize();
	}

}
