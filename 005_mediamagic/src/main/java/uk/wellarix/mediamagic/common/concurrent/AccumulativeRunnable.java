package uk.wellarix.mediamagic.common.concurrent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Collects arguments added until it runs, then runs once with all of them. The first add after a run
 * submits it to the executor.
 */
public abstract class AccumulativeRunnable<T> implements Runnable {

    private final Executor executor;
    private List<T> arguments = null;

    public AccumulativeRunnable(Executor executor) {
        this.executor = executor;
    }

    /**
     * Runs with the arguments added since the last run.
     */
    protected abstract void run(List<T> args);

    @Override
    public final void run() {
        // A run without a prior add gets null.
        run(flush());
    }

    @SafeVarargs
    public final synchronized void add(T... args) {
        // A null list means no run is pending. The first add creates the list and submits once;
        // later adds join the pending list.
        boolean submitted = true;
        if (arguments == null) {
            submitted = false;
            arguments = new ArrayList<>();
        }
        Collections.addAll(arguments, args);
        if (!submitted) {
            submit();
        }
    }

    /**
     * Hands this to the executor; subclasses may submit it another way.
     */
    protected void submit() {
        executor.execute(this);
    }

    /**
     * Taking the list and clearing it under the lock makes the next add submit a new run.
     */
    private synchronized List<T> flush() {
        List<T> list = arguments;
        arguments = null;
        return list;
    }
}
