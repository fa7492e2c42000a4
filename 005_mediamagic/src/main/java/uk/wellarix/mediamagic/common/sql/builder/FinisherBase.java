/*
 * Turns the ResultSet of a built query into Java values: existence checks, scalars, single rows,
 * maps, pairs, lists, records or objects, either directly or as a CompletableFuture. Each public
 * method wraps its row logic in a SQLFunction and passes it to the abstract get or getFuture,
 * which subclasses implement to run the query. Every function here moves the cursor itself, so
 * each expects the cursor to start before the first row. getOptional is the shared single-row
 * path: it advances once and wraps the result. FinisherFunction splits row mapping into a setup
 * step and a per-row FinisherConstructor.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.core.data.Pair;

public abstract class FinisherBase extends KeywordBase {
    /**
     * A Function whose apply may throw SQLException, the shape of every callback handed to get and
     * getFuture.
     */
    @FunctionalInterface
    public interface SQLFunction<T, R> {
        R apply(T r) throws SQLException;
    }

    @FunctionalInterface
    public interface SQLBiFunction<S, T, R> {
        R apply(S s, T t) throws SQLException;
    }

    /**
     * Reads one column of the current row by its 1-based position, usually a method reference such
     * as ResultSet::getString.
     */
    @FunctionalInterface
    public interface ResultSetGetter<R> {
        R apply(ResultSet r, int pos) throws SQLException;

        /**
         * Fixes the column index, turning the getter into a per-row constructor; for example at(2)
         * reads the second column of whichever row the cursor is on.
         */
        default FinisherConstructor<R> at(int index) {
            return r -> this.apply(r, index);
        }

        /**
         * A NULL read is passed on as null without calling then, so mappers never need their own
         * null check.
         */
        default <S> ResultSetGetter<S> andThen(Function<R, S> then) {
            return (r, index) -> {
                R value = this.apply(r, index);
                return (value == null ? null : then.apply(value));
            };
        }
    }

    /**
     * Builds one value from the row the cursor is on; callers advance the cursor between calls,
     * and asPairs reads both halves from the same row, so it should leave the cursor where it is.
     */
    public interface FinisherConstructor<T> {
        T newInstance(ResultSet rs) throws SQLException;
    }

    /**
     * Two-stage row mapper: setup receives the ResultSet and returns the constructor, and asPairs,
     * forEach and andThen run setup once before looping over rows with that constructor.
     */
    public interface FinisherFunction<T> extends SQLFunction<ResultSet, T> {

        /**
         * Used when a finisher is passed where a plain SQLFunction is expected, as in as(Class)
         * through getOptional; there setup and newInstance both run against the current row on
         * every call.
         */
        @Override
        default T apply(ResultSet rs) throws SQLException {
            return setup(rs).newInstance(rs);
        }

        /**
         * setup of this finisher still runs once, and for each row comp receives the row together
         * with the value this finisher built from it.
         */
        default <R> FinisherFunction<R> andThen(SQLBiFunction<ResultSet, T, R> comp) {
            final FinisherFunction<T> orig = this;
            return ro -> {
                FinisherConstructor<T> con = orig.setup(ro);
                return r -> comp.apply(r, con.newInstance(r));
            };
        }

        /**
         * Must not return null: forEach rejects a null constructor, which happens when a lambda
         * takes only the ResultSet instead of returning a second lambda.
         */
        FinisherConstructor<T> setup(ResultSet rs) throws SQLException;

    }

    public FinisherBase(KeywordBase parent) {
        super(parent);
    }

    /**
     * Runs the query on exec and completes with f's result; the asList overloads that take an
     * Executor use it.
     */
    protected abstract <T> CompletableFuture<T> getFuture(Executor exec, SQLFunction<ResultSet, T> f);

    /**
     * Runs the query and returns whatever f computes from its ResultSet; every synchronous
     * finisher in this class goes through it.
     */
    protected abstract <T> T get(SQLFunction<ResultSet, T> f) throws SQLException;

    /**
     * Advances to the first row and applies get to it; no rows and a null result both give
     * Optional.empty. Any later rows are left to get, which the scalar and row finishers use to
     * reject a second row.
     */
    final protected <T> Optional<T> getOptional(SQLFunction<ResultSet, T> get) throws SQLException {
        return get(result -> {
            if (result.next()) {
                return Optional.ofNullable(get.apply(result));
            } else {
                return Optional.empty();
            }
        });
    }

    /**
     * True when the query yields at least one row; only the cursor moves, no column is read.
     */
    public boolean exists() throws SQLException {
        return get(ResultSet::next);
    }

    /**
     * The supplier is called only when there are no rows, so the exception is built only on
     * failure.
     */
    public <T extends Throwable> void existsOrThrow(Supplier<T> exception) throws SQLException, T {
        if (!get(ResultSet::next)) {
            throw exception.get();
        }
    }

    /**
     * Runs after getOptional has moved to the first row: no rows or a SQL NULL give empty, while a
     * column count other than one or a second row throws SQLException. The cast is unchecked, so a
     * wrong T only fails where the caller uses the value.
     */
    public <T> Optional<T> asScalar() throws SQLException {
        return getOptional(r -> {
            if (r.getMetaData().getColumnCount() != 1) {
                throw new SQLException("Query should return exactly one colum, got " + r.getMetaData().getColumnCount());
            }
            @SuppressWarnings("unchecked") T t = (T) r.getObject(1);
            if (r.wasNull()) {
                t = null;
            }
            if (r.next()) {
                throw new SQLException("Query returned more than once result");
            }
            return t;
        });
    }

    /**
     * Same checks as the untyped form, with column 1 read by getter; wasNull is checked again so
     * getters of primitives, such as ResultSet::getInt returning 0 for NULL, still give empty.
     */
    public <T> Optional<T> asScalar(ResultSetGetter<T> getter) throws SQLException {
        return getOptional(r -> {
            if (r.getMetaData().getColumnCount() != 1) {
                throw new SQLException("Query should return exactly one colum, got " + r.getMetaData().getColumnCount());
            }
            T t = getter.apply(r, 1);
            if (r.wasNull()) {
                t = null;
            }
            if (r.next()) {
                throw new SQLException("Query returned more than once result");
            }
            return t;
        });
    }


    public Optional<byte[]> asBytes() throws SQLException {
        return asScalar(ResultSet::getBytes);
    }

    public Optional<String> asString() throws SQLException {
        return asScalar(ResultSet::getString);
    }

    public Optional<Boolean> asBoolean() throws SQLException {
        return asScalar(ResultSet::getBoolean);
    }

    /**
     * The column is read as text and must equal a constant name exactly: "ACTIVE" maps to e's
     * ACTIVE constant, while an unknown name makes Enum.valueOf throw IllegalArgumentException.
     */
    public <T extends Enum<T>> Optional<T> asEnum(Class<T> e) throws SQLException {
        ResultSetGetter<String> getString = ResultSet::getString;
        return asScalar(getString.andThen((String s) -> (s == null ? null : Enum.valueOf(e, s))));
    }

    public Optional<BigDecimal> asBigDecimal() throws SQLException {
        return asScalar(ResultSet::getBigDecimal);
    }

    /**
     * A NULL timestamp already gives empty, so toLocalDateTime is never called with null.
     */
    public Optional<LocalDateTime> asLocalDateTime() throws SQLException {
        return asScalar(ResultSet::getTimestamp).map(Timestamp::toLocalDateTime);
    }

    public Optional<LocalDate> asLocalDate() throws SQLException {
        return asScalar(ResultSet::getDate).map(Date::toLocalDate);
    }

    /**
     * Works on the ResultSet directly instead of through asScalar so the result can be a primitive
     * OptionalInt. wasNull is saved before the extra-row check so the NULL test stays tied to the
     * getInt read.
     */
    public OptionalInt asInt() throws SQLException {
        return get(r -> {
            if (r.getMetaData().getColumnCount() != 1) {
                throw new SQLException("Query should return exactly one colum, got " + r.getMetaData().getColumnCount());
            }
            if (!r.next()) {
                return OptionalInt.empty();
            }
            int t = r.getInt(1);
            boolean isNull = r.wasNull();
            if (r.next()) {
                throw new SQLException("Query returned more than once result");
            }
            if (isNull) {
                return OptionalInt.empty();
            } else {
                return OptionalInt.of(t);
            }
        });
    }

    public Optional<Integer> asInteger() throws SQLException {
        return asScalar(ResultSet::getInt);
    }

    /**
     * Same flow as asInt with long values; NULL and no rows both give OptionalLong.empty.
     */
    public OptionalLong asLong() throws SQLException {
        return get(r -> {
            if (r.getMetaData().getColumnCount() != 1) {
                throw new SQLException("Query should return exactly one colum, got " + r.getMetaData().getColumnCount());
            }
            if (!r.next()) {
                return OptionalLong.empty();
            }
            long t = r.getLong(1);
            boolean isNull = r.wasNull();
            if (r.next()) {
                throw new SQLException("Query returned more than once result");
            }
            if (isNull) {
                return OptionalLong.empty();
            } else {
                return OptionalLong.of(t);
            }
        });
    }

    /**
     * Reads only the first row and keys each column by the enum constant named exactly like the
     * column. ARRAY columns are unwrapped into Java arrays and freed, and a NULL array leaves its
     * key absent. No rows give an immutable empty map.
     */
    public <E extends Enum<E>> Map<E, Object> asRowMap(Class<E> enumType) throws SQLException {
        return get(rs -> {
            if (rs.next()) {
                ResultSetMetaData rsm = rs.getMetaData();
                int colCount = rsm.getColumnCount();
                EnumMap<E, Object> result = new EnumMap<>(enumType);
                for (int col = 1; col <= colCount; col++) {
                    if (rsm.getColumnType(col) == Types.ARRAY) {
                        Array array = rs.getArray(col);
                        if (array != null) {
                            result.put(Enum.valueOf(enumType, rsm.getColumnName(col)), array.getArray());
                            array.free();
                        }
                    } else {
                        result.put(Enum.valueOf(enumType, rsm.getColumnName(col)), rs.getObject(col));
                    }
                }
                return result;
            } else {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * Copies the single row from 1-based JDBC columns into a 0-based array, so column 1 lands in
     * result[0]. A NULL ARRAY column stays null, and a second row throws.
     */
    public Optional<Object[]> asRow() throws SQLException {
        return getOptional(rs -> {
            ResultSetMetaData rsm = rs.getMetaData();
            int colCount = rsm.getColumnCount();
            Object[] result = new Object[colCount];
            for (int col = 0; col < colCount; col++) {
                if (rsm.getColumnType(col + 1) == Types.ARRAY) {
                    Array array = rs.getArray(col + 1);
                    if (array != null) {
                        result[col] = array.getArray();
                        array.free();
                    }
                } else {
                    result[col] = rs.getObject(col + 1);
                }
            }
            if (rs.next()) {
                throw new SQLException("Query returned more than once result");
            }
            return result;
        });
    }

    /**
     * createArray sizes the result, e.g. String[]::new. Each value is cast unchecked, so a column
     * of another type raises ArrayStoreException when it is stored into the typed array.
     */
    public <T> Optional<T[]> asRow(IntFunction<T[]> createArray) throws SQLException {
        return getOptional(rs -> {
            ResultSetMetaData rsm = rs.getMetaData();
            int colCount = rsm.getColumnCount();
            T[] result = createArray.apply(colCount);
            for (int col = 0; col < colCount; col++) {
                if (rsm.getColumnType(col + 1) == Types.ARRAY) {
                    Array array = rs.getArray(col + 1);
                    if (array != null) {
                        result[col] = (T) array.getArray();
                        array.free();
                    }
                } else {
                    result[col] = (T) rs.getObject(col + 1);
                }
            }
            if (rs.next()) {
                throw new SQLException("Query returned more than once result");
            }
            return result;
        });
    }

    /**
     * First row only, keyed by column name in a TreeMap, so keys come out sorted and a repeated
     * name keeps the later column's value; NULL ARRAY columns are left out.
     */
    public Map<String, Object> asRowMap() throws SQLException {
        return get(rs -> {
            if (rs.next()) {
                ResultSetMetaData rsm = rs.getMetaData();
                int colCount = rsm.getColumnCount();
                Map<String, Object> result = new TreeMap<>();
                for (int col = 1; col <= colCount; col++) {
                    if (rsm.getColumnType(col) == Types.ARRAY) {
                        Array array = rs.getArray(col);
                        if (array != null) {
                            result.put(rsm.getColumnName(col), array.getArray());
                            array.free();
                        }
                    } else {
                        result.put(rsm.getColumnName(col), rs.getObject(col));
                    }
                }
                return result;
            } else {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * extractor is applied to every column, ARRAY ones included, so it decides how arrays are
     * converted.
     */
    public <T> Map<String, T> asRowMap(ResultSetGetter<T> extractor) throws SQLException {
        return get(rs -> {
            if (rs.next()) {
                ResultSetMetaData rsm = rs.getMetaData();
                int colCount = rsm.getColumnCount();
                Map<String, T> result = new TreeMap<>();
                for (int col = 1; col <= colCount; col++) {
                    result.put(rsm.getColumnName(col), extractor.apply(rs, col));
                }
                return result;
            } else {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * Column 1 becomes the key and column 2 the value, both cast unchecked.
     */
    public <K, V> Map<K, V> asMap() throws SQLException {
        return asMap(rs -> (K) rs.getObject(1), rs -> (V) rs.getObject(2));
    }

    /**
     * isBeforeFirst is false for a result with no rows, which gives an immutable empty map.
     * Otherwise every row is added, and a repeated key keeps the value from the later row.
     */
    public <K, V> Map<K, V> asMap(SQLFunction<ResultSet, K> keyF, SQLFunction<ResultSet, V> valueF) throws SQLException {
        return get(rs -> {
            if (rs.isBeforeFirst()) {
                Map<K, V> result = new HashMap<>();
                while (rs.next()) {
                    K key = keyF.apply(rs);
                    V value = valueF.apply(rs);
                    result.put(key, value);
                }
                return result;
            } else {
                return Collections.emptyMap();
            }
        });
    }

    /**
     * The default halves ignore setup and read columns 1 and 2 as objects.
     */
    public <L, R> List<Pair<L, R>> asPairs() throws SQLException {
        return asPairs(rs -> r -> (L) r.getObject(1), rs -> r -> (R) r.getObject(2));
    }

    /**
     * Both setups run before any row is read. Then each row gives one Pair read from the same
     * cursor position, kept in row order; no rows give an immutable empty list.
     */
    public <L, R> List<Pair<L, R>> asPairs(FinisherFunction<L> left, FinisherFunction<R> right) throws SQLException {
        return get(rs -> {
            FinisherConstructor<L> left2 = left.setup(rs);
            FinisherConstructor<R> right2 = right.setup(rs);
            if (rs.isBeforeFirst()) {
                ArrayList<Pair<L, R>> result = new ArrayList<>();
                while (rs.next()) {
                    final Pair<L, R> p = new Pair<>(
                            left2.newInstance(rs),
                            right2.newInstance(rs)

                    );
                    result.add(p);
                }
                return result;
            } else {
                return Collections.emptyList();
            }
        });
    }

    public <T> List<T> asList() throws SQLException {
        return get(Finishers.asList());
    }

    public <T> List<T> asList(Class<T> cls) throws SQLException {
        return get(Finishers.asList(cls));
    }

    /**
     * A SQLException thrown while building the finisher is returned as a failed future instead of
     * being thrown.
     */
    public <T> CompletableFuture<List<T>> asList(Class<T> cls, Executor exec) {
        try {
            return getFuture(exec, Finishers.asList(cls));
        } catch (SQLException e) {
            return CompletableFuture.<List<T>>failedFuture(e);
        }
    }

    public <T> List<T> asList(FinisherFunction<T> finisher) throws SQLException {
        return get(Finishers.asList(finisher));
    }

    public <T> CompletableFuture<List<T>> asList(FinisherFunction<T> finisher, Executor exec) {
        return getFuture(exec, Finishers.asList(finisher));
    }

    /**
     * Each row becomes an Object[] via Finishers.toRowArray.
     */
    public List<Object[]> asTable() throws SQLException {
        return asList(Finishers.toRowArray());
    }

    /**
     * Runs the finisher only for its side effects on each row; setup is skipped entirely when the
     * query returns no rows.
     */
    public void forEach(FinisherFunction<Void> finisher) throws SQLException {
        get(rs -> {
            if (rs.isBeforeFirst()) {
                FinisherConstructor<Void> constructor = finisher.setup(rs);
                if (constructor == null) {
                    throw new IllegalStateException("Got a null constructor from finisher, did you return a lamba, maybe you are missing a curried parameter? e.g. setup -> resultSet -> {} ");
                }
                while (rs.next()) {
                    constructor.newInstance(rs);
                }
            }
            return null;
        });
    }

    /**
     * Records are filled through Finishers.constructorOrder and all other classes through
     * Finishers.toPojo; only the first row is mapped.
     */
    public <T> Optional<T> as(Class<T> cls) throws SQLException {
        FinisherFunction<T> finisherFunction;
        if (cls.isRecord()) {
            finisherFunction = Finishers.constructorOrder(cls);
        } else if (Modifier.isFinal(cls.getModifiers())) {
            finisherFunction = Finishers.toPojo(cls);
        } else {
            finisherFunction = Finishers.toPojo(cls);
        }
        return getOptional(finisherFunction);
    }

    public <T> T as(SQLFunction<ResultSet, T> f) throws SQLException {
        return get(f);
    }

    public <T> CompletableFuture<T> as(SQLFunction<ResultSet, T> f, Executor exec) {
        return getFuture(exec, f);
    }

    /**
     * f runs on the first row after getOptional advances to it; a null result or no rows give
     * empty.
     */
    public <T> Optional<T> asOptional(SQLFunction<ResultSet, T> f) throws SQLException {
        return getOptional(f);
    }

}
