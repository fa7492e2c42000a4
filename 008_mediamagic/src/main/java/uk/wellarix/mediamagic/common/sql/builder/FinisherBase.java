/*
 * Turns the ResultSet of a built query into Java values. Subclasses supply get and getFuture,
 * which run the query and hand its ResultSet to an SQLFunction, and every public finisher here is
 * such a function. Scalar finishers demand exactly one column and fail on a second row, row
 * finishers read only the first row, and the list, map and pair finishers walk every row. ARRAY
 * columns are copied out with Array.getArray and then freed. FinisherFunction splits the work into
 * a setup step run once per result set and a FinisherConstructor run once per row.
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
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.core.data.Pair;

public abstract class FinisherBase extends KeywordBase {
	public FinisherBase(KeywordBase parent) {
		super(parent);
	}

	protected abstract <T> CompletableFuture<T> getFuture(Executor exec, SQLFunction<ResultSet, T> f);

	protected abstract <T> T get(SQLFunction<ResultSet, T> f) throws SQLException;

	/**
	 * Advances to the first row before calling get, so the function reads that row only. No row,
	 * or a null from the function, both give Optional.empty(), so an SQL NULL cannot be told apart
	 * from an empty result.
	 */
	protected final <T> Optional<T> getOptional(SQLFunction<ResultSet, T> get) throws SQLException {
		return get(result -> result.next() ? Optional.ofNullable(get.apply(result)) : Optional.empty());
	}

	/**
	 * Calls next once, so this is true when the query yields at least one row; no column is read.
	 */
	public boolean exists() throws SQLException {
		return get(ResultSet::next);
	}

	/**
	 * The supplied exception is created only when the query has no row, and is thrown to the
	 * caller as it is.
	 */
	public <T extends Throwable> void existsOrThrow(Supplier<T> exception) throws SQLException, T {
		if (!get(ResultSet::next)) {
			throw exception.get();
		}
	}

	/**
	 * Reads column 1 of the single row as an unchecked T, so a type mismatch only shows up as
	 * ClassCastException where the caller uses the value. Example: one row holding 5 gives
	 * Optional.of(5), zero rows or NULL give empty, and a second row or a two-column select throws
	 * SQLException.
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> asScalar() throws SQLException {
		return getOptional(rs -> {
			if (rs.getMetaData().getColumnCount() != 1) {
				throw new SQLException("Query should return exactly one colum, got " + rs.getMetaData().getColumnCount());
			}

			T t = (T) rs.getObject(1);
			if (rs.wasNull()) {
				t = null;
			}

			if (rs.next()) {
				throw new SQLException("Query returned more than once result");
			}

			return t;
		});
	}

	/**
	 * Same checks as asScalar(), but the getter picks the JDBC accessor. The wasNull test matters
	 * for primitive accessors: ResultSet::getInt returns 0 for NULL, which becomes empty here
	 * instead of Optional.of(0).
	 */
	public <T> Optional<T> asScalar(ResultSetGetter<T> getter) throws SQLException {
		return getOptional(rs -> {
			if (rs.getMetaData().getColumnCount() != 1) {
				throw new SQLException("Query should return exactly one colum, got " + rs.getMetaData().getColumnCount());
			}

			T t = getter.apply(rs, 1);
			if (rs.wasNull()) {
				t = null;
			}

			if (rs.next()) {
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
	 * Maps the string through Enum.valueOf, which is case-sensitive: 'ACTIVE' gives that constant,
	 * an unknown name throws IllegalArgumentException, and NULL skips the conversion and yields
	 * empty.
	 */
	public <T extends Enum<T>> Optional<T> asEnum(Class<T> e) throws SQLException {
		ResultSetGetter<String> getString = ResultSet::getString;
		return asScalar(getString.andThen(s -> s == null ? null : Enum.valueOf(e, s)));
	}

	public Optional<BigDecimal> asBigDecimal() throws SQLException {
		return asScalar(ResultSet::getBigDecimal);
	}

	public Optional<LocalDateTime> asLocalDateTime() throws SQLException {
		// A NULL timestamp is already empty after asScalar, so toLocalDateTime is never called on
		// null.
		return asScalar(ResultSet::getTimestamp).map(Timestamp::toLocalDateTime);
	}

	public Optional<LocalDate> asLocalDate() throws SQLException {
		return asScalar(ResultSet::getDate).map(Date::toLocalDate);
	}

	/**
	 * Does its own next and returns a primitive OptionalInt. wasNull is read right after getInt,
	 * before the second-row check moves the cursor; no row and NULL both give empty.
	 */
	public OptionalInt asInt() throws SQLException {
		return get(rs -> {
			if (rs.getMetaData().getColumnCount() != 1) {
				throw new SQLException("Query should return exactly one colum, got " + rs.getMetaData().getColumnCount());
			}

			if (!rs.next()) {
				return OptionalInt.empty();
			}

			int t = rs.getInt(1);
			boolean isNull = rs.wasNull();

			if (rs.next()) {
				throw new SQLException("Query returned more than once result");
			}

			if (isNull) {
				return OptionalInt.empty();
			}

			return OptionalInt.of(t);
		});
	}

	public Optional<Integer> asInteger() throws SQLException {
		return asScalar(ResultSet::getInt);
	}

	public Optional<Long> asLong() throws SQLException {
		return asScalar(ResultSet::getLong);
	}

	/**
	 * Only the first row is read, and each column name must match an enum constant name exactly or
	 * Enum.valueOf throws IllegalArgumentException. No row gives an immutable empty map rather
	 * than an EnumMap.
	 */
	public <E extends Enum<E>> Map<E, Object> asRowMap(Class<E> enumType) throws SQLException {
		return get(rs -> {
			if (rs.next()) {
				ResultSetMetaData rsm = rs.getMetaData();
				int colCount = rsm.getColumnCount();
				EnumMap<E, Object> result = new EnumMap<>(enumType);
				for (int col = 1; col <= colCount; col++) {
					// A NULL array puts no entry, so that key is absent instead of mapped to null.
					if (rsm.getColumnType(col) == Types.ARRAY) {
						Array array = rs.getArray(col);
						if (array != null) {
							result.put(Enum.valueOf(enumType, rsm.getColumnName(col)), array.getArray());
							array.free();
						}
					} else
						result.put(Enum.valueOf(enumType, rsm.getColumnName(col)), rs.getObject(col));
				}
				return result;
			} else {
				return Collections.emptyMap();
			}
		});
	}

	/**
	 * Reads the first row into a 0-based array while JDBC columns are 1-based, hence col + 1. A
	 * NULL ARRAY column leaves its slot null, and a second row throws SQLException.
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
				} else
					result[col] = rs.getObject(col + 1);
			}
			if (rs.next()) {
				throw new SQLException("Query returned more than once result");
			}
			return result;
		});
	}

	/**
	 * The casts to T are unchecked, so a value that does not fit the array's component type fails
	 * with ArrayStoreException, for example an Integer stored into a String[].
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
				} else
					result[col] = (T) rs.getObject(col + 1);
			}
			if (rs.next()) {
				throw new SQLException("Query returned more than once result");
			}
			return result;
		});
	}

	/**
	 * Keys are column names in a TreeMap, so iteration is sorted by name and a repeated column
	 * name keeps the last column's value.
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
					} else
						result.put(rsm.getColumnName(col), rs.getObject(col));
				}
				return result;
			} else {
				return Collections.emptyMap();
			}
		});
	}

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
	 * Column 1 becomes the key and column 2 the value, both by unchecked cast; any further columns
	 * are ignored.
	 */
	public <K, V> Map<K, V> asMap() throws SQLException {
		return asMap(rs -> (K) rs.getObject(1), rs -> (V) rs.getObject(2));
	}

	public <K, V> Map<K, V> asMap(SQLFunction<ResultSet, K> keyF, SQLFunction<ResultSet, V> valueF) throws SQLException {
		return get(rs -> {
			// isBeforeFirst is false for an empty result, which gives an immutable empty map.
			// Otherwise every row is put into a HashMap, so a repeated key keeps the value from
			// its last row.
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
	 * Builds one Pair per row from columns 1 and 2 in row order and keeps duplicates; an empty
	 * result gives an immutable empty list.
	 */
	public <L, R> List<Pair<L, R>> asPairs() throws SQLException {
		return get(rs -> {
			if (rs.isBeforeFirst()) {
				ArrayList<Pair<L, R>> result = new ArrayList<>();
				while (rs.next()) {
					Pair<L, R> p = new Pair<>((L) rs.getObject(1), (R) rs.getObject(2));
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
	 * Building the finisher for cls can throw SQLException, which is returned as an already failed
	 * future so callers handle every error through the future.
	 */
	public <T> CompletableFuture<List<T>> asList(Class<T> cls, Executor exec) {
		try {
			return getFuture(exec, Finishers.asList(cls));
		} catch (SQLException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	public List<Object[]> asTable() throws SQLException {
		return asList(Finishers.toRowArray());
	}

	public <T> List<T> asList(FinisherFunction<T> finisher) throws SQLException {
		return get(Finishers.asList(finisher));
	}

	public <T> CompletableFuture<List<T>> asList(FinisherFunction<T> finisher, Executor exec) {
		return getFuture(exec, Finishers.asList(finisher));
	}

	/**
	 * setup runs once and newInstance once per row, and the results are discarded; an empty result
	 * skips setup.
	 */
	public void forEach(FinisherFunction<Void> finisher) throws SQLException {
		get(rs -> {
			if (rs.isBeforeFirst()) {
				var constructor = finisher.setup(rs);
				while (rs.next()) {
					constructor.newInstance(rs);
				}
			}
			return null;
		});
	}

	/**
	 * @param <T> the class to load
	 */
	public <T> Optional<T> as(Class<T> cls) throws SQLException {
		// Maps only the first row onto cls through Finishers.toPojo; no row gives empty.
		FinisherFunction<T> finisherFunction;
		if (Modifier.isFinal(cls.getModifiers())) {
			finisherFunction = Finishers.toPojo(cls);
		} else {
			finisherFunction = Finishers.toPojo(cls);
		}
		return getOptional(finisherFunction);
	}

	/**
	 * The function gets the result set with the cursor before the first row and must call next
	 * itself.
	 */
	public <T> T as(SQLFunction<ResultSet, T> f) throws SQLException {
		return get(f);
	}

	public <T> CompletableFuture<T> as(SQLFunction<ResultSet, T> f, Executor exec) throws SQLException {
		return getFuture(exec, f);
	}

	/**
	 * {@link #asOptional(SQLFunction)} instead of {@link #as(SQLFunction)} will perform the {@link ResultSet#next()} call which would require returning whether there is
	 * a next entry from your finisher function.
	 */
	public <T> Optional<T> asOptional(SQLFunction<ResultSet, T> f) throws SQLException {
		return getOptional(f);
	}

	/**
	 * The default apply reruns setup on every call, which fits getOptional's single-row use;
	 * per-row loops call setup once and then newInstance for each row.
	 */
	public static interface FinisherFunction<T> extends SQLFunction<ResultSet, T> {
		@Override
		default T apply(ResultSet rs) throws SQLException {
			return setup(rs).newInstance(rs);
		}

		FinisherConstructor<T> setup(ResultSet rs) throws SQLException;

		/**
		 * The composed finisher runs the original setup once, then for each row passes the row and
		 * the original's instance to comp.
		 */
		default <R> FinisherFunction<R> andThen(SQLBiFunction<ResultSet, T, R> comp) {
			FinisherFunction<T> orig = this;

			return resultSet -> {
				FinisherConstructor<T> con = orig.setup(resultSet);
				return row -> comp.apply(row, con.newInstance(row));
			};
		}
	}

	public static interface FinisherConstructor<T> {
		T newInstance(ResultSet rs) throws SQLException;
	}

	public static interface SQLBiFunction<S, T, R> {
		R apply(S s, T t) throws SQLException;
	}

	/**
	 * Function which may throw an SQLException.
	 *
	 * @param <T> input
	 * @param <R> return type
	 */
	public static interface SQLFunction<T, R> {
		/**
		 * @param rs the input to read from
		 * @return the new result
		 * @throws SQLException see SQLException
		 */
		R apply(T rs) throws SQLException;
	}

	public static interface ResultSetGetter<R> {
		/**
		 * Process column
		 *
		 * @param rs       ResultSet to read from
		 * @param columnId the 1 based column index
		 * @return the new result
		 * @throws SQLException see SQLException
		 */
		R apply(ResultSet rs, int columnId) throws SQLException;

		/**
		 * A null from this getter is passed on as null without calling then, so then never
		 * receives null.
		 */
		default <S> ResultSetGetter<S> andThen(Function<R, S> then) {
			return (rs, column) -> {
				R value = apply(rs, column);
				return value == null ? null : then.apply(value);
			};
		}
	}
}
