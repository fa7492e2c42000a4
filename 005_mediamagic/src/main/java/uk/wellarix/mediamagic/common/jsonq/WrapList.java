/*
 * Presents a List<E> as a List<F> view, converting each element through wrap on every read without
 * copying. Writes are converted back through unwrap and applied straight to the backing list, so
 * changes show on both sides. With unwrap null, set, add and remove all throw
 * UnsupportedOperationException, leaving a read-only view.
 */
package uk.wellarix.mediamagic.common.jsonq;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

public class WrapList<E, F> extends AbstractList<F> {
    final private Function<E, F> wrap;
    final private Function<F, E> unwrap; //Optional, required if using add
    final private List<E> backingList;
    
    public WrapList(Function<E, F> wrap, Function<F, E> unwrap, List<E> backingList) {
        this.wrap = wrap;
        this.unwrap = unwrap;
        this.backingList = backingList;
    }
    
    @Override
    public F get(int index) {
        return wrap.apply(backingList.get(index));
    }
    
    @Override
    public int size() {
        return backingList.size();
    }
    
    @Override
    public F set(int index, F element) {
        if (unwrap == null) {
            throw new UnsupportedOperationException();
        }
        // Returns the displaced element re-wrapped, since List.set must hand back the previous
        // value.
        return wrap.apply(backingList.set(index, unwrap.apply(element)));
    }
    
    @Override
    public void add(int index, F element) {
        if (unwrap == null) {
            throw new UnsupportedOperationException();
        }
        backingList.add(index, unwrap.apply(element));
    }
    
    @Override
    public F remove(int index) {
        if (unwrap == null) {
            // AbstractList's own remove throws UnsupportedOperationException.
            return super.remove(index);
        } else {
            return wrap.apply(backingList.remove(index));
        }
    }
}
