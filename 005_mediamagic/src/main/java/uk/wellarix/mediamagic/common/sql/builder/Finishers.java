/*
 * Turns JDBC result sets into Java values: it builds objects through annotated or positional
 * constructors or by setting fields, and it also produces row arrays, lists, grouped maps, CSV and
 * JSON, along with reflective helpers that walk Column annotated fields to read, fill or compare
 * objects. Many methods return a FinisherFunction, whose outer lambda receives the result set
 * once, inspects its metadata and resolves columns to parameters or fields. That lambda then
 * returns a FinisherConstructor, which is called once per row to build a value from the current
 * row. asList and groupingBy drive this cycle by calling setup before the first next and
 * newInstance after each next. Values are converted by declared type in getObjectOfType, setField
 * and createFinisherConstructor, and each of these treats SQL NULL in its own way.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import static uk.wellarix.mediamagic.core.utils.ReflectUtils.newInstance;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.postgresql.jdbc.PgArray;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.JsonSerialisable;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.FinisherConstructor;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.FinisherFunction;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.ResultSetGetter;
import uk.wellarix.mediamagic.common.sql.builder.FinisherBase.SQLFunction;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Select;
import uk.wellarix.mediamagic.common.util.CSVWriter;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.data.Pair.Indexed;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Stateless holder of static finisher factories; the only shared state is the logger.
 */
public class Finishers {

    private static final Logger log = MLogger.log(Finishers.class);

    /**
     * Method reference matching ResultSetGetter's (result set, column index) shape, so it reads
     * the column as a String through getString.
     */
    public static final FinisherBase.ResultSetGetter<String> asString = ResultSet::getString;

    /**
     * Gives the column-name prefix of a Select annotated child field: the child type's simple name
     * when the annotation value is empty, otherwise the value itself. Example: a field of type
     * Address with an empty value yields "Address", and the same field with value "home" yields
     * "home".
     */
    private static String getSelectPrefix(Field f) {
        Select col = f.getAnnotation(Select.class);
        if (col != null && Strings.isEmpty(col.value()))
            return f.getType().getSimpleName();
        else
            return col.value();
    }

    /**
     * Provides a finisher that calls the first public constructor whose first
     * parameter has a Column annotation. Every parameter must be annotated and is
     * matched to the result set column of that name, so the ordering of columns
     * doesn't matter. The constructor is looked up once per result set.
     *
     * @see Finishers.toPojo(Class<T>)
     * @param cls the class to construct
     */
    public static <T> FinisherFunction<T> getConstructor(Class<T> cls) throws SQLException {
        // Runs once per result set. All metadata and reflection lookups happen here, and the
        // returned lambda reuses them for every row.
        return (rs) -> {
            var rsm = rs.getMetaData();
            var cols = rsm.getColumnCount();
            // The chosen constructor is the first public one that has at least one parameter and
            // whose first parameter carries Column. Later parameters are checked only in the loop
            // below.
            var constructor = (Constructor<T>) Arrays.stream(cls.getConstructors())
                    .filter(c -> c.getParameterCount() > 0)
                    .filter(c -> c.getParameters()[0].isAnnotationPresent(Column.class))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Cannot find constructor with Column annotations"));
            var parameters = constructor.getParameters();
            // Holds the 1-based result set column index for each constructor parameter position.
            // findColumn throws SQLException when a named column is absent, so setup fails before
            // any row is read.
            int[] colIndex = new int[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Column name = parameters[i].getAnnotation(Column.class);
                Objects.requireNonNull(name, "Reqired on all column annotations on class constructors.");
                colIndex[i] = rs.findColumn(name.value());
                // Type compatibility is checked only when debug logging is on, and a mismatch is
                // only logged, so setup carries on regardless.
                if (log.isDebugEnabled()) {
                    var columnClass = SQLUtils.convertSQLType(rsm.getColumnType(colIndex[i]), name.value())
                                              .getDataClass();
                    var argType = parameters[i].getType();
                    if (!columnClass.isAssignableFrom(argType)) {
                        log.error("Parameter {} is the type {} and i need {}", parameters[i], columnClass, argType);
                    }
                }
            }

            // Per row, collects one argument per parameter in constructor order, converting each
            // through getObjectOfType using the parameter's declared type and its resolved column
            // index.
            return (r) -> {
                Object[] t = new Object[parameters.length];
                try {
                    for (int i = 0; i < parameters.length; i++) {
                        t[i] = getObjectOfType(parameters[i].getType(), rs, colIndex[i]);
                    }
                    return constructor.newInstance(t);
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                         | InvocationTargetException e) {
                    // On a reflective failure, logs the constructor name and the runtime simple
                    // class names of the gathered arguments (null entries print as null) before
                    // wrapping the cause in a RuntimeException.
                    log.error("{}({})", constructor.getName(), Arrays.stream(t)
                            .map(p -> p == null ? null : p.getClass().getSimpleName())
                            .collect(Collectors.joining(", ")));
                    throw new RuntimeException(e);
                }
            };
        };
    }

