package uk.wellarix.mediamagic.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.common.util.MCollectionsBase;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetRow;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.data.DataSetIterable;
import uk.wellarix.mediamagic.data.DataSetSpliterator;
import uk.wellarix.mediamagic.data.DataUtils;

/**
 * Contains methods for allowing streams to be taken from DataSets.
 */
public class DataSetStream {

    /**
     * Every row is added with the metadata of the first row. An empty stream gives
     * DataUtils.getEmptyDataSet() rather than a new set.
     */
    public Collector<DataSetRow, ?, DataSet> toDataSet() {
        return Collectors.collectingAndThen(Collectors.toList(), l -> {
            if (l.isEmpty()) return DataUtils.getEmptyDataSet();
            final DataSetRow r = l.get(0);
            final ArrayDataSet ds = ArrayDataSet.of(r.getMetaData());
            l.forEach(ds::addRow);
            return ds;
        });
    }

    /**
     * Wrappers give their own lock, and any other object is its own lock. All the loops below
     * synchronise on this value.
     */
    public static Object getLock(final Object o) {
        return (o instanceof DataSetWrapper) ? ((DataSetWrapper) o).getLock() : o;
    }

    public static Iterable<DataSetRow> asIterable(final DataSet ds) {
        return asIterable(ds, DataSetRow.Row::new);
    }

    public static <D extends DataSet, T extends DataSetRow> Iterable<T> asIterable(final D ds,
            final DataSetSpliterator.RowBuilder<D, T> gen) {
        return new DataSetIterable<>(ds, gen);
    }

    public static Stream<DataSetRow> asStream(final DataSet ds) {
        return StreamSupport.stream(new DataSetSpliterator<>(ds, DataSetRow.Row::new), false);
    }

    public static <D extends DataSet, T> Stream<T> asStream(final D ds, final DataSetSpliterator.RowFunction<D, T> gen) {
        return StreamSupport.stream(new DataSetSpliterator<>(ds, gen), false);
    }

    public static <DS extends DataSet> Predicate<DS> validRow(final int row) {
        return ds -> uk.wellarix.mediamagic.core.utils.DataUtils.isValidRow(row, ds);
    }

