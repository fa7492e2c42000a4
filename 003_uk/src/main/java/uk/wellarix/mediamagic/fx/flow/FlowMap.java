/*
 * Stores flow actions by target class and action id, in two levels of TreeMap.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import uk.wellarix.mediamagic.fx.flow.actions.FlowAction;

public class FlowMap {
	/**
	 * Classes are ordered and matched by getName, so two distinct classes with the same name share
	 * one entry.
	 */
	Map<Class<?>, Map<String, ? extends FlowAction<?>>> map = new TreeMap<>(Comparator.comparing(Class::getName)); 

	public<T> void addAction(final Class<T> c, final String id, final FlowAction<? super T> action) {
		final Map<String, FlowAction<? super T>> list = getOrCreate(c);
		list.put(id, action);
	}

	public<T> FlowAction<? super T> getAction(final Class<T> c, final String id) {
		final Map<String, FlowAction<? super T>> list = get(c);
		return list == null ? null : list.get(id);
	}
	
	/**
	 * The unchecked cast assumes entries were added through this class's typed methods, which pair
	 * each class with actions for it.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, FlowAction<? super T>> getOrCreate(final Class<T> c) {
		if (map.containsKey(c)) return (Map<String, FlowAction<? super T>>)map.get(c);
		final Map<String, FlowAction<? super T>> list = new TreeMap<>();
		map.put(c, list);
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, FlowAction<? super T>> get(final Class<T> c) {
		// Returns null for a class with no entry, and getAction then returns null as well.
		return (Map<String, FlowAction<? super T>>) map.get(c);
	}
}
