/*
 * Hands out at most max pooled objects, each wrapped so that closing the wrapper returns it.
 * Callers wait on the pool's monitor until an object is free, and new objects come from the
 * supplier only while fewer than max exist. Objects move between the locked and unlocked lists and
 * never leave the pool; each release wakes one waiting caller.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ObjectPool<T> {

    final List<Wrap> locked   = new ArrayList<>();
    final List<Wrap> unlocked = new ArrayList<>();
    final Supplier<T> generator;
    final int max;

    public ObjectPool(int max, Supplier<T> generator) {
        this.generator = generator;
        this.max = max;
    }
    public Wrap createAndLock(){
        Wrap n = new Wrap(generator.get());
        locked.add(n);
        return n;
    }

    public synchronized Wrap get() throws InterruptedException {
        // With max 2 and both objects checked out, a third caller skips creation and waits until
        // one is released.
        if (unlocked.size() <= 0 && unlocked.size() + locked.size() < max) {
            return createAndLock();
        } else {
            while (unlocked.size() <= 0) wait();
            return lock(unlocked.get(0));
        }
    }
    public synchronized Wrap get(int timeout) throws InterruptedException {
        if (unlocked.size() <= 0 && unlocked.size() + locked.size() < max) {
            return createAndLock();
        } else {
            // The timeout is in milliseconds. Remaining time is recomputed after each wakeup, and
            // null is returned once it runs out.
            long deadline = System.currentTimeMillis() + timeout;
            while (unlocked.size() <= 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) return null;
                wait(remaining);
            }
            return lock(unlocked.get(0));
        }
    }
    public synchronized Wrap lock(Wrap o) {
        unlocked.remove(o);
        locked.add(o);
        return o;
    }

    public synchronized void release(Wrap o) {
        locked.remove(o);
        unlocked.add(o);
        notify();
    }

    public class Wrap implements AutoCloseable {
        final T obj;
        public Wrap(T obj) {
            this.obj = obj;
        }
        public T get() {return obj;}

        @Override
        public void close() {
            release(this);
        }
    }



}