    /**
     * Performs a check for each row in ds. Uses something like allMatch to determine whether a function returns true
     * for every row of ds. Terminates immediately if any false result found.
     *
     * @return true if for every row in ds the function test returns true
     */
    public static <DS extends DataSet> boolean check(final DS ds, final DataSetSpliterator.RowPredicate<DS> test) {
        final int rows = ds.getRowCount();
        // No rows means the check passes, as with allMatch on an empty stream.
        if (rows <= 0) return true;
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) if (!test.test(ds, row)) return false;
            return true;
        }
    }

    /**
     * Performs a check for each row in 'rows' where 'rows' is a list of ints. Uses something like allMatch to determine
     * whether a function returns true for every row of rows in ds. Terminates immediately if any false result found.
     *
     * @return true if for every row in 'rows' the function test returns true when applied to ds
     */
    public static <DS extends DataSet> boolean check(final DS ds, final List<Integer> rows,
            final DataSetSpliterator.RowPredicate<DS> test) {
        // An empty list passes. Row indexes are handed to test as given and are not checked
        // against the row count.
        if (rows.isEmpty()) return true;
        synchronized (getLock(ds)) {
            for (final Integer r : rows)
                if (!test.test(ds, r)) return false;
            return true;
        }
    }

    public static final void forEach(final DataSet ds, final Consumer<DataSetRow> closure) {
        if (ds == null) return;
        final DataSetSpliterator<DataSet, DataSetRow> s = new DataSetSpliterator<>(ds, DataSetRow.Row::new);
        s.forEachRemaining(closure);
    }

    /**
     * Evaluates ds using the extractor and sums the non-null values.
     *
     * @param test
     *            only rows that match this will be used.
     * @param extractor
     *            the extractor.
     * @return the total of each row using extractor
     */
    public static <DS extends DataSet> BigDecimal total(final DS ds, final DataSetSpliterator.RowPredicate<DS> test,
            final DataSetSpliterator.RowFunction<DS, BigDecimal> extractor) {
        // Rows that fail test, and null values, are left out. For example 1.50, null and 2.25
        // total 3.75.
        if (ds == null) return BigDecimal.ZERO;
        final int rows = ds.getRowCount();
        if (rows <= 0) return BigDecimal.ZERO;
        BigDecimal reduction = BigDecimal.ZERO;
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                if (test.test(ds, row)) {
                    final BigDecimal value = extractor.apply(ds, row);
                    if (value != null) {
                        reduction = reduction.add(value);
                    }
                }
            }
        }
        return reduction;
    }

    /**
     * Evaluates ds using the extractor and reduces this using the accumulator.
     *
     * @return the reduction of each row using extractor
     */
    public static final <A, U, D extends DataSet> A reduce(final D ds, final A identity,
            final DataSetSpliterator.RowFunction<D, U> extractor, final BiFunction<A, U, A> accumulator) {
        // Returns identity when ds is null or empty. Null extracted values are skipped, so the
        // accumulator never receives null.
        if (ds == null) return identity;
        final int rows = ds.getRowCount();
        if (rows <= 0) return identity;
        A reduction = identity;
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                final U value = extractor.apply(ds, row);
                if (value != null) {
                    reduction = accumulator.apply(reduction, value);
                }
            }
        }
        return reduction;
    }

    /**
     * Evaluates each row of ds listed in rows using the extractor and reduces this using the accumulator.
     *
     * @return the reduction of each row using extractor
     */
    public static final <A, U, D extends DataSet> A reduce(final D ds, final List<Integer> rows, final A identity,
            final BiFunction<D, Integer, U> extractor, final BiFunction<A, U, A> accumulator) {
        // The listed rows are visited in list order. They are not checked against rowCount.
        if (ds == null) return identity;
        final int rowCount = ds.getRowCount();
        if (rowCount <= 0) return identity;
        if (rows.size() == 0) return identity;
        A reduction = identity;
        synchronized (getLock(ds)) {
            for (final Integer integer : rows) {
                final int row = integer;
                final U value = extractor.apply(ds, row);
                if (value != null) {
                    reduction = accumulator.apply(reduction, value);
                }
            }
        }
        return reduction;
    }

    /**
     * Evaluates ds using the extractor and reduces this using the IntBinaryOperator accumulator.
     *
     * @return the reduction of each row using extractor
     */
    public static final <D extends DataSet> int intReduce(final D ds, final int identity,
            final DataSetSpliterator.RowFunction<D, Integer> extractor, final IntBinaryOperator accumulator) {
        if (ds == null) return identity;
        final int rows = ds.getRowCount();
        if (rows <= 0) return identity;
        int reduction = identity;
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                final Integer value = extractor.apply(ds, row);
                if (value != null) {
                    // Null values are skipped, so unboxing for applyAsInt never meets null.
                    reduction = accumulator.applyAsInt(reduction, value);
                }
            }
        }
        return reduction;
    }

    public static final <D extends DataSet> void forEach(final D ds, final ObjIntConsumer<D> closure) {
        if (ds == null) return;
        final int rows = ds.getRowCount();
        if (rows <= 0) return;
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                closure.accept(ds, row);
            }
        }
    }

    /**
     * Evaluates an aggregate on ds using the extractor and collector.
     *
     * @return the result of applying the collector
     */
    public static final <A, R, T, D extends DataSet> R collect(final D ds,
            final BiFunction<D, Integer, T> extractor, final Collector<T, A, R> collector) {
        // Unlike reduce, null values are passed to the accumulator. An empty or null ds still goes
        // through the finisher.
        final A acc = collector.supplier().get();
        if (ds == null) return collector.finisher().apply(acc);
        final int rows = ds.getRowCount();
        if (rows <= 0) return collector.finisher().apply(acc);
        synchronized (getLock(ds)) {
            final BiConsumer<A, T> accumulator = collector.accumulator();
            for (int row = 0; row < rows; row++) {
                final T value = extractor.apply(ds, row);
                accumulator.accept(acc, value);
            }
        }
        return collector.finisher().apply(acc);
    }

    /**
     * Evaluates the first row for which the predicate 'test' returns true. If no rows pass the predicate then nothing
     * is returned.
     */
    public static final <D extends DataSet> Optional<Integer> findFirst(final D ds,
            final DataSetSpliterator.RowPredicate<D> test) {
        if (ds == null) return Optional.empty();
        final int rows = ds.getRowCount();
        if (rows <= 0) return Optional.empty();
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                // The result is the row index, not the row's value.
                if (test.test(ds, row)) return Optional.of(row);
            }
        }
        return Optional.empty();
    }

    /**
     * Generates a list of the evaluations of each row of ds.
     *
     * @param ds
     *            the ds whose contents will be evaluated.
     * @param closure
     *            used to evaluator each row of ds.
     * @return the list of evaluated rows
     */
    public static final <R, D extends DataSet> List<R> collectAsList(final D ds,
            final DataSetSpliterator.RowFunction<D, R> closure) {
        // Null results are dropped, so the list can be shorter than the row count and its
        // positions need not match row indexes. The list is immutable when ds is null and mutable
        // otherwise.
        if (ds == null) return Collections.emptyList();
        final List<R> l = new ArrayList<>();
        final int rows = ds.getRowCount();
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                final R r = closure.apply(ds, row);
                if (r != null) l.add(r);
            }
        }
        return l;
    }

    /**
     * Generates a list of the evaluations of each row of ds.
     *
     * @param ds
     *            the ds whose contents will be evaluated.
     * @param closure
     *            used to evaluator each row of ds.
     * @return the list of evaluated rows
     */
    public static final <R, D extends DataSet> List<R> collectAsList(final D ds, final List<Integer> rows,
            final DataSetSpliterator.RowFunction<? super D, R> closure) {
        if (ds == null) return Collections.emptyList();
        final List<R> l = new ArrayList<>();
        synchronized (getLock(ds)) {
            for (final Integer integer : rows) {
                final int row = integer;
                final R r = closure.apply(ds, row);
                if (r != null) l.add(r);
            }
        }
        return l;
    }

    /**
     * Generates a set of the evaluations of each row of ds.
     *
     * @param ds
     *            the ds whose contents will be evaluated.
     * @param closure
     *            used to evaluator each row of ds.
     * @return the set of evaluated rows
     */
    public static final <R, D extends DataSet> Set<R> collectAsSet(final D ds,
            final DataSetSpliterator.RowFunction<D, R> closure) {
        if (ds == null) return Collections.emptySet();
        // Equal results collapse into one entry, and nulls are dropped.
        final Set<R> l = new HashSet<>();
        final int rows = ds.getRowCount();
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                final R r = closure.apply(ds, row);
                if (r != null) l.add(r);
            }
        }
        return l;
    }

    /**
     * Generates a Map from each row of ds.
     *
     * @param ds
     *            the ds whose contents will be evaluated.
     * @param key
     *            used to evaluate the key for each row of ds.
     * @param value
     *            used to evaluate the value for each row of ds.
     * @return the map of the evaluated rows
     */
    public static final <K, V, D extends DataSet> Map<K, V> collectAsMap(final D ds,
            final DataSetSpliterator.RowFunction<D, K> key, final DataSetSpliterator.RowFunction<D, V> value) {
        // The map is immutable when ds is null or empty. Rows with a null key or value are
        // skipped, and a later row replaces an earlier one with the same key.
        if (ds == null || ds.getRowCount() == 0) return Collections.emptyMap();
        final Map<K, V> m = new HashMap<>();
        final int rows = ds.getRowCount();
        synchronized (getLock(ds)) {
            for (int row = 0; row < rows; row++) {
                final K k = key.apply(ds, row);
                final V v = value.apply(ds, row);
                if (v != null && k != null) {
                    m.put(k, v);
                }
            }
        }
        return m;
    }

    /**
     * Generates a Map from each row of ds in List rows.
     *
     * @param ds
     *            the ds whose contents will be evaluated.
     * @param rows
     *            the rows to be evaluated
     * @param key
     *            used to evaluate the key for each row of ds.
     * @param value
     *            used to evaluate the value for each row of ds.
     * @return the map of the evaluated rows
     */
    public static final <K, V, D extends DataSet> Map<K, V> collectAsMap(final D ds, final List<Integer> rows,
            final DataSetSpliterator.RowFunction<D, K> key, final DataSetSpliterator.RowFunction<D, V> value) {
        if (ds == null || ds.getRowCount() == 0) return Collections.emptyMap();
        final Map<K, V> m = new HashMap<>();
        synchronized (getLock(ds)) {
            for (final Integer integer : rows) {
                final int row = integer;
                final K k = key.apply(ds, row);
                final V v = value.apply(ds, row);
                if (v != null && k != null) {
                    m.put(k, v);
                }
            }
        }
        return m;
    }

    /**
     * Captures the data for a row in an object array.
     */
    public static final Object[] rowAsArray(final DataSet ds, final int row) {
        // Values follow the order of the metadata columns. No lock is taken here.
        final Object[] data = new Object[ds.getMetaData().getColumnCount()];
        final String[] cols = ds.getMetaData().getColumns();
        for (int i = 0; i < cols.length; i++) {
            data[i] = ds.getValueAt(row, cols[i]);
        }
        return data;
    }

    /**
     * Generates two lists, one of which is the for which pred evaluated to true, the other false for ds.
     *
     * @param ds
     *            the ds to subdivide
     * @param pred
     *            the predicate to use
     * @param closure
     *            used to evaluate each row of ds before the predicate is applied.
     * @return the partition
     */
    public static final <R, D extends DataSet> Map<Boolean, List<R>> partition(final D ds, final Predicate<R> pred,
            final DataSetSpliterator.RowFunction<D, R> closure) {
        // The closure runs on every row and its result goes to pred even when it is null.
        if (ds == null || ds.getRowCount() <= 0) return MCollectionsBase.createPartition(Collections.emptyList(),
                Collections.emptyList());
        final List<R> forTrue = new ArrayList<>();
        final List<R> forFalse = new ArrayList<>();
        synchronized (getLock(ds)) {
            final int rows = ds.getRowCount();
            for (int row = 0; row < rows; row++) {
                final R r = closure.apply(ds, row);
                if (pred.test(r)) {
                    forTrue.add(r);
                } else {
                    forFalse.add(r);
                }
            }
        }
        return MCollectionsBase.createPartition(forTrue, forFalse);
    }

    /**
     * Generates a list of the evaluations of each row of ds. That passed the predicate pred
     *
     * @param ds
     *            the ds whose contents will be filtered.
     * @param closure
     *            used to evaluator each row of ds.
     * @return the list
     */
    public static final <R, D extends DataSet> List<R> filter(final D ds,
            final DataSetSpliterator.RowFunction<D, R> closure, final Predicate<R> pred) {
        if (ds == null || ds.getRowCount() <= 0) return Collections.emptyList();
        final List<R> forTrue = new ArrayList<>();
        synchronized (getLock(ds)) {
            final int rows = ds.getRowCount();
            for (int row = 0; row < rows; row++) {
                // The closure runs on every row before pred is tested.
                final R r = closure.apply(ds, row);
                if (pred.test(r)) {
                    forTrue.add(r);
                }
            }
        }
        return forTrue;
    }

    /**
     * Generates a list of the evaluations of each row of ds. That passed the predicate pred
     *
     * @param ds
     *            the ds whose contents will be filtered.
     * @param closure
     *            used to evaluator each row of ds.
     * @return the list
     */
    public static final <R, D extends DataSet> List<R> filter(final D ds, final DataSetSpliterator.RowPredicate<D> pred,
            final DataSetSpliterator.RowFunction<D, R> closure) {
        if (ds == null || ds.getRowCount() <= 0) return Collections.emptyList();
        final List<R> forTrue = new ArrayList<>();
        synchronized (getLock(ds)) {
            final int rows = ds.getRowCount();
            for (int row = 0; row < rows; row++) {
                // Here the predicate runs first, so the closure sees only matching rows. Null
                // results are kept.
                if (pred.test(ds, row)) {
                    final R r = closure.apply(ds, row);
                    forTrue.add(r);
                }
            }
        }
        return forTrue;
    }

    public static <T> DataSetSpliterator.RowFunction<DataSet, T> createFieldNameBuilder(final Class<T> pojoClass) {
        // Fields are scanned once, and each call of the returned function reuses the map.
        final List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);
        final Map<String, Field> fieldMap = new HashMap<>();
        for (final Field f : fields) {
            f.setAccessible(true);
            final Column col = f.getAnnotation(Column.class);
            final String colName;
            // Uses the Column name if present, otherwise the field name. If two fields share a
            // name, the later one replaces the earlier.
            if (col != null && col.value() != null)
                colName = col.value();
            else
                colName = f.getName();
            fieldMap.put(colName, f);
        }
        return (ds, row) -> {
            try {
                final DataSetMetaData rsm = ds.getMetaData();
                final T pojo = ReflectUtils.newInstance(pojoClass);
                for (final String columnName : fieldMap.keySet()) {
                    // Columns the data set does not have leave the field at its default value.
                    if (rsm.columnExists(columnName)) {
                        final Field field = fieldMap.get(columnName);
                        // LocalDate fields expect java.sql.Date cell values, and LocalDateTime
                        // fields expect Timestamp values.
                        if (field.getType() == LocalDate.class) {
                            final Date date = ds.getValueAt(row, columnName);
                            field.set(pojo, date == null ? null : date.toLocalDate());
                        } else if (field.getType() == LocalDateTime.class) {
                            final Timestamp date = ds.getValueAt(row, columnName);
                            field.set(pojo, date == null ? null : date.toLocalDateTime());
                        } else {
                            field.set(pojo, ds.getValueAt(row, columnName));
                        }
                    }
                }
                return pojo;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                // Reflection failures are rethrown unchecked because RowFunction declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        };
    }

}
