/*
 * Maps each enum column to the position of the first header cell that satisfies a matching
 * predicate, and keeps the charset and data start line that the header was found with. The
 * constructor does all matching up front, so isValid, getMissing and getColumnIndex only read the
 * resulting map.
 */
package uk.wellarix.mediamagic.common.util.csv;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import uk.wellarix.mediamagic.core.utils.Strings;

public class CSVHeader<T extends Enum<T> & ColumnName>   {

    public static <C extends Enum<C> & ColumnName> CSVHeaderBuilder<C> create(Class<C> cols) {
        return new CSVHeaderBuilder<>(cols);
    }
    
    private final Charset charset;
    final int startOfData;
    final List<String> headers;
    final Class<T> columnNames;
    /**
     * Holds only the columns that matched; a column with no key here is missing from the header.
     */
    final EnumMap<T, Integer> getPosition;
    final BiPredicate<T, String> matchColumn;

    public CSVHeader(Class<T> columnNames,  Charset charset, int line, List<String> headers) {
        // The default matcher needs exact equality between the column's columnName() and the cell
        // text.
        this(columnNames, charset, line, (t, s) -> Strings.equals(t.columnName(), s), headers);
    }

    public CSVHeader(Class<T> columnNames, Charset charset, int line, BiPredicate<T, String> matchColumns, List<String> headers) {
        this.charset = charset;
        this.startOfData = line;
        this.headers = headers;
        this.columnNames = columnNames;
        this.matchColumn = matchColumns;
        getPosition = new EnumMap<>(columnNames);
        for (T col : columnNames.getEnumConstants()) {
            // If the same header text appears twice, the lowest index wins because findFirst stops
            // at the first match; for example, headers Id, Name, Id put the Id column at 0.
            IntStream.range(0, headers.size())
                     .filter(i -> matchColumn.test(col, headers.get(i)))
                     .findFirst()
                     .ifPresent(i -> getPosition.put(col, i));
        }        
    }
    
    public T[] getColumns() {
        return columnNames.getEnumConstants();
    }
    
    public Class<T> getColumnsClass() {
        return columnNames;
    }
    
    public int getStartOfData() {
        return startOfData;
    }
    
    public boolean isValid() {
        // True only when every enum constant found a cell; extra header cells that match nothing
        // do not affect it.
        return getPosition.size() == columnNames.getEnumConstants().length;
    }
    
    public List<String> getMissing() {
        return Arrays.stream(columnNames.getEnumConstants())
                     .filter(s -> !getPosition.containsKey(s))
                     .map(ColumnName::columnName)
                     .collect(Collectors.toList());
    }
    
    public int getColumnIndex(T columnName) {
        // Unboxing throws NullPointerException for a column that never matched, so check isValid
        // first.
        return getPosition.get(columnName);
    }
    
    public Charset getCharset() {
        return charset;
    }
}
