package uk.wellarix.mediamagic.common.sql;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * An {@link Iterator} used for iterating through result sets from the database
 * where there are too many rows to load them all at once.
 *
 * This version fetches pages of data in the background, as the current page is
 * being processed.
 *
 */
public abstract class AsyncDatabaseIterator<T> implements Iterator<T> {

    private final int pageSize;
    private List<T> currentBatch = null;
    private CompletableFuture<List<T>> nextBatchFuture;
    private int cursor = 0;
    private int offset = 0;
    private boolean dbExhausted = false;

    /** @param pageSize
     *            The number of rows to be fetched from the database at a time.
     */
    public AsyncDatabaseIterator(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Reads the offset before advancing it, so each scheduled fetch gets its own page even if the
     * next fetch is scheduled before this one runs. With pageSize 100 the fetches use offsets 0,
     * 100, 200 and so on.
     */
    private CompletableFuture<List<T>> triggerFetch() {
        var fetchOffset = offset;
        offset += pageSize;

        // No executor is passed, so the query runs on the common fork-join pool. Any failure is
        // wrapped and comes back out of hasNext() as an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<T> l = queryDatabase(fetchOffset, pageSize);
                if (l == null) {
                    throw new NullPointerException("queryDatabase cannot return null here");
                }
                return l;
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public boolean hasNext() {
        // First, check if we have items in our current batch.
        if (currentBatch != null && cursor < currentBatch.size()) {
            return true;
        }

        // If the DB signaled an end in a previous call, stop immediately.
        if (dbExhausted) {
            return false;
        }

        try {
            // Start the first fetch lazily, once the subclass is fully constructed.
            if (nextBatchFuture == null) {
                nextBatchFuture = triggerFetch();
            }

            // Wait for the background prefetch to complete.
            currentBatch = nextBatchFuture.get();
            cursor = 0;

            // If this fetch didn't fill a full page, the DB is empty after this.
            if (currentBatch.size() < pageSize) {
                dbExhausted = true;
                nextBatchFuture = null; // Stop further triggers
            }
            else {
                // Trigger the next background fetch immediately!
                nextBatchFuture = triggerFetch();
            }

            return !currentBatch.isEmpty();
        }
        catch (InterruptedException | ExecutionException e) {
            // A query failure and an interruption while waiting both reach the caller as this
            // unchecked exception.
            throw new RuntimeException("Database fetch failed", e);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // hasNext() loads the next page when needed, so cursor is always inside currentBatch here.
        return currentBatch.get(cursor++);
    }

    /**
     * Returns the rest of the current batch of results, using
     * {@link List#subList(int, int)} if {@link #next()} has already been called.
     *
     * @return Either the result set as returned previously by
     *         {@link #queryDatabase(int, int)} or a subset if {@link #next()}
     *         has already been called.
     * @throws NoSuchElementException
     *             If there is no data.
     */
    public List<T> nextBatch() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more data in database.");
        }

        List<T> remaining;
        // The list returned is the same one queryDatabase gave, and a subList is a view backed by
        // it.
        if (cursor == 0) {
            // Return the whole batch if no items were consumed via next()
            remaining = currentBatch;
        }
        else {
            remaining = currentBatch.subList(cursor, currentBatch.size());
        }

        // Move cursor to end so hasNext() triggers the next database page
        cursor = currentBatch.size();
        return remaining;
    }

    /**
     * This method must fetch a batch of results from the database using
     *
     * <pre>
     * LIMIT limit OFFSET offset
     * </pre>
     *
     * For example:
     *
     * <pre>
     * <code>
     * select count(*) from cars limit 100 offset 100;
     * </code>
     * </pre>
     *
     * @param offset
     *            The position to start fetching data from.
     * @param limit
     *            As specified in the constructor, how many rows to fetch at a
     *            time.
     * @return A list of type <code>T</code>. Must be non-null - though can be
     *         empty.
     */
    protected abstract List<T> queryDatabase(int offset, int limit) throws Exception;

    /** @return An {@link Iterator} that produces pages of data. */
    public Iterator<List<T>> asPages() {
        // The page iterator shares the cursor with this iterator. If next() has already been
        // called, the first page returned holds only the rows that were not consumed.
        return new Iterator<List<T>>() {
            @Override
            public boolean hasNext() {
                return AsyncDatabaseIterator.this.hasNext();
            }

            @Override
            public List<T> next() {
                return nextBatch();
            }
        };
    }
}
