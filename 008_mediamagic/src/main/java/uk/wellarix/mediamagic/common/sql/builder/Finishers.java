/*
 * Turns JDBC result sets into Java values: finishers that build objects from rows, row arrays,
 * lists, CSV files and column getters, plus helpers that walk a pojo's @Column fields and feed
 * column-value pairs to a callback. Most builders work in two stages. The outer lambda reads the
 * result set's metadata once and resolves which column feeds which constructor parameter or field,
 * then returns a per-row lambda that reads the values and builds one object. asList drives this:
 * it runs setup only when rows exist, then calls the per-row function for each remaining row. The
 * deep builders share a map from column prefix to (column index, field) pairs, so nested @Select
 * objects can be filled from the same row, and getObjectOfType and setField handle NULLs, enums,
 * dates and SQL arrays.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.FinisherConstructor;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.FinisherFunction;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.ResultSetGetter;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.SQLFunction;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.common.util.CSVWriter;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Holds only static factories and helpers; any per-query state lives inside the lambdas those
 * factories return.
 */
public class Finishers {

	private static final Logger log = MLogger.log(Finishers.class);

	/**
	 * Reads a column as text by (result set, column index); following JDBC, a SQL NULL comes back
	 * as null.
	 */
	static final public ResultSetGetter<String> asString = ResultSet::getString;

	
	
		private static String getSelectPrefix(final Field f) {
			final uk.wellarix.mediamagic.common.sql.builder.annotations.Select col = f.getAnnotation(uk.wellarix.mediamagic.common.sql.builder.annotations.Select.class);
			if ((col != null) && Strings.isEmpty(col.value())) { return f.getType().getSimpleName(); }
			return col.value();
		}

