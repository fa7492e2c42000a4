/*
 * Builds a header label from an enum constant name by dropping one leading underscore and turning
 * every other underscore into a space, so _Order_Date becomes "Order Date".
 */
package uk.wellarix.mediamagic.common.util.csv;

public interface ColumnName {
    public String name();
    
    default public String columnName() {
        String s = name();
        s = s.startsWith("_") ? s.substring(1) : s;
        s = s.replace('_', ' ');
        return s;
    }
}
