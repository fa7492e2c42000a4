/*
 * Maps a key class to the ExtentionPointRelation of plugin classes registered for it. Every method
 * synchronises on the instance. Entries are created lazily on the first put for a key. Merging
 * through addAll appends to existing lists rather than replacing them.
 */
package uk.wellarix.mediamagic.common.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class PluginRelation {
	
	private static final Logger log = MLogger.log(PluginRelation.class);
	
	private final Map<Class<?>, ExtentionPointRelation<?>> store = new HashMap<>();
	
	public PluginRelation() {
		
	}
	
	/**
	 * Trims every list, then writes the trace dump.
	 */
	public synchronized void compact() {
		for( ExtentionPointRelation<?> epr : store.values() ) {
			epr.compact();
		}
		dump();
	}

	/**
	 * Does work only at trace level. It prints each key followed by its plugin classes and their
	 * superclasses.
	 */
	synchronized void dump() {
		if ( log.isTraceEnabled() ) {
			StringBuilder sb = new StringBuilder();
			for (Class<?> cls : store.keySet()) {
				sb.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
				sb.append( cls.getName()).append("\n");
				sb.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
				ExtentionPointRelation<?> epr = store.get(cls);
				for ( Class<?> e : epr) {
					sb.append( "-- " )
					.append( e.getName() )
					.append( " -> " ).append( e.getSuperclass().getName( ) ).append( '\n');
				}
				
			}
			log.trace( sb.toString() );
		}
	}

	/**
	 * Creates the entry for a new key, then appends the given relation's classes to it.
	 */
	public synchronized <T> void put(Class<T> clazz, ExtentionPointRelation epr) {
		ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
		if (points == null ) {
			points = new ExtentionPointRelation<T>();
			store.put(clazz, points);
		}
		points.addAll(epr);
	}
	
	/**
	 * The nested put call re-enters the same lock, which Java monitors allow.
	 */
	public synchronized void addAll(PluginRelation rel) {
		for (Class<?> clazz : rel.store.keySet()) {
			put( clazz, rel.store.get(clazz) ) ;
		}
		
	}
	public synchronized <T, E extends ExtensionPoint> void put(Class<T> clazz, Class<? extends Plugin<? super T>> action) {
		ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
		if (points == null ) {
			points = new ExtentionPointRelation<T>();
			store.put(clazz, points);
		}
		points.putPlugin(action);
	}

	/**
	 * Extension points without an owning class are stored under the ExtensionPoint.class key.
	 */
	public synchronized <T, E extends ExtensionPoint> void put(Class<? extends ExtensionPoint> ep) {
		ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(ExtensionPoint.class);
		if (points == null ) {
			points = new ExtentionPointRelation<T>();
			store.put(ExtensionPoint.class, points);
		}
		points.put(ep);
	}

	/**
	 * An unknown key gives a new empty list rather than null. Otherwise each matching class is
	 * instantiated.
	 */
	public synchronized <T, E extends ExtensionPoint> List<E>  getAll(Class<T> clazz, Class<E> ep) {
		log.debug( "Looking got extentionPoints for {}", ep.getName() );
		ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
		if (points == null ) {
			log.debug( "No extentionPoints for {} were found", ep.getName() );
			return new ArrayList<>();
		}
		log.debug( "Found extentionPoints for {}", ep.getName() );
		return points.getAllOfClass(ep);
	}

	public synchronized <T, E extends ExtensionPoint> boolean contains(Class<T> clazz, Class<E> ep) {
		ExtentionPointRelation<T> points = (ExtentionPointRelation<T>) store.get(clazz);
		if ( points == null ) return false;
		return points.contains(ep);
	}
}
