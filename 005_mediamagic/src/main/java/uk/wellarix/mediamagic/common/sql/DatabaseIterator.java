package uk.wellarix.mediamagic.common.sql;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An {@link Iterator} used for iterating through result sets from the database
 * where there are too many rows to load them all at once.
 *
 *
 */
public class DatabaseIterator<T> implements Iterator<T> {

    protected final int pageSize;
    private List<T> currentBatch;
    private int cursor = 0;
    private int offset = 0;
    private boolean dbExhausted = false;

    private final QueryFactory<T> queryFactory;

    /** @param pageSize
     *            The number of rows to be fetched from the database at a time.
     */
    public DatabaseIterator(int pageSize, QueryFactory<T> queryFactory) {
        Objects.requireNonNull(queryFactory, "Query factory must not be null!");

        this.pageSize = pageSize;
        this.queryFactory = queryFactory;
        // The first page is fetched inside the constructor. An overriding queryDatabase therefore
        // runs before any subclass fields are set and must not depend on them.
        fetchNextBatch();
    }

    private void fetchNextBatch() {
        try {
            currentBatch = queryDatabase(offset, pageSize);
            if (currentBatch == null) {
                throw new NullPointerException("queryDatabase cannot return null");
            }
        }
        catch (Exception e) {
            // Both checked exceptions and a null result reach the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        // A short page marks the end of the data. Only a full page moves the offset on, so with
        // pageSize 50, offsets go 0, 50, 100 until a page holds fewer than 50 rows.
        if (currentBatch.size() < pageSize) {
            dbExhausted = true;
        }
        else {
            offset += pageSize; // Only increment if we likely have more pages
        }
        cursor = 0;
    }

    @Override
    public boolean hasNext() {
        if (currentBatch != null && cursor < currentBatch.size()) {
            return true;
        }
        if (dbExhausted) {
            return false;
        }

        // This is reached only after a full page has been consumed. If the row count is an exact
        // multiple of pageSize, this last fetch returns an empty list and iteration stops.
        fetchNextBatch();
        return !currentBatch.isEmpty();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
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

        // When cursor is 0 the caller receives the queried list itself. Otherwise it receives a
        // view backed by that list.
        List<T> remaining = cursor == 0 ? currentBatch : currentBatch.subList(cursor, currentBatch.size());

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
    protected List<T> queryDatabase(int offset, int limit) throws Exception {
        return queryFactory.queryDatabase(offset, limit);
    }

    /** @return An {@link Iterator} that produces pages of data. */
    public Iterator<List<T>> asPages() {
        return new Iterator<List<T>>() {
            @Override
            public boolean hasNext() {
                return DatabaseIterator.this.hasNext();
            }

            @Override
            public List<T> next() {
                return nextBatch();
            }
        };
    }

    /**
     * Supplies each page. It must return a non-null list and may return an empty one.
     */
    public interface QueryFactory<T> {
        public List<T> queryDatabase(int offset, int limit) throws Exception;
    }
}
