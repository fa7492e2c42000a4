/*
 * Keeps a target list in step with an observable source list, converting each element, by
 * replaying every list change onto the target at the same indices. The listener holds the target
 * only weakly and removes itself from the source once the target is collected. Listener identity
 * is the target list itself, so unbind can remove a binding by building a new listener for the
 * same target. A separate bidirectional mode copies whole lists in either direction whenever one
 * of them, or an extra resource, is invalidated.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import uk.wellarix.mediamagic.core.utils.MArrays;

public class ListContentBinding<E,F> implements ListChangeListener<E>, WeakListener {

    private final WeakReference<List<F>> listRef;

    private final Function<? super E, ? extends F> converter;


    /**
     * Fills the target from the fully converted source before listening, so the indices of later
     * changes line up; an observable target gets a single setAll change instead of a clear
     * followed by an add.
     */
    public static final <A,B> void bind(List<B> target, ObservableList<? extends A> source, Function<A,? extends B> converter) {

        ListContentBinding<A, B> listener = new ListContentBinding<>(target, converter);

        if (target instanceof ObservableList) {
            ((ObservableList<B>)target).setAll(listener.convert(source));
        } else {
            target.clear();
            target.addAll(listener.convert(source));
        }
        source.addListener(listener);
    }


    public static final <A,B> void unbind(List<B> target,
                                          ObservableList<A> source) {
        // The throwaway listener with a null converter never runs; it only has to equal the
        // registered one, and equals compares the two by target list identity.
        source.removeListener(new ListContentBinding<>(target, null));
    }

    public static final <A,B> void bindBidirectional(final ObservableList<B> source,
                                                 final ObservableList<A> target,
                                                 final Function<? super A, B> forward,
                                                 final Function<B,? extends A> backward,
                                                 Observable... resources) {

        InvalidationListener invalidated = new InvalidationListener() {
            @Override
            public void invalidated(Observable o) {
                // A change in the first parameter rebuilds the second through backward and drops
                // null results; a change in the second rebuilds the first through forward without
                // filtering; any other resource repeats the first-to-second copy.
                if (o == source) {
                    target.setAll(source.stream().map(backward).filter(x -> x != null).collect(Collectors.toList()));
                } else if (o == target) {
                    source.setAll(target.stream().map(forward).collect(Collectors.toList()));
                } else {
                    target.setAll(source.stream().map(backward).filter(x -> x != null).collect(Collectors.toList()));
                }
            }
        };

        // Target, source and any resources are all handed to BindUtils.addNonRecursive with the
        // same listener; more than one resource needs the arrays joined with MArrays.concat.
        if (resources.length == 0) {
            BindUtils.addNonRecursive(invalidated, target, source);
        } else if (resources.length == 1) {
            BindUtils.addNonRecursive(invalidated, target, source, resources[0]);
        } else {
            BindUtils.addNonRecursive(invalidated, MArrays.concat(new Observable[][]{{target, source}, resources}));
        }
    }


    public ListContentBinding(List<F> list, Function<? super E, ? extends F> converter) {
        this.listRef = new WeakReference<List<F>>(list);
        this.converter = converter;
    }


    public List<F> convert(List<? extends E> in) {
        return in.stream().map(converter).collect(Collectors.toList());
    }

    @Override
    public void onChanged(Change<? extends E> change) {
        List<F> list = listRef.get();
        if (list == null) {
            change.getList().removeListener(this);
        } else {
            while (change.next()) {
                if (change.wasPermutated()) {
                    // For a permutation the range from to to is replaced by freshly converted
                    // elements read from the source, which are already in their new order.
                    list.subList(change.getFrom(), change.getTo()).clear();
                    list.addAll(change.getFrom(), convert(change.getList().subList(change.getFrom(), change.getTo())));
                } else {
                    // Removal goes before addition: a replacement at index 2 with 2 removed and 3
                    // added first clears target positions 2 and 3, then inserts the 3 converted
                    // elements at 2.
                    if (change.wasRemoved()) {
                        list.subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
                    }
                    if (change.wasAdded()) {
                        list.addAll(change.getFrom(), convert(change.getAddedSubList()));
                    }
                }
            }
        }
    }

    @Override
    public boolean wasGarbageCollected() {
        return listRef.get() == null;
    }

    @Override
    public int hashCode() {
        List<F> list = listRef.get();
        // Hash and equality follow the target list, so hashCode drops to 0 once the target is
        // collected and a collected listener equals only itself.
        return list == null ? 0 : list.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        List<F> list1 = listRef.get();
        if (list1 == null) return false;
        if (obj instanceof ListContentBinding) {
            ListContentBinding<?,?> other = (ListContentBinding)obj;
            List<?> list2 = other.listRef.get();
            return list1 == list2;
        }
        return false;
    }
}