    /**
     * Allows the most compact representation of a record class with the
     * column names ignored. You have to be careful that the order of
     * the columns from the database is the same as the order of the
     * record constructor
     * @param cls the class to construct, needs a constructor with one parameter per column
     */
    public static <T> FinisherFunction<T> constructorOrder(Class<T> cls) throws SQLException {
        // Positional variant: the column order of the query must match the constructor's parameter
        // order, because no names are compared.
        return (rs) -> {
            var rsm = rs.getMetaData();
            var cols = rsm.getColumnCount();
            // Lists every public constructor with its parameter count at trace level, which helps
            // when no constructor matches the column count.
            if (log.isTraceEnabled()) {
                log.trace(cls.getName() + " has " + cls.getConstructors().length + " constructor(s)\n"
                            + Arrays.stream(cls.getConstructors())
                                    .map(c -> c.toGenericString() + " -- " + c.getParameterCount())
                                    .collect(Collectors.joining("\n"))
                );
            }

            // Only constructors whose parameter count equals the column count qualify, and if none
            // does an IllegalArgumentException is thrown. Example: a three-column query against a
            // record with a three-component canonical constructor picks that constructor, and
            // column i+1 feeds parameter i.
            var constructor = (Constructor<T>) Arrays.stream(cls.getConstructors())
                    .filter(c -> c.getParameterCount() == cols)
                    .sorted(Comparator.comparing(Constructor::getParameterCount))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Cannot find with the correct number of columns (" + cols + ")"));
            final var parameters = constructor.getParameters();
            // Because of the filter above, params always equals cols, so t and parameters have the
            // same length.
            int params = constructor.getParameterCount();

            // Debug-only check that compares each column's mapped Java class with the parameter
            // type, logging mismatches together with the SQL type name without stopping setup.
            if (log.isDebugEnabled()) {
                for (int i = 0; i < params; i++) {
                    var columnClass = SQLUtils.convertSQLType(rsm.getColumnType(i + 1), rsm.getColumnName(i + 1))
                            .getDataClass();
                    var argType = parameters[i].getType();
                    if (!columnClass.isAssignableFrom(argType)) {
                        log.error("Parameter {} is the type {} and i need {} because result set column is {}", parameters[i],
                                argType, columnClass, rsm.getColumnTypeName(i + 1));
                    }
                }
            }
            /**
             * call getObjectOfType(parameters[i].getType(), rs, i + 1) for all columns i
             * in the result set
             */
            return (r) -> {
                // One slot per column; each is filled by converting column i+1 to the type of
                // parameter i.
                Object[] t = new Object[cols];
                try {
                    for (int i = 0; i < params; i++) {
                        t[i] = getObjectOfType(parameters[i].getType(), rs, i + 1);
                    }
                    return constructor.newInstance(t);
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                         | InvocationTargetException e) {
                    // Same failure handling as getConstructor: logs the argument class names, then
                    // wraps the exception so it can escape the row lambda.
                    log.error("{}({})", constructor.getName(), Arrays.stream(t)
                            .map(p -> p == null ? null : p.getClass().getSimpleName())
                            .collect(Collectors.joining(", ")));
                    throw new RuntimeException(e);
                }
            };
        };
    }

    /**
     * Delegates to the deep field builder, which maps fields by name with an optional class-name
     * prefix and recurses into Select children.
     */
    public static <T> FinisherFunction<T> toPojo(Class<T> pojoClass) throws SQLException {
        return createDeepFieldBuilder(pojoClass);
    }

    /**
     * Same mapping as toPojo(Class), except that each row's instance comes from the supplied
     * function and the mapped fields are then set on it.
     */
    public static <T> FinisherFunction<T> toPojo(Class<T> pojoClass, SQLFunction<ResultSet, T> constructor)
            throws Exception {
        return createDeepFieldBuilder(pojoClass, constructor);
    }

    /**
     * Detects whether the query prefixes columns with the class name. Example: for class Order
     * with columns order_id and order_total, the first column starts with "Order_" (ignoring
     * case), so the prefix becomes "Order" and a field id is looked up as "Order_id". JDBC column
     * names are matched case-insensitively.
     */
    private static <T> FinisherFunction<T> createDeepFieldBuilder(Class<T> pojoClass)
            throws SQLException {
        return (rs) -> {
            var rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            String prefix = "";
            final String pojoClassName = pojoClass.getSimpleName();
            // Check the class name in the column names
            for (int i = 1; i <= cols; i++) {
                var colName = rsmd.getColumnName(i);
                if (Strings.startsWithIgnoreCase(colName, pojoClassName + "_")) {
                    prefix = pojoClassName;
                    break;
                }
            }
            // Copied into a final variable because the per-row lambda may only capture effectively
            // final locals, and prefix is reassigned inside the loop.
            final String finalPrefix = prefix;
            // The prefix-to-fields map is built once per result set and shared by every row built
            // from it.
            var fieldsMap = createFieldMap(finalPrefix, pojoClass, rs);
            return r -> constructPojo(finalPrefix, pojoClass, fieldsMap, r);
        };
    }