		@SuppressWarnings("unchecked")
		public static <T> FinisherFunction<T> getConstructor(final Class<T> cls) throws SQLException {
			return rs -> {
				final ResultSetMetaData rsm = rs.getMetaData();
				final int cols = rsm.getColumnCount();
				final Constructor<T> constructor = (Constructor<T>) Arrays.stream(cls.getConstructors())
						.filter(c -> c.getParameterCount() > 0)
						.filter(c -> c.getParameters()[0].isAnnotationPresent(Column.class))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Cannot find constructor with Column annotations"));
				final Parameter[] parameters = constructor.getParameters();

				// colIndex[i] is the 1-based column for parameter i. findColumn throws
				// SQLException at setup when a name is absent, so a missing column fails before
				// any row is read.
				final int[] colIndex = new int[parameters.length];
				for(int i = 0; i < parameters.length; i++){
					final Column name = parameters[i].getAnnotation(Column.class);
					Objects.requireNonNull(name, "Reqired on all column annotations on class constructors.");
					colIndex[i] = rs.findColumn(name.value());
					// This type check runs only when debug logging is on, and it only logs; a
					// mismatched constructor is still invoked for each row.
					if (log.isDebugEnabled()) {
						final Class<?> columnClass = SQLUtils.convertSQLType(rsm.getColumnType(colIndex[i]), name.value()).getDataClass();
						final Class<?> argType = parameters[i].getType();
						if (!columnClass.isAssignableFrom(argType)) {
							log.error("Parameter {} is the type {} and i need {}", parameters[i], columnClass, argType);
						}
					}
				}
				return (final ResultSet r) -> {
					final Object[] t = new Object[parameters.length];
					try {
						for(int i = 0; i < parameters.length; i++) {
							// Values are read from the result set captured at setup; asList passes
							// that same result set for every row, so the cursor position decides
							// which row is read.
							t[i] = getObjectOfType(parameters[i].getType(), rs, colIndex[i]);
						}
						return constructor.newInstance(t);
					} catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						// Logs the simple class names of the gathered arguments (null for a null
						// value) to show which argument did not fit the constructor.
						log.error("{}({})", constructor.getName(), Arrays.stream(t).map(p -> p == null ? null : p.getClass().getSimpleName()).collect(Collectors.joining(", ")));
						throw new RuntimeException(e);
					}
				};
			};
		}

		/**
		 * Binds columns to constructor parameters by position: column 1 to parameter 0, and so on.
		 * It picks the public constructor with the fewest parameters among those taking at least
		 * one and no more than the column count. For example, with 3 columns and constructors of
		 * 1, 2 and 4 parameters, the 4-parameter one is dropped and the 1-parameter one wins, so
		 * columns 2 and 3 are ignored.
		 */
		@SuppressWarnings("unchecked")
		public static <T> FinisherFunction<T> constructorOrder(final Class<T> cls) throws SQLException {
			return rs -> {
				final ResultSetMetaData rsm = rs.getMetaData();
				final int cols = rsm.getColumnCount();

				if (log.isTraceEnabled()) {
					log.trace(cls.getName() + " has " + cls.getConstructors().length + " constructor(s)\n"
							+ Arrays.stream(cls.getConstructors()).map(c -> c.toGenericString() + " -- " + c.getParameterCount()).collect(Collectors.joining("\n"))
							);
				}
				final Constructor<T> constructor = (Constructor<T>) Arrays.stream(cls.getConstructors())
						.filter(c -> c.getParameterCount() > 0)
						.filter(c -> c.getParameterCount() <= cols)
						.sorted(Comparator.comparing(Constructor::getParameterCount))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Cannot find with the correct number of columns (" + cols + ")"));

				final Parameter[] parameters = constructor.getParameters();
				final int params = constructor.getParameterCount();
				// Same debug-only check as getConstructor, comparing each parameter with the
				// column at the same position.
				if (log.isDebugEnabled()) {
					for(int i = 0; i < params; i++) {
						final Class<?> columnClass = SQLUtils.convertSQLType(rsm.getColumnType(i + 1), rsm.getColumnName(i + 1)).getDataClass();
						final Class<?> argType = parameters[i].getType();
						if (!columnClass.isAssignableFrom(argType)) {
							log.error("Parameter {} is the type {} and i need {}", parameters[i], columnClass, argType);
						}
					}
				}
				return (final ResultSet r) -> {
					final Object[] t = new Object[params];
					try {
						for(int i = 0; i < params; i++) {
							t[i] = getObjectOfType(parameters[i].getType(), rs, i + 1);
						}
						return constructor.newInstance(t);
					} catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						log.error("{}({})", constructor.getName(), Arrays.stream(t).map(p -> p == null ? null : p.getClass().getSimpleName()).collect(Collectors.joining(", ")));
						throw new RuntimeException(e);
					}
				};
			};
		}

		public static <T> FinisherFunction<T> toPojo(final Class<T> pojoClass) throws SQLException {
			return createDeepFieldBuilder(pojoClass);
		}
		/**
		 * Same deep mapping, except the root object comes from the supplied function applied to
		 * each row; its mapped fields are then overwritten.
		 */
		public static <T> FinisherFunction<T> toPojo(final Class<T> pojoClass, final SQLFunction<ResultSet, T> constructor) throws Exception {
			return (FinisherFunction<T>) createDeepFieldBuilder(pojoClass, constructor);
		}

	/**
	 * Setup detects the root prefix and builds the prefix-to-field map once with createFieldMap.
	 * It then returns a per-row function that rebuilds the whole object tree through
	 * constructPojo.
	 */
	private static <T> FinisherFunction<T> createDeepFieldBuilder(final Class<T> pojoClass) throws SQLException{
		return rs -> {

			final ResultSetMetaData rsmd = rs.getMetaData();
			final int cols = rsmd.getColumnCount();
			String prefix = "";
			String colName;
			final String pojoClassName = pojoClass.getSimpleName();
			// use the class name as prefix if any column is named "<ClassName>_..."
			for(int i = 1; i <= cols; i++){
				colName = rsmd.getColumnName(i);
				// The match ignores case: for class Movie, a column named movie_id switches the
				// root prefix to "Movie", so root fields are looked up as Movie_<name>. Without
				// such a column, root fields use bare names.
				if (Strings.startsWithIgnoreCase(colName, pojoClassName + "_")) {
					prefix = pojoClassName;
					break;
				}
			}
			final String finalPrefix = prefix;
			final  Map<String, ArrayList<Pair.Indexed<Field>>> fieldsMap = createFieldMap(finalPrefix, pojoClass, rs);
			return r -> constructPojo(finalPrefix, pojoClass, fieldsMap, r);
		};
	}
	/**
	 * Setup is the same as in the class-based variant; only the per-row step differs, creating the
	 * root with the supplied function.
	 */
	private static <T> FinisherFunction<T> createDeepFieldBuilder(final Class<T> pojoClass, final SQLFunction<ResultSet, T> constructor) throws SQLException{
		return rs -> {

			final ResultSetMetaData rsmd = rs.getMetaData();
			final int cols = rsmd.getColumnCount();
			String prefix = "";
			String colName;
			final String pojoClassName = pojoClass.getSimpleName();
			// use the class name as prefix if any column is named "<ClassName>_..."
			for(int i = 1; i <= cols; i++){
				colName = rsmd.getColumnName(i);
				if (Strings.startsWithIgnoreCase(colName, pojoClassName + "_")) {
					prefix = pojoClassName;
					break;
				}
			}
			final String finalPrefix = prefix;
			final  Map<String, ArrayList<Pair.Indexed<Field>>> fieldsMap = createFieldMap(finalPrefix, pojoClass, rs);
			return r -> constructPojo(finalPrefix, constructor, fieldsMap, r);
		};
	}

	/**
	 * Create a finisher to construct objects of the given pojo fields are matched by column name to result set field name, ignoring case
	 */
	public static <T> FinisherFunction<T> createFieldBuilder(final Class<T> pojoClass) throws SQLException{
		// Each field's column is found by the annotation's as() when that is non-empty, otherwise
		// by its value(). A field whose column is absent gets index 0 and stays unmapped.
		// mapFields is indexed by column position minus one, so when two fields resolve to the
		// same column the later field in the list wins.
		return rs -> {
			final List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);

			final ResultSetMetaData rsm = rs.getMetaData();
			final int cols = rsm.getColumnCount();
			final Field[] mapFields = new Field[cols];
			for(final Field f : fields){
				f.setAccessible(true) ;
				int colIndex;
				try {
					final Column col = f.getAnnotation(Column.class);
					if ((col != null) && (col.value() != null)) {
						if (!col.as().isEmpty()) {
							colIndex = rs.findColumn(col.as());
						} else {
							colIndex = rs.findColumn(col.value());
						}
					} else {
						colIndex = rs.findColumn(f.getName());
					}
				} catch (final SQLException e) {
					colIndex = 0;
				}
				if (colIndex >= 1){
					mapFields[colIndex - 1] = f;
				}
			}

			return createFinisherConstructor(pojoClass, mapFields);
		};
	}
	/**
	 * Create a finisher to construct objects of the given pojo fields are matched by column name to result set field name, ignoring case and prefex
	 */
	public static <T> FinisherFunction<T> createFieldBuilder(final String prefex, final Class<T> pojoClass) throws SQLException{
		// Same as the unprefixed builder, except each column name is preceded by prefex and an
		// underscore; an empty or null prefix adds nothing. For example, prefix "Song" with
		// @Column("title") looks up Song_title.
		return rs -> {
			final List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);

			final ResultSetMetaData rsm = rs.getMetaData();
			final int cols = rsm.getColumnCount();
			final Field[] mapFields = new Field[cols];
			for(final Field f : fields){
				int colIndex;
				try {
					f.setAccessible(true) ;
					final String fieldNamePrefix = Strings.isEmpty(prefex) ? "" : prefex + "_";
					final Column col = f.getAnnotation(Column.class);
					if ((col != null) && (col.value() != null)) {
						if (!col.as().isEmpty()) {
							colIndex = rs.findColumn(fieldNamePrefix + col.as());
						} else {
							colIndex = rs.findColumn(fieldNamePrefix + col.value());
						}
					} else {
						colIndex = rs.findColumn(fieldNamePrefix + f.getName());
					}
				} catch (final SQLException e) {
					colIndex = 0;
				}
				if (colIndex >= 1){
					mapFields[colIndex - 1] = f;
				}
			}

			return createFinisherConstructor(pojoClass, mapFields);
		};
	}

  public static <T> Map<String,  ArrayList<Pair.Indexed<Field>>> createFieldMap(final String prefix, final Class<T> pojoClass, final ResultSet rs) throws SQLException {
    final List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);
    final List<Field> childPojos = ReflectUtils.annotatedFields(pojoClass, uk.wellarix.mediamagic.common.sql.builder.annotations.Select.class);
    final ArrayList<Pair.Indexed<Field>>  pojoFields = new ArrayList<>(fields.size());

    final ResultSetMetaData rsmd = rs.getMetaData();
		if (log.isDebugEnabled()) {
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				log.debug("createFieldMap Column found {}.{}", rsmd.getTableName(i), rsmd.getColumnLabel(i));
			}
		}

    Map<String,  ArrayList<Pair.Indexed<Field>>> fieldsMap;
		// With no children, a fixed single-entry map is enough because nothing is added later;
		// otherwise a TreeMap collects every level.
		if(childPojos.isEmpty()) {
      fieldsMap = Collections.singletonMap(prefix, pojoFields);
    } else {
      fieldsMap = new TreeMap<>();
      fieldsMap.put(prefix, pojoFields);
			for (final Field f : childPojos) {
				f.setAccessible(true);
        
        final String childPrefix = getSelectPrefix(f);
        final Class<?> childClass = f.getType();
        final Map<String, ArrayList<Pair.Indexed<Field>>> children = createFieldMap(childPrefix, childClass, rs);
        final Map<String, ArrayList<Pair.Indexed<Field>>> parentMap = fieldsMap;
        // Rejects a child whose own or descendant prefixes are already present. For example, two
        // @Select fields of the same type without explicit values would both claim the type name
        // and fail here.
        children.keySet().stream()
        	.filter(parentMap::containsKey)
        	.findAny()
        	.ifPresent(s -> { throw new IllegalArgumentException("Duplicated prefix " + s + " for class " + childClass.getName()); });
        fieldsMap.putAll(children);
				pojoFields.add(new Pair.Indexed<>(0, f));
      }
    }
		log.debug("createFieldMap Building '{}' fields", prefix);
    final String fieldNamePrefix = Strings.isEmpty(prefix) ? "" : prefix + "_";
	  for(final Field f : fields){
	    int colIndex;
	    try {
				f.setAccessible(true) ;
				final Column col = f.getAnnotation(Column.class);
				log.debug("createFieldMap found annotation {}", col);
				if ((col != null) && (col.value() != null)) {
					if (!col.as().isEmpty()) {
						colIndex  = rs.findColumn(fieldNamePrefix + col.as());
	
					} else {
						log.debug("createFieldMap looking for column {}{}", fieldNamePrefix, col.value());
						colIndex = rs.findColumn(fieldNamePrefix + col.value());
					}
				} else {
					colIndex  = rs.findColumn(fieldNamePrefix + f.getName());
				}
	    } catch (final SQLException e) {
	      // A missing column raises SQLException, which becomes index 0, so the field is simply
	      // left unmapped instead of failing setup.
	      colIndex = 0;
	    }
	    if (colIndex >= 1){
	      pojoFields.add(new Pair.Indexed<>(colIndex, f));
	    }
	  }
		return fieldsMap ;
	}

	/**
	 * Create a finisher to construct objects of the given pojo fields are matched by name to result set field name, ignoring case
	 */
	public static <T> FinisherFunction<T> createFieldNameBuilder(final Class<T> pojoClass) throws SQLException{
		// Unlike the annotation-based builders, every field declared on the class itself is a
		// candidate, keyed by its lower-cased name. Collectors.toMap throws IllegalStateException
		// if two fields differ only in case. Columns without a matching field leave a null slot,
		// which is skipped per row.
		return rs -> {
			final ResultSetMetaData rsm = rs.getMetaData();
			final Map<String, Field> fields = Arrays.stream(pojoClass.getDeclaredFields()).collect(Collectors.toMap(f -> f.getName().toLowerCase(), f -> f));

			final int cols = rsm.getColumnCount();
			final Field[] mapFields = new Field[cols];
			for(int i = 0; i < cols; i++){
				final String colName = rsm.getColumnName(i + 1);
				mapFields[i] = fields.get(colName.toLowerCase());
			}
			return createFinisherConstructor(pojoClass, mapFields);
		};
	}

	private static <T> T constructPojo(final String prefix, final Class<T> pojoClass, final Map<String,  ArrayList<Pair.Indexed<Field>>> fields, final ResultSet r) throws SQLException {
		try {
			final T pojo = ReflectUtils.newInstance(pojoClass);
			final ArrayList<Pair.Indexed<Field>>fieldMap = fields.get(prefix);
			if ((fieldMap == null) || fieldMap.isEmpty()) {
				log.debug("No field mappings found for {} and class {}", prefix, pojoClass);
				return pojo;
			}
			for(final Pair.Indexed<Field> e : fieldMap) {
				final Field field = e.getValue();
				final int i = e.getIndex();
				if (field.isAnnotationPresent(uk.wellarix.mediamagic.common.sql.builder.annotations.Select.class)) {
					final String childPrefix = getSelectPrefix(field);
					final Object childPojo = constructPojo(childPrefix, field.getType(), fields, r);
					field.set(pojo, childPojo);
				} else {
					setField(pojo, field, r, i);
				}
			}
			return pojo;
		} catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The root comes from the supplied function applied to the row, and mapped fields then
	 * overwrite whatever that function set. Nested children still go through the class-based
	 * overload.
	 */
	private static <T> T constructPojo(final String prefix, final SQLFunction<ResultSet, T> constructor, final Map<String,  ArrayList<Pair.Indexed<Field>>> fields, final ResultSet r) throws SQLException {
		try {
			final T pojo = constructor.apply(r);
			final ArrayList<Pair.Indexed<Field>>fieldMap = fields.get(prefix);
			if ((fieldMap == null) || fieldMap.isEmpty()) {
				log.atDebug().addArgument(prefix).addArgument(pojo::getClass).log("No field mappings found for {} and class {}");
				return pojo;
			}
			for(final Pair.Indexed<Field> e : fieldMap) {
				final Field field = e.getValue();
				final int i = e.getIndex();
				if (field.isAnnotationPresent(uk.wellarix.mediamagic.common.sql.builder.annotations.Select.class)) {
					final String childPrefix = getSelectPrefix(field);
					final Object childPojo = constructPojo(childPrefix, field.getType(), fields, r);
					field.set(pojo, childPojo);
				} else {
					setField(pojo, field, r, i);
				}
			}
			return pojo;
		} catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads column i converted to the given type, for use as a constructor argument. Primitive
	 * types use the typed getters, so SQL NULL becomes 0 or false. String, enum and date types
	 * return null on NULL, and List returns an empty list. wasNull must come right after the
	 * getter, because it reports only on the last value read.
	 */
	@SuppressWarnings("unchecked")
	private static Object getObjectOfType(final Class<?> type, final ResultSet r, final int i) throws IllegalAccessException, SQLException {
		try {
			if (type == int.class) {
				return r.getInt(i);
			} else if (type == long.class) {
				return r.getLong(i);
			} else if (type == boolean.class) {
				return r.getBoolean(i);
			} else if (type == double.class) {
				return r.getDouble(i);
			} else if (type == String.class) {
				final String value = r.getString(i);
				return r.wasNull() ? null : value;
			} else if (type == Currency.class) {
				return MCurrency.getCurrency(r.getString(i));
			} else if (type.isEnum()){
				final String value = r.getString(i);
				return r.wasNull() ? null : Enum.valueOf((Class<Enum>) type, value);
			} else if (type == LocalDate.class){
				final Date date = r.getDate(i);
				return r.wasNull() ? null : date.toLocalDate();
			}  else if (type == LocalDateTime.class){
				final Timestamp date = r.getTimestamp(i);
				return r.wasNull() ? null : date.toLocalDateTime();
			}  else if (type == java.util.List.class){
				final java.sql.Array array = r.getArray(i);
				// A non-null array becomes a fixed-size list view over the driver's Object[],
				// taken before the SQL array is freed.
				final Object value = r.wasNull() ? Collections.emptyList() : Arrays.asList((Object[]) array.getArray());
				if (array != null) {
					array.free();
				}
				return value;
			}  else if (type.isArray()) {
				// Primitive arrays such as int[] come straight from getObject, so the driver must
				// already return that array type.
				if (type.getComponentType().isPrimitive()) {
					return r.getObject(i);
				}
				final java.sql.Array array = r.getArray(i);
				final Object value = r.wasNull() ? null : array.getArray();
				if (array != null) {
					array.free();
				}
				return value;
			} else {
				return r.getObject(i);
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Setting field type " + type, e);
		} catch (SQLException e) {
			// Rewraps the error with the column name and target type so the failing column can be
			// identified.
			throw new SQLException("getting field " + r.getMetaData().getColumnName(i) + " type " +  type, e);
		}
	}

	/**
	 * Applies the same conversions as getObjectOfType but writes the value straight into the
	 * field. For String and enum fields, a SQL NULL leaves the field untouched, keeping any value
	 * the constructor set. Date fields are set to null and List fields to an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static void setField(final Object pojo, final Field field, final ResultSet r, final int i) throws IllegalAccessException, SQLException {
		final Class<?> type = field.getType();
		try {
			if (type == int.class) {
				field.set(pojo, r.getInt(i));
			} else if (type == long.class) {
				field.set(pojo, r.getLong(i));
			} else if (type == boolean.class) {
				field.set(pojo, r.getBoolean(i));
			} else if (type == double.class) {
				field.set(pojo, r.getDouble(i));
			} else if (type == String.class) {
				final String value = r.getString(i);
				if (!r.wasNull()) {
					field.set(pojo, value);
				}
			} else if (type == Currency.class) {
				field.set(pojo, MCurrency.getCurrency(r.getString(i)));
			} else if (type.isEnum()){
				final String value = r.getString(i);
				if (!r.wasNull()) {
					field.set(pojo, Enum.valueOf((Class<Enum>)field.getType(), value));
				}
			} else if (type == LocalDate.class){
				final Date date = r.getDate(i);
				field.set(pojo, r.wasNull() ? null : date.toLocalDate());
			}  else if (type == LocalDateTime.class){
				final Timestamp date = r.getTimestamp(i);
				field.set(pojo, r.wasNull() ? null : date.toLocalDateTime());
			}  else if (type == java.util.List.class){
				final Array array = r.getArray(i);
				field.set(pojo, r.wasNull() ? Collections.emptyList() : Arrays.asList((Object[]) array.getArray()));
				if (array != null) {
					array.free();
				}
			}  else if (type.isArray()) {
				if (type.getComponentType().isPrimitive()) {
					field.set(pojo, r.getObject(i));
				} else {
					final Array array = r.getArray(i);
					field.set(pojo, r.wasNull() ? null : array.getArray());
					if (array != null) {
						array.free();
					}
				}
			} else {
				field.set(pojo, r.getObject(i));
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Setting field type " + field.getType(), e);
		} catch (SQLException e) {
			throw new SQLException("Setting field " + field.getName() + "type " + field.getType(), e);
		}
	}

	/**
	 * Per-row builder for the column-indexed field arrays, where slot i feeds column i+1. Fields
	 * are made accessible once at setup, not per row. It converts fewer types than setField:
	 * strings are set even when NULL, and any other unlisted type goes through getObject, relying
	 * on Field.set to unbox wrappers into primitive fields.
	 */
	@SuppressWarnings("unchecked")
	private  static <T> FinisherConstructor<T> createFinisherConstructor(final Class<T> pojoClass, final Field[] mapFields) {
		Arrays.stream(mapFields)
			.filter(f -> f != null)
			.forEach(f -> f.setAccessible(true));
		return (final ResultSet r) -> {
			try {
				final T pojo = ReflectUtils.newInstance(pojoClass);
				for(int i = 0; i < mapFields.length; i++){
					if (mapFields[i] != null) {
						if (mapFields[i].getType() == String.class) {
							mapFields[i].set(pojo, r.getString(i + 1));
						} else if (mapFields[i].getType() == Currency.class) {
							mapFields[i].set(pojo, MCurrency.getCurrency(r.getString(i + 1)));
						} else if (mapFields[i].getType().isEnum()){
							final String value = r.getString(i + 1);
							// A NULL enum column sets the field to null explicitly, since
							// Enum.valueOf throws on a null name.
							if (r.wasNull()) {
								mapFields[i].set(pojo, null);
							}else {
								mapFields[i].set(pojo, Enum.valueOf((Class<Enum>)mapFields[i].getType(), value));
							}
						} else if (mapFields[i].getType() == LocalDate.class){
							final Date date = r.getDate(i + 1);
							mapFields[i].set(pojo, r.wasNull() ? null : date.toLocalDate());
						}  else if (mapFields[i].getType() == LocalDateTime.class){
							final Timestamp date = r.getTimestamp(i + 1);
							mapFields[i].set(pojo, r.wasNull() ? null : date.toLocalDateTime());
						} else {
							mapFields[i].set(pojo, r.getObject(i + 1));
						}
					}
				}
				return pojo;
			} catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new RuntimeException(e);
			}
		};
	}


	/**
	 * The column count is read once at setup; each row yields a new Object[] of getObject values
	 * in column order, read from the result set captured at setup.
	 */
	@SuppressWarnings("resource")
	public static FinisherFunction<Object[]> toRowArray() {
		return rs -> {
			final int cols = rs.getMetaData().getColumnCount();
			return r -> {
				final Object[] t = new Object[cols];
				for(int i = 0; i < cols; i++){
					t[i] = rs.getObject(i + 1);
				}
				return t;
			};
		};
	}

	/**
	 * Text counterpart of toRowArray: each cell is read with getString, so SQL NULL gives null.
	 */
	@SuppressWarnings("resource")
	public static FinisherFunction<String[]> toStringRowArray() {
		return rs -> {
			final int cols = rs.getMetaData().getColumnCount();
			return r -> {
				final String[] t = new String[cols];
				for(int i = 0; i < cols; i++){
					t[i] = rs.getString(i + 1);
				}
				return t;
			};
		};
	}

	/**
	 * Iterate over all fields with a {@link Column} annotation, call set if the value of the field is not null.
	 */
	public final  static void forEachField(final Object pojo, final BiConsumer<String, Object> set) {
		// Uses a predicate that accepts every column, so only null values are skipped.
		forEachField(pojo, x -> true, set);
	}
	/**
	 * Iterate over all fields with a {@link Column} annotation, call set if {@code value != null} && {@code when.test(col)}.
	 */
	public final  static void forEachField(final Object pojo, final Predicate<Column> when, final BiConsumer<String, Object> set) {
		try {
			final List<Field> fields = ReflectUtils.annotatedFieldsWithIntrospect(pojo.getClass(), Column.class);
			for(final Field f : fields){
				// Fields marked @Transient are skipped even if they carry @Column. The name passed
				// to set is always the annotation's value(), never its as() alias.
				if (f.isAnnotationPresent(Transient.class)) { continue; }
				f.setAccessible(true);
				final Column col = f.getAnnotation(Column.class);
				if (when.test(col)) {
					final Object value = f.get(pojo);
					if (value != null) {
						set.accept(col.value(), value);
					}
				}
			}
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Iterate over all fields with a {@link Column} annotation, call set if both values of the field are different and if {@code when.test(col)}.
	 */
	public final  static <T> void forEachField(final T oldPojo, final T newPojo, final Predicate<Column> when, final BiConsumer<String, Object> set) {
		try {
			final List<Field> fields = ReflectUtils.annotatedFieldsWithIntrospect(newPojo.getClass(), Column.class);
			for(final Field f : fields){
				if (f.isAnnotationPresent(Transient.class)) { continue; }
				f.setAccessible(true);
				final Column col = f.getAnnotation(Column.class);
				if (when.test(col)) {
					final Object newValue = f.get(newPojo);
					final Object oldValue = f.get(oldPojo);
					// Objects.equals treats two nulls as equal, but a value that changed to null
					// is still reported, with null passed to set.
					if (!Objects.equals(oldValue, newValue)) {
						set.accept(col.value(), newValue);
					}
				}
			}
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Write the result of a query to a temp csv file
	 * @param filename base filename of the csv file
	 * @return a function that returns a {@link File}
	 * @throws SQLException on error
	 */
	public static SQLFunction<ResultSet, File> toCSV(final String filename) throws SQLException {
		// Writes a header row of column labels, then every remaining row from the cursor's current
		// position as getString text. Try-with-resources closes the writer before the file is
		// returned, and the file is left for the caller to handle. IOException is rethrown as
		// SQLException so the function fits SQLFunction.
		return rs -> {
			try {
				final File file = Files.createTempFile(filename, ".csv");
				try(CSVWriter w = new CSVWriter(new FileWriter(file));){

					final int cols = rs.getMetaData().getColumnCount();
					String[] h = new String[cols];
					for(int i = 0; i < cols; i++){
						h[i] = rs.getMetaData().getColumnLabel(i + 1);
					}
					w.writeNext(h);
					while (rs.next()) {
						String[] t = new String[cols];
  					for(int i = 0; i < cols; i++){
  						t[i] = rs.getString(i + 1);
  					}
  					w.writeNext(t);
  				}
					w.flush();
				}
				return file;
			} catch (IOException e) {
				throw new SQLException(e);
			}
		};
	}
	/**
	 * Getter for SQL array columns: NULL gives null; otherwise the driver's array is cast
	 * unchecked to T[], so a wrong element type surfaces only where the caller uses it. The
	 * java.sql.Array is freed once the value is taken.
	 */
	@SuppressWarnings("unchecked")
	public static  <T> ResultSetGetter<T[]> asArray() { return (r,i)-> {
		final java.sql.Array array = r.getArray(i);
		final T[] out = r.wasNull() ? null : (T[])array.getArray();
		if (array != null) {
			array.free();
		}
		return out;
	}; }
	
	/**
	 * Relies on getObject returning an int[] for the column; a NULL column yields null.
	 */
	public static ResultSetGetter<int[]> asIntArray() { return (r,i)-> (int[])r.getObject(i); }
	
	public static <T> SQLFunction<ResultSet, List<T>> asList(final Class<T> cls) throws SQLException { 
		if (cls.isRecord()) {
			return (SQLFunction<ResultSet, List<T>>) asList(getConstructor(cls));
		} else {
			return (SQLFunction<ResultSet, List<T>>) asList(toPojo(cls));
		}
	}


	/**
	 * Return a list the remaining rows using the supplied finisher.
	 * @return list
	 */
	public static <T> SQLFunction<ResultSet, List<T>> asList(final FinisherFunction<T> finisher) { return rs -> {
		// isBeforeFirst is false both for an empty result and once the cursor has moved, so either
		// case returns an immutable empty list and setup never runs. One row gives an immutable
		// singleton list; two or more give a mutable ArrayList, e.g. 3 rows give an ArrayList of
		// size 3.
		if (rs.isBeforeFirst()) {
			FinisherConstructor<T> constructor = finisher.setup(rs);
			ArrayList<T> result = null;
			while(rs.next()){
				final T t = constructor.newInstance(rs);
				// Only the first row can satisfy isFirst together with isLast, which means the
				// result has exactly one row.
				if (rs.isFirst() && rs.isLast()) {
					return Collections.singletonList(t);
				} else if (result == null) {
					result = new ArrayList<>();
					result.add(t);
				} else {
					result.add(t);
				}
			}
			return result;
		} else {
			System.out.println("**************************************** RETURN EMPRY LIST FDOR EMPTY RESULT SET");
			return Collections.emptyList();
		}
	}; }
	
	/**
	 * Return a list of the single column values of the remaining rows.
	 * @return list
	 */
	public static <T> SQLFunction<ResultSet, List<T>> asList() { return rs -> {
		// Accepts only single-column results; values are cast to T unchecked, so a type mismatch
		// shows up at the caller.
		if (rs.getMetaData().getColumnCount() > 1) {
			throw new SQLException("Result contains more than one column");
		}
		if (rs.isBeforeFirst()) {
			ArrayList<T> result = null;
			while(rs.next()){
				@SuppressWarnings("unchecked")
				final T t = (T) rs.getObject(1);
				if (rs.isFirst() && rs.isLast()) {
					return Collections.singletonList(t);
				} else if (result == null) {
					result = new ArrayList<>();
					result.add(t);
				} else {
					result.add(t);
				}
			}
			// Reached only with two or more rows, since the one-row case returned early; trimming
			// drops spare list capacity.
			result.trimToSize();
			return result;
		} else {
			return Collections.emptyList();
		}
	}; }
}
