/*
 * Each Key instance is its own entry, compared by identity. Its type parameter fixes the type of
 * the value stored and returned for it.
 */
package uk.wellarix.mediamagic.fx;

import java.util.IdentityHashMap;

public class TypedMap  {

    private final IdentityHashMap<Key<?>, Object> store;

    public TypedMap(int i) {
        store = new IdentityHashMap<>(i);
    }
    
    public boolean containsKey(Key<?> key) {
        return store.containsKey(key);
    }

    public <T> T put(Key<T> key, T value) {
        return (T) store.put(key, value);
    }

    public <T> T get(Key<T> key) {
        return (T) store.get(key);

    }

    public static class Key<T> {
        public Key() {
        }
    }
}