    /**
     * Identical prefix detection to the no-constructor variant. Only the per-row step differs,
     * using the caller's function to create the instance.
     */
    private static <T> FinisherFunction<T> createDeepFieldBuilder(Class<T> pojoClass, SQLFunction<ResultSet, T> constructor)
            throws SQLException {
        return (rs) -> {
            var rsmd = rs.getMetaData();
            int cols = rsmd.getColumnCount();
            String prefix = "";
            final String pojoClassName = pojoClass.getSimpleName();
            // Check the class name in the column names
            for (int i = 1; i <= cols; i++) {
                var colName = rsmd.getColumnName(i);
                if (Strings.startsWithIgnoreCase(colName, pojoClassName + "_")) {
                    prefix = pojoClassName;
                    break;
                }
            }
            final String finalPrefix = prefix;
            var fieldsMap = createFieldMap(finalPrefix, pojoClass, rs);
            return r -> constructPojo(finalPrefix, constructor, fieldsMap, r);
        };
    }

    /**
     * Flat field mapping without prefixes or children. The result is an array indexed by column
     * position that holds the field to fill from that column, or null.
     */
    public static <T> FinisherFunction<T> createFieldBuilder(Class<T> pojoClass) throws SQLException {
        return (rs) -> {
            List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);
            var rsm = rs.getMetaData();
            var cols = rsm.getColumnCount();
            Field[] mapFields = new Field[cols];
            for (var f : fields) {
                // Needed so that private or otherwise inaccessible fields can be written later
                // through Field.set.
                f.setAccessible(true);
                Column col = f.getAnnotation(Column.class);
                int colIndex;
                try {
                    // 1 No value or as
                    if (col == null || (Strings.isEmpty(col.value()) && col.as().isEmpty())) {
                        colIndex = rs.findColumn(f.getName());
                    }
                    // 2 As value
                    else if (!col.as().isEmpty()) {
                        colIndex = rs.findColumn(col.as());
                    } else
                    // 3 Name value
                        colIndex = rs.findColumn(col.value());
                } catch (SQLException e) {
                    // A column that findColumn cannot find leaves the field unmapped instead of
                    // failing setup.
                    colIndex = 0;
                }
                if (colIndex >= 1) {
                    // If two fields resolve to the same column, the later one in field order
                    // replaces the earlier one in that slot.
                    mapFields[colIndex - 1] = f;
                }
            }
            // Converts the column-to-field array into the per-row constructor.
            return createFinisherConstructor(pojoClass, mapFields);
        };
    }

    /**
     * Maps the Column annotated fields of the class to the result set columns
     * by name. Columns that are not found are ignored.
     *
     * @param prefex not used
     * @param pojoClass the class to construct
     * @see createDeepFieldBuilder
     */
    public static <T> FinisherFunction<T> createFieldBuilder(String prefex, Class<T> pojoClass)
            throws SQLException {
        // Same mapping and lookup precedence as createFieldBuilder(Class).
        return (rs) -> {
            List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);
            ResultSetMetaData rsm = rs.getMetaData();
            int cols = rsm.getColumnCount();
            Field[] mapFields = new Field[cols];
            for (var f : fields) {
                int colIndex;
                try {
                    f.setAccessible(true);
                    var col = f.getAnnotation(Column.class);
                    // 1. No value or as
                    if (col == null || (Strings.isEmpty(col.value()) && col.as().isEmpty())) {
                        colIndex = rs.findColumn(f.getName());
                    } else
                    // 2 As value
                    if (!col.as().isEmpty()) {
                        colIndex = rs.findColumn(col.as());
                    } else
                    // 3 Name value
                        colIndex = rs.findColumn(col.value());
                } catch (SQLException e) {
                    // Unknown columns are swallowed here, so a field with no matching column
                    // simply stays at the instance's default.
                    colIndex = 0;
                }
                if (colIndex >= 1)
                    mapFields[colIndex - 1] = f;
            }
            return createFinisherConstructor(pojoClass, mapFields);
        };
    }

    /**
     * Builds a map from prefix to the column indexed fields of the class, including
     * the fields of child classes annotated with Select under their own prefix.
     *
     * @param prefix the column name prefix of the class, empty for none
     * @param pojoClass the class to map
     * @param rs the result set to find the columns in
     */
    public static <T> Map<String, ArrayList<Indexed<Field>>> createFieldMap(String prefix,
                                                                            Class<T> pojoClass, ResultSet rs)
            throws SQLException {
        // Column fields and Select child fields are gathered separately. Children are resolved
        // recursively under their own prefixes, while column fields are resolved against this
        // class's prefix.
        List<Field> fields = ReflectUtils.annotatedFields(pojoClass, Column.class);
        List<Field> childPojos = ReflectUtils.annotatedFields(pojoClass, Select.class);

        ArrayList<Indexed<Field>> pojoFields = new ArrayList<>(fields.size());
        ResultSetMetaData rsmd = rs.getMetaData();
        // The debug-enabled guard wraps trace-level calls, so the column listing appears only when
        // trace is also enabled.
        if (log.isDebugEnabled()) {
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                log.trace("createFieldMap Column found {}.{}", rsmd.getTableName(i), rsmd.getColumnLabel(i));
            }
        }

        final Map<String, ArrayList<Indexed<Field>>> fieldsMap;
        // With no children, a single immutable entry is enough, because nothing else is ever added
        // to the map itself. The pojoFields list stays mutable and is filled below.
        if (childPojos.isEmpty()) {
            fieldsMap = Collections.singletonMap(prefix, pojoFields);
        } else {
            // A mutable, key-sorted map is needed so that each child's entries can be merged in.
            fieldsMap = new TreeMap<>();
            fieldsMap.put(prefix, pojoFields);
            for (var f : childPojos) {
                f.setAccessible(true);
                String childPrefix = getSelectPrefix(f);
                Class<?> childClass = f.getType();
                // Recursion returns the child's own prefix entry plus any of its descendants, all
                // looked up against the same result set.
                Map<String, ArrayList<Indexed<Field>>> children = createFieldMap(childPrefix, childClass, rs);
                // Each prefix must be unique across the whole tree. Example: two fields of type
                // Address that both have an empty Select value would both claim "Address", so an
                // IllegalArgumentException is thrown.
                Optional<String> dup = children.keySet().stream().filter(fieldsMap::containsKey).findAny();
                dup.ifPresent(s -> {
                    throw new IllegalArgumentException("Duplicated prefix " + s + " for class " + childClass.getName());
                });
                fieldsMap.putAll(children);
                // Adds a placeholder entry with index 0 for the child field. constructPojo
                // recognises the Select annotation and builds the child recursively instead of
                // reading a column. The list is already in fieldsMap, so the addition is visible
                // there.
                pojoFields.add(new Indexed<>(0, f));
            }
        }

        log.trace("createFieldMap Building '{}' fields", prefix);
        /*
         * With a prefix the columns are looked up as {prefix}_{fieldname}.
         */
        final String fieldNamePrefix = Strings.isEmpty(prefix) ? "" : prefix + "_";
        for (var f : fields) {
            int colIndex;
            try {
                f.setAccessible(true);
                var col = f.getAnnotation(Column.class);
                log.trace("createFieldMap found annotation {}", col);
                // 1. No value or as
                if (col == null || Strings.isEmpty(col.value())) {
                    log.atTrace().addArgument(fieldNamePrefix).addArgument(f::getName)
                       .log("createFieldMap looking for name column {}{}");
                    colIndex = rs.findColumn(fieldNamePrefix + f.getName());
                } else
                // 2 As value
                if (!col.as().isEmpty()) {
                    log.trace("createFieldMap looking for column .as {}{}", fieldNamePrefix, col.as());
                    colIndex = rs.findColumn(fieldNamePrefix + col.as());
                } else {
                    // 3 Name value
                    log.trace("createFieldMap looking for column .value {}{}", fieldNamePrefix, col.value());
                    colIndex = rs.findColumn(fieldNamePrefix + col.value());
                }
            } catch (SQLException e) {
                // A missing column makes findColumn throw. The index becomes 0, and the field is
                // skipped below instead of failing the whole mapping.
                colIndex = 0;
            }
            if (colIndex >= 1) {
                log.atDebug()
                   .addArgument(f::getName)
                   .log("createFieldMap adding {} -> {}", colIndex);
                // Stores the 1-based column index with the field; setField later reads from that
                // index on each row.
                pojoFields.add(new Indexed<>(colIndex, f));
            } else {
                log.atDebug()
                   .addArgument(f::getName)
                   .log("createFieldMap IGNORING {} -> {}", colIndex);
            }
        }
        return fieldsMap;
    }

    /**
     * Maps each column to the class's own declared field with the same name, ignoring case.
     * Inherited fields are not considered, and columns without a matching field map to null.
     * Collectors.toMap throws IllegalStateException if two fields differ only in case.
     */
    public static <T> FinisherFunction<T> createFieldNameBuilder(Class<T> pojoClass) throws SQLException {
        return (rs) -> {
            var rsm = rs.getMetaData();
            var fields = Arrays.stream(pojoClass.getDeclaredFields())
                               .collect(Collectors.toMap(f -> f.getName().toLowerCase(), f -> f));

            var cols = rsm.getColumnCount();
            Field[] mapFields = new Field[cols];
            for (int i = 0; i < cols; i++) {
                String colName = rsm.getColumnName(i + 1);
                // Columns and fields are matched case-insensitively by lowercasing both sides.
                // Example: column USER_ID finds field user_id.
                mapFields[i] = fields.get(colName.toLowerCase());
            }
            return createFinisherConstructor(pojoClass, mapFields);
        };
    }

    /**
     * Creates the pojo with ReflectUtils.newInstance and sets its mapped fields,
     * constructing Select annotated children with their own prefix.
     */
    private static <T> T constructPojo(String prefix, Class<T> pojoClass, Map<String, ArrayList<Indexed<Field>>> fields,
                                       ResultSet r)
            throws SQLException {
        try {
            // A fresh instance is created per row through ReflectUtils.newInstance before any
            // fields are set.
            T pojo = newInstance(pojoClass);
            ArrayList<Indexed<Field>> fieldMap = fields.get(prefix);
            // With no mapped fields for this prefix, the bare new instance is returned unchanged.
            if (fieldMap == null || fieldMap.isEmpty()) {
                log.trace("No field mappings found for {} and class {}", prefix, pojoClass);
                return pojo;
            }
            for (var e : fieldMap) {
                var field = e.getValue();
                int i = e.getIndex();
                // Select entries carry index 0 and are filled by recursing with the child's prefix
                // into the same shared map. Ordinary entries are read from their stored column
                // index.
                if (field.isAnnotationPresent(Select.class)) {
                    var childPrefix = getSelectPrefix(field);
                    var childPojo = constructPojo(childPrefix, field.getType(), fields, r);
                    field.set(pojo, childPojo);
                } else {
                    setField(pojo, field, r, i);
                }
            }
            return pojo;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                 | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T constructPojo(String prefix, SQLFunction<ResultSet, T> constructor,
                                       Map<String, ArrayList<Indexed<Field>>> fields, ResultSet r) throws SQLException {
        try {
            // The caller's function builds the instance from the current row. Any fields mapped
            // afterwards overwrite whatever it set.
            T pojo = constructor.apply(r);
            ArrayList<Indexed<Field>> fieldMap = fields.get(prefix);
            if (fieldMap == null || fieldMap.isEmpty()) {
                log.atDebug().addArgument(prefix).addArgument(pojo::getClass).log("No field mappings found for {} and class {}");
                return pojo;
            }
            for (var e : fieldMap) {
                var field = e.getValue();
                int i = e.getIndex();
                if (field.isAnnotationPresent(Select.class)) {
                    var childPrefix = getSelectPrefix(field);
                    // Children are always created with the reflective constructPojo, even when the
                    // parent came from the supplied function.
                    var childPojo = constructPojo(childPrefix, field.getType(), fields, r);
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
     * Gets an object of a certain type based on the type of the field.
     */
    private static Object getObjectOfType(Class<?> type, ResultSet r, int i)
            throws IllegalAccessException, SQLException {
        // Converts one column to the requested Java type. For primitive types JDBC returns 0 or
        // false on SQL NULL, so NULLs cannot be told apart there. For object types, wasNull is
        // checked after the read because it reports on the last value read.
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
                String value = r.getString(i);
                return r.wasNull() ? null : value;
            } else if (type == Currency.class) {
                return MCurrency.getCurrency(r.getString(i));
            } else if (type.isEnum()) {
                String value = r.getString(i);
                // An unknown name makes Enum.valueOf throw IllegalArgumentException, which the
                // catch below rewraps with the target type.
                return r.wasNull() ? null : Enum.valueOf((Class) type, value);
            } else if (type == LocalDate.class) {
                Date date = r.getDate(i);
                return r.wasNull() ? null : date.toLocalDate();
            } else if (type == LocalDateTime.class) {
                Timestamp date = r.getTimestamp(i);
                return r.wasNull() ? null : date.toLocalDateTime();
            } else if (type == java.util.List.class) {
                var array = r.getArray(i);
                // A SQL NULL array becomes an empty list rather than null. Otherwise the elements
                // are wrapped as a list backed by the fetched array.
                var value = r.wasNull() ? Collections.emptyList()
                        : Arrays.asList((Object[]) array.getArray());
                if (array != null)
                    array.free();
                return value;
            } else if (type.isArray()) {
                // Primitive arrays are read directly as their own array type
                if (type.getComponentType().isPrimitive()) {
                    // Primitive component types are requested through getObject with the array
                    // class, because getArray yields object arrays.
                    return r.getObject(i, type);
                }
                var array = r.getArray(i);
                var value = r.wasNull() ? null : array.getArray();
                if (array != null)
                    array.free();
                return value;
            } else {
                // Any other type is passed through exactly as the driver returns it.
                return r.getObject(i);
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Setting field type " + type, e);
        } catch (SQLException e) {
            // Rewraps driver errors so the message names the column and the target type.
            throw new SQLException("getting field " + r.getMetaData().getColumnName(i) + " type " + type,
                    e);
        }
    }

    /**
     * Writes one column into a field by type. In contrast to getObjectOfType, a NULL String, enum
     * or JSON value leaves the field's current value untouched, and a NULL List becomes a new
     * empty mutable ArrayList.
     */
    private static void setField(Object pojo, Field field, ResultSet r, int i)
            throws IllegalAccessException, SQLException {
        var type = field.getType();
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
                String value = r.getString(i);
                if (!r.wasNull())
                    field.set(pojo, value);
            } else if (type == Currency.class) {
                field.set(pojo, MCurrency.getCurrency(r.getString(i)));
            } else if (type.isEnum()) {
                String value = r.getString(i);
                if (!r.wasNull())
                    field.set(pojo, Enum.valueOf((Class) field.getType(), value));
            } else if (type == LocalDate.class) {
                Date date = r.getDate(i);
                // Dates and timestamps are set to null on SQL NULL, which overwrites any default
                // value.
                field.set(pojo, r.wasNull() ? null : date.toLocalDate());
            } else if (type == LocalDateTime.class) {
                Timestamp date = r.getTimestamp(i);
                field.set(pojo, r.wasNull() ? null : date.toLocalDateTime());
            } else if (type == java.util.List.class) {
                var array = r.getArray(i);
                var list = new ArrayList<>();
                if (!r.wasNull()) {
                    for (var o : ((Object[]) array.getArray())) {
                        list.add(o);
                    }
                }
                field.set(pojo, list);
                if (array != null)
                    array.free();
            } else if (type.isArray()) {
                // Primitive arrays are set from getObject
                if (type.getComponentType().isPrimitive()) {
                    // This branch calls getObject without a target class, so the field accepts
                    // whatever the driver returns for the primitive array column.
                    field.set(pojo, r.getObject(i));
                } else {
                    var array = r.getArray(i);
                    field.set(pojo, r.wasNull() ? null : array.getArray());
                    if (array != null)
                        array.free();
                }
            } else if (JsonSerialisable.class.isAssignableFrom(field.getType())) {
                String value = r.getString(i);
                if (!r.wasNull()) {
                    field.set(pojo, JsonSerialisable.fromJson(value, type));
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
     * Access is granted once, outside the per-row lambda, so rows pay only for the reads and sets.
     */
    private static <T> FinisherConstructor<T> createFinisherConstructor(Class<T> pojoClass, Field[] mapFields) {
        Arrays.stream(mapFields).filter(f -> f != null)
                .forEach(f -> f.setAccessible(true));

        return (r) -> {
            try {
                T pojo = newInstance(pojoClass);
                // The loop position i matches column i+1; null slots are columns without a field.
                for (int i = 0; i < mapFields.length; i++) {
                    if (mapFields[i] != null) {
                        if (mapFields[i].getType() == String.class) {
                            // Strings are set directly, including null on SQL NULL, unlike
                            // setField, which skips the write.
                            mapFields[i].set(pojo, r.getString(i + 1));
                        } else if (mapFields[i].getType() == Currency.class) {
                            mapFields[i].set(pojo, MCurrency.getCurrency(r.getString(i + 1)));
                        } else if (mapFields[i].getType().isEnum()) {
                            String value = r.getString(i + 1);
                            if (r.wasNull()) {
                                mapFields[i].set(pojo, null);
                            } else {
                                mapFields[i].set(pojo, Enum.valueOf((Class) mapFields[i].getType(), value));
                            }
                        } else if (mapFields[i].getType() == LocalDate.class) {
                            Date date = r.getDate(i + 1);
                            mapFields[i].set(pojo, r.wasNull() ? null : date.toLocalDate());
                        } else if (mapFields[i].getType() == LocalDateTime.class) {
                            Timestamp date = r.getTimestamp(i + 1);
                            mapFields[i].set(pojo, r.wasNull() ? null : date.toLocalDateTime());
                        } else {
                            // Primitives and all other types go through getObject and rely on
                            // Field.set to unwrap or accept the returned object.
                            mapFields[i].set(pojo, r.getObject(i + 1));
                        }
                    }
                }
                return pojo;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                     | InvocationTargetException
                     | NoSuchMethodException | SecurityException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Generic row reader that returns column values in order. PostgreSQL array values are replaced
     * with their Java arrays and freed right away.
     */
    public static FinisherFunction<Object[]> toRowArray() {
        return (rs) -> {
            int cols = rs.getMetaData().getColumnCount();
            return r -> {
                Object[] t = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    t[i] = rs.getObject(i + 1);
                    if (t[i] instanceof PgArray pgArray) {
                        t[i] = pgArray.getArray();
                        pgArray.free();
                    }
                }
                return t;
            };
        };
    }

    /**
     * Reads every column as text with getString, so SQL NULLs appear as null entries.
     */
    public static FinisherFunction<String[]> toStringRowArray() {
        return rs -> {
            int cols = rs.getMetaData().getColumnCount();
            return r -> {
                String[] t = new String[cols];
                for (int i = 0; i < cols; i++) {
                    t[i] = rs.getString(i + 1);
                }
                return t;
            };
        };
    }


    /**
     * Visits every non-Transient Column field by using a predicate that accepts all columns.
     */
    public static final void forEachField(final Object pojo, BiConsumer<String, Object> set) {
        forEachField(pojo, x -> true, set);
    }

    /**
     * Creates a new instance and sets every Column annotated field that is not {@code Transient}
     * to {@code get.apply(column)}, if {@code when.test(column)} is true.
     */
    public static final <T> T forEachField(Class<T> pojoClass, Predicate<Column> when,
                                           Function<Column, Object> get) {
        // The field list comes from the created instance's runtime class. Fields rejected by when
        // keep the values set by the no-argument creation.
        try {
            T pojo = newInstance(pojoClass);
            List<Field> fields = ReflectUtils.annotatedFieldsWithIntrospect(
                    pojo.getClass(),
                    Column.class);
            for (var f : fields) {
                if (f.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                f.setAccessible(true);
                var col = f.getAnnotation(Column.class);
                if (when.test(col)) {
                    Object value = get.apply(col);
                    f.set(pojo, value);
                }
            }
            return pojo;
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException
                 | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Iterates through all Column annotated fields that are not {@code Transient}
     * and calls {@code set.accept(column, value)} for each value that is not null.
     */
    public static final void forEachField(final Object pojo, Predicate<Column> when,
                                          BiConsumer<String, Object> set) {
        // Null field values are skipped, so set only sees columns that hold values, keyed by the
        // annotation's value.
        try {
            List<Field> fields = ReflectUtils.annotatedFieldsWithIntrospect(
                    pojo.getClass(),
                    Column.class);
            for (var f : fields) {
                if (f.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                f.setAccessible(true);
                var col = f.getAnnotation(Column.class);
                if (when.test(col)) {
                    var value = f.get(pojo);
                    if (value != null)
                        set.accept(col.value(), value);
                }
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Iterates through all Column annotated fields that are not {@code Transient}
     * and calls {@code set.accept(column, newValue)} for each value that differs
     * between the old and the new pojo.
     */
    public static final <T> void forEachField(T oldPojo, T newPojo,
                                              Predicate<Column> when, BiConsumer<String, Object> set) {
        // Fields are taken from newPojo's class, so oldPojo must have the same fields; otherwise
        // Field.get throws, and the exception is wrapped in a RuntimeException. Example: if a name
        // column holds "a" in the old object and "b" in the new one, set receives the column name
        // and "b". A value changed to null is passed on as null.
        try {
            List<Field> fields = ReflectUtils.annotatedFieldsWithIntrospect(
                    newPojo.getClass(),
                    Column.class);
            for (var f : fields) {
                if (f.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                f.setAccessible(true);
                var col = f.getAnnotation(Column.class);
                if (when.test(col)) {
                    var newValue = f.get(newPojo);
                    var oldValue = f.get(oldPojo);
                    if (!Objects.equals(oldValue, newValue))
                        set.accept(col.value(), newValue);

                }
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static SQLFunction<ResultSet, File> toCSV(String filename) throws SQLException {
        return rs -> {
            try {
                // The file comes from the project's Files.createTempFile with the given name and a
                // .csv suffix, and it is returned to the caller.
                File file = Files.createTempFile(filename, ".csv");
                // try-with-resources closes the writer before the file is returned, and
                // IOException is rethrown as SQLException to fit the SQLFunction signature.
                try (FileWriter w = new FileWriter(file)) {
                    toCSV(w).apply(rs);
                    w.flush();
                }
                return file;
            } catch (IOException e) {
                throw new SQLException(e);
            }
        };
    }

    /**
     * Writes a header of column labels, then one line per remaining row. Every value is read
     * through getString. The writer is flushed but not closed, so the caller still owns it.
     */
    public static <T extends Writer> SQLFunction<ResultSet, T> toCSV(T writer) throws SQLException {
        return (rs) -> {
            try {
                var w = new CSVWriter(writer);
                int cols = rs.getMetaData().getColumnCount();
                String[] h = new String[cols];
                for (int i = 0; i < cols; i++) {
                    h[i] = rs.getMetaData().getColumnLabel(i + 1);
                }
                w.writeNext(h);
                while (rs.next()) {
                    String[] t = new String[cols];
                    for (int i = 0; i < cols; i++) {
                        t[i] = rs.getString(i + 1);
                    }
                    w.writeNext(t);
                }
                w.flush();
                return writer;
            } catch (IOException e) {
                throw new SQLException(e);
            }
        };
    }

    public static SQLFunction<ResultSet, String> toCSV() throws SQLException {
        // Collects the CSV in memory and returns the whole text.
        return rs -> toCSV(new StringWriter()).apply(rs).toString();
    }

    /**
     * Reads a SQL array column as an object array. The result is null on SQL NULL, and the
     * driver's array is freed after use.
     */
    public static <T> ResultSetGetter<T[]> asArray() {
        return (r, i) -> {
            var array = r.getArray(i);
            @SuppressWarnings("unchecked")
            var out = (T[])(r.wasNull() ? null : array.getArray());
            if (array != null)
                array.free();
            return out;
        };
    }

    public static ResultSetGetter<int[]> asIntArray() {
        return (r, i) -> {
            // The cast succeeds only when the driver returns an int[] from getObject; otherwise it
            // throws ClassCastException.
            return (int[]) r.getObject(i);
        };
    }

    public static <T> SQLFunction<ResultSet, List<T>> asList(Class<T> cls) throws SQLException {
        // Records are built positionally, so their query column order must match the record
        // components. Other classes go through toPojo's name-based field mapping.
        if (cls.isRecord())
            return asList(constructorOrder(cls));
        return asList(toPojo(cls));
    }

    public static <T> SQLFunction<ResultSet, List<T>> asList(FinisherFunction<T> finisher) {
        return (rs) -> {
            // isBeforeFirst is false when there are no rows or the cursor has already moved, and
            // both cases give an immutable empty list.
            if (rs.isBeforeFirst()) {
                var constructor = finisher.setup(rs);
                ArrayList<T> result = null;
                while (rs.next()) {
                    T t = constructor.newInstance(rs);
                    // On a one-row result this check is true for the first row, which returns an
                    // immutable singleton list. Example: one row gives singletonList, while three
                    // rows give an ArrayList of three.
                    if (rs.isFirst() && rs.isLast()) {
                        return Collections.singletonList(t);
                    }
                    if (result == null)
                        result = new ArrayList<>();
                    result.add(t);
                }
                return result;
            }
            return Collections.emptyList();
        };
    }

    /**
     * Finisher that casts the single column of each row.
     */
    public static <T> SQLFunction<ResultSet, List<T>> asList() {
        return (rs) -> {
            // Only a single-column result is accepted; wider results throw SQLException before any
            // rows are read.
            if (rs.getMetaData().getColumnCount() > 1)
                throw new SQLException("Result contains more than one column");
            if (rs.isBeforeFirst()) {
                ArrayList<T> result = null;
                while (rs.next()) {
                    @SuppressWarnings("unchecked")
                    var t = (T) rs.getObject(1);
                    if (rs.isFirst() && rs.isLast()) {
                        return Collections.singletonList(t);
                    }
                    if (result == null)
                        result = new ArrayList<>();
                    result.add(t);
                }
                // Reached only with two or more rows, because zero rows take the empty branch and
                // one row returns early, so result is never null here.
                result.trimToSize();
                return result;
            }
            return Collections.emptyList();
        };
    }

    public static <K, T> SQLFunction<ResultSet, Map<K, List<T>>> groupingBy(
            SQLFunction<ResultSet, K> keyExtractor,
            FinisherFunction<T> finisher) {
        return rs -> {
            // The setup step runs once. Each following row is keyed, and rows whose key is null
            // are skipped entirely.
            if (rs.isBeforeFirst()) {
                var constructor = finisher.setup(rs);
                var map = new HashMap<K, List<T>>();
                K lastKey = null;
                while (rs.next()) {
                    var myKey = keyExtractor.apply(rs);
                    if (myKey == null)
                        continue;
                    /*
                     * The rows are expected to be ordered by the key; a key that
                     * returns after a different key means they are not.
                     */
                    if (lastKey != null && !myKey.equals(lastKey) && map.containsKey(myKey)) {
                        log.error("You have forgotten to order the result set " + rs.getMetaData().getTableName(1));
                    }
                    lastKey = myKey;
                    var list = map.get(myKey);
                    if (list == null) {
                        list = new ArrayList<T>();
                        map.put(myKey, list);
                    }
                    // Within each key, values keep the row order of the result set.
                    list.add(constructor.newInstance(rs));
                }
                return map;
            }
            return Collections.emptyMap();
        };
    }

    public static <K, V> FinisherFunction<Map<K, V>> asMap(
            SQLFunction<ResultSet, K> keyF,
            SQLFunction<ResultSet, V> valueF) {
        // The setup argument is ignored. The returned step reads every remaining row itself, so a
        // single call yields the whole map, and a repeated key keeps the value from the later row.
        return x -> {
            return (rs) -> {
                if (rs.isBeforeFirst()) {
                    var result = new HashMap<K, V>();
                    while (rs.next()) {
                        K key = keyF.apply(rs);
                        V value = valueF.apply(rs);
                        result.put(key, value);
                    }
                    return result;
                }
                // A result set with no rows, or one already advanced, gives an immutable empty
                // map.
                return Collections.emptyMap();
            };
        };
    }

    /**
     * Constructs a finisher that returns a JSON string of all the values in the result set.
     *
     * @param formatted whether the JSON is formatted
     */
    public static FinisherFunction<String> asJsonString(boolean formatted) {
        return rx -> {
            // Column names are captured once at setup and reused as JSON keys for every row.
            int columnCount = rx.getMetaData().getColumnCount();
            var column = new String[columnCount];
            for (var i = 0; i < columnCount; i++) {
                column[i] = rx.getMetaData().getColumnName(i + 1);
            }
            return (rs) -> {
                var m = JsonQ.$();
                for (var i = 0; i < columnCount; i++) {
                    // SQL NULL values are left out of the object. Arrays become lists of their
                    // elements, and other values go through addIfNotEmpty.
                    var val = rs.getObject(i + 1);
                    if (val != null) {
                        if (val instanceof Array array) {
                            m.add(column[i], Arrays.asList((Object[]) array.getArray()));
                            array.free();
                        } else {
                            m.addIfNotEmpty(column[i], val);
                        }
                    }
                }
                // formatted selects between JsonQ's formatted output and its compact JSON string
                // for each row.
                return formatted ? m.format() : m.toJson();
            };
        };
    }

}
