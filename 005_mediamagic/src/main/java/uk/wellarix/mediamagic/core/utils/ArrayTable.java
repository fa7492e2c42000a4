package uk.wellarix.mediamagic.core.utils;

import java.util.Arrays;
import java.util.Objects;

/**
 * A small key/value table kept in one array (key, value, key, value, ...), for the few properties of an object.
 */
public class ArrayTable {

    /**
     * Keys sit at even indexes and their values right after them. Each new key copies the array
     * two slots larger, so lookups and puts are linear. Null keys work through Objects.equals.
     */
    private Object[] table = new Object[0];

    private int indexOf(Object key) {
        for (int i = 0; i < table.length; i += 2) {
            if (Objects.equals(table[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public Object get(Object key) {
        int i = indexOf(key);
        // null means either no such key or a key stored with null; use containsKey to tell them
        // apart.
        return i < 0 ? null : table[i + 1];
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public void put(Object key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            table[i + 1] = value;
        } else {
            table = Arrays.copyOf(table, table.length + 2);
            table[table.length - 2] = key;
            table[table.length - 1] = value;
        }
    }
}
