/*
 * Holds a named, typed column as a map from keys to values. It can be built from a two-column
 * ResultSet, from a string map, or by a stream collector. add merges two columns into a new one.
 */
package uk.wellarix.mediamagic.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.sql.SQLUtils;

public record DataSetColumn<Key>(String name, DataSet.ColType type, Map<Key, ? extends Object> values) {

    public static <K> DataSetColumn<K> fromResultSet(ResultSet rs) throws SQLException {
        // Column 1 supplies the keys and column 2 the values, name and type.
        if (rs.getMetaData().getColumnCount() != 2) {
            throw new SQLException("Need two column for this finisher");
        }

        int sqlType = rs.getMetaData().getColumnType(2);
        DataSet.ColType colType = SQLUtils.convertSQLType(sqlType, rs.getMetaData().getColumnName(2));
        String colName = rs.getMetaData().getColumnName(2);

        // isBeforeFirst is false both for a result set with no rows and for a cursor that has
        // already moved; either way the column gets an empty map.
        if (rs.isBeforeFirst()) {
            HashMap<K, Object> map = new HashMap<>();
            while (rs.next()) {
                K key = (K) rs.getObject(1);
                Object value = rs.getObject(2);
                // With duplicate keys the later row wins, unlike collectStrings, where
                // Collectors.toMap throws IllegalStateException.
                map.put(key, value);
            }
            return new DataSetColumn<>(colName, colType, map);
        } 
        return new DataSetColumn<>(colName, colType, Map.of());
    }

    public static <Key> DataSetColumn<Key> ofString(String name, Map<Key, String> values) {
        return new DataSetColumn<>(name, DataSet.ColType.STRING, values);
    }

    public static <Key, Value, T> Collector<T, ?, DataSetColumn<Key>> collectStrings(String name, Function<T, Key> keyExtractor,
            Function<T, String> valueExtractor) {

        return Collectors.collectingAndThen(Collectors.toMap(keyExtractor, valueExtractor), m -> ofString(name, m));
    }

    public static <Key> DataSetColumn<Key> empty() {
        // The empty column has a blank name and STRING type.
        return new DataSetColumn<>("",DataSet.ColType.STRING,Map.of());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public DataSetColumn<Key> add(DataSetColumn<Key> addend) {
        // Emptiness depends only on values, so an empty side is discarded together with its name
        // and type. Otherwise the name and type come from this, and the addend's values win on
        // shared keys: {1:a,2:b} add {2:c} gives {1:a,2:c}.
        if (this.isEmpty())
            return addend;
        else if (addend.isEmpty())
            return this;
        else {
            Map<Key,Object> values = new HashMap<>();
            values.putAll(this.values);
            values.putAll(addend.values);
            return new DataSetColumn<>(name, type, values);
        }

    }

}
