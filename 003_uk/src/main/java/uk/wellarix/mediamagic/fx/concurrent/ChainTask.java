/*
 * Runs a sequence of steps in order, each step receiving the previous step's result and returning
 * the value handed to the next. Builder methods append a Link holding the step and the thread it
 * should run on, then return the same object recast to the new result type, so every reference to
 * it shares one growing list. call() walks that list once: background steps run on the calling
 * thread, while UI steps are passed to the JavaFX application thread and the caller waits for
 * them. A StopChainException thrown by any step ends the run with a null result.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;

public class ChainTask<T> implements Callable<T> {
    /**
     * Chooses where execute runs a link: UI goes through Platform.runLater, and Background runs
     * directly on the thread that called call().
     */
    enum ThreadType {
        UI, Background
    }

    /**
     * Holds the links in the order they were added; call() runs them front to back, and the first
     * link receives null as its input.
     */
    final List<Link> chain;

    @FunctionalInterface
    public static interface Chainable<P, R> {
        R chain(final Progress p, final P param) throws Exception;
    }

    public ChainTask() {
        this.chain = new ArrayList<>();
    }

    /**
     * Uses the given list as is, so links added afterwards go into that same list.
     */
    protected ChainTask(List<Link> chain) {
        this.chain = chain;
    }

    /**
     * Appends the link and returns this same object cast to ChainTask<R>; the cast is unchecked,
     * so the type parameter only reflects the result type of the last link added.
     */
    protected <R> ChainTask<R> addLink(final ThreadType t, final Chainable<T, R> link) {
        chain.add(new Link(t, link));
        return (ChainTask<R>) this;
    }

    public int linkNumber() {
        return chain.size();
    }

    /**
     * Runnable and Consumer style steps yield null, so the next link receives null as its input.
     */
    protected ChainTask<Void> add(final ThreadType t, final Runnable r) {
        return addLink(t, (p, a) -> {
            r.run();
            return null;
        });
    }

    protected <R> ChainTask<R> add(final ThreadType t, final Callable<R> r) {
        return addLink(t, (p, a) -> {
            return r.call();
        });
    }

    protected <R> ChainTask<R> add(final ThreadType t, final CallableFunc<T, R> r) {
        return addLink(t, (p, a) -> {
            return r.call(a);
        });
    }

    protected ChainTask<Void> add(final ThreadType t, final CallableConsumer<T> r) {
        return addLink(t, (p, a) -> {
            r.call(a);
            return null;
        });
    }

    protected <R> ChainTask<R> add(final ThreadType t, final Function<T, R> r) {
        return addLink(t, (p, a) -> {
            return r.apply(a);
        });
    }

    protected <R> ChainTask<R> add(final ThreadType t, final BiFunction<Progress, T, R> r) {
        return addLink(t, (p, a) -> r.apply(p, a));
    }

    protected ChainTask<Void> add(final ThreadType t, final Consumer<T> r) {
        return addLink(t, (p, a) -> {
            r.accept(a);
            return null;
        });
    }

    protected ChainTask<Void> add(final ThreadType t, final BiConsumer<Progress, T> r) {
        return addLink(t, (p, a) -> {
            r.accept(p, a);
            return null;
        });
    }

    protected <R> ChainTask<R> add(final ThreadType t, final Supplier<R> r) {
        return addLink(t, (p, a) -> {
            return r.get();
        });
    }

    public static class StopChainException extends Exception {
        private static final long serialVersionUID = -6385301724325305047L;

        public StopChainException(String message) {
            super(message);
        }

    }

    /**
     * Passes the value through unchanged when the test is false; when it is true, the thrown
     * StopChainException makes call() return null.
     */
    public ChainTask<T> stopIf(Predicate<T> test) {
        return addLink(ThreadType.Background, (p, a) -> {
            if (test.test(a)) {
                throw new StopChainException(linkNumber() + " : Stop on " + a + " false");
            }
            return a;
        });
    }

    public ChainTask<T> stopIfNull() {
        return addLink(ThreadType.Background, (p, a) -> {
            if (a == null) {
                throw new StopChainException("Stop on null in link " + linkNumber());
            }
            return a;
        });
    }

    public <R> ChainTask<R> getOnUI(final Function<T, R> r) {
        return add(ThreadType.UI, r);
    }

    public <R> ChainTask<R> uiFunc(final BiFunction<Progress, T, R> r) {
        return add(ThreadType.UI, r);
    }

    public ChainTask<Void> ui(final Consumer<T> r) {
        return add(ThreadType.UI, r);
    }

    public ChainTask<Void> ui(final BiConsumer<Progress, T> r) {
        return add(ThreadType.UI, r);
    }

    public <R> ChainTask<R> ui(final Supplier<R> r) {
        return add(ThreadType.UI, r);
    }

    public interface CallableFunc<P, R> {
        R call(P p) throws Exception;
    }

    public interface CallableConsumer<P> {
        void call(P p) throws Exception;
    }

    public <R> ChainTask<R> thread(final Callable<R> r) {
        return add(ThreadType.Background, r);
    }

    public <R> ChainTask<R> thread(final CallableFunc<T, R> r) {
        return add(ThreadType.Background, r);
    }

    public ChainTask<Void> consumeOnThread(final CallableConsumer<T> r) {
        return add(ThreadType.Background, r);
    }

    public <R> ChainTask<R> thread(final Chainable<T, R> r) {
        return addLink(ThreadType.Background, r);
    }

    private static class Link {
        final ThreadType type;
        final Chainable<?, ?> function;

        public Link(ThreadType type, Chainable<?, ?> function) {
            this.type = type;
            this.function = function;
        }

    }

    /**
     * Wraps the link in a FutureTask so that both thread types report results and exceptions the
     * same way: get() returns the value, or throws an ExecutionException holding whatever the step
     * threw. For a UI link, get() blocks the calling thread until the JavaFX thread has run it.
     * Each step receives a new Progress.Null.
     */
    private Object execute(Link l, Object o) throws Exception {
        @SuppressWarnings("unchecked")
        Chainable<Object, Object> f = (Chainable<Object, Object>) l.function;
        FutureTask<Object> future = new FutureTask<>(() -> {
            return f.chain(new Progress.Null(), o);
        });
        if (l.type == ThreadType.UI) {
            Platform.runLater(future);
        } else {
            future.run();
        }
        return future.get();
    }

    /**
     * Only a StopChainException cause is swallowed; any other failure propagates as the
     * ExecutionException and the remaining links do not run. An empty chain returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T call() throws Exception {
        Object lastResult = null;
        try {
            for (Link l : chain) {
                lastResult = execute(l, lastResult);
            }
        } catch (ExecutionException e) {
            if (e.getCause() instanceof StopChainException) {
                return null; // Stop chain exception so return null
            } else {
                throw e;
            }
        }
        return (T) lastResult;
    }
}
