/*
 * Keeps arrays in an ArrayList and makes contains, indexOf and lastIndexOf find an element by its
 * contents through Arrays.deepEquals, so a freshly built array with equal elements is found where
 * the plain ArrayList would look for the same array object.
 */
package uk.wellarix.mediamagic.core.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of arrays whose contains and indexOf compare the array contents, not the array references.
 */
public class MArrayList<E> extends ArrayList<E[]> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            if (matches(o, get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            if (matches(o, get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An argument that is not an object array matches only a null element, so indexOf(null) finds
     * the first null slot; deepEquals also compares nested arrays by content, e.g. {{1},{2}}
     * matches a new {{1},{2}}.
     */
    private static boolean matches(Object o, Object[] element) {
        if (o instanceof Object[]) {
            return Arrays.deepEquals((Object[]) o, element);
        }
        return o == null && element == null;
    }
}
