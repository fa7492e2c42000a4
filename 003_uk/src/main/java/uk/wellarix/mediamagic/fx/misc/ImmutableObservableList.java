package uk.wellarix.mediamagic.fx.misc;

import java.util.Arrays;

import javafx.collections.ObservableListBase;

/**
 * An ObservableList over a fixed array: it never changes, so it never fires.
 */
public class ImmutableObservableList<E> extends ObservableListBase<E> {
    private final E[] elements;

    @SafeVarargs
    public ImmutableObservableList(E... elements) {
        // The array is copied, so later writes to the caller's array do not show through. A null
        // array throws.
        this.elements = Arrays.copyOf(elements, elements.length);
    }

    @Override
    public E get(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException, an
        // IndexOutOfBoundsException.
        return elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
