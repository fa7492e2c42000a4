package uk.wellarix.mediamagic.core.utils;

import java.math.BigDecimal;
import java.util.Collection;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

public class DataUtils {
    /**
     * A null or empty string maps to null. Any other name must match a constant exactly, or
     * Enum.valueOf throws IllegalArgumentException.
     */
    static public <T extends Enum<T>> T ofNullable(Class<T> e, String s) {
        return (s == null || s.length() == 0) ? null : Enum.valueOf(e, s);
    }

    static public <T extends Enum<T>> T ofNullable(Class<T> e, String s, T defaultValue) {
        return (s == null || s.length() == 0) ? defaultValue : Enum.valueOf(e, s);
    }

    @SafeVarargs
    final static public <T> T coalease(T... x) {
        for (T t : x) {
            if (t != null) return t;
        }
        return null;
    }

    private DataUtils() {
    }
    public static Integer [] getDefaultColumnWidth(DataSetMetaData md, String colName, int em) {
        int colIndex = md.getColumnIndex(colName);
        return getDefaultColumnWidth(md, colIndex, em);
    }
    public static Integer [] getDefaultColumnWidth( DataSetMetaData md, int col, int em) {
        return getDefaultColumnWidth(md.getColumnType(col), md.getColumnSize(col), em);
    }
    public static Integer [] getDefaultColumnWidth(DataSet.ColType type, int size, int em) {
        // Widths scale with em. For STRING with em 8 and size 30 the result is {80, 240, 120}.
        // Types not listed return null.
        switch( type ) { // new Integer[]{min, pref,max}
            case BOOLEAN: return new Integer[]{  3*em, 10*em,  5*em };
            case COLOR: return new Integer[]{  4*em, 10*em,  5*em };
            case PERCENT_BIG_DECIMAL:
            case PERCENT_DOUBLE: return new Integer[]{  8*em, 10*em,  8*em };
            case SHORT:
            case INTEGER:
            case FLOAT:
            case LONG:
            case TIMEINTERVAL:
            case VOLUME:
            case WEIGHT:
            case DOUBLE: return new Integer[]{ 8*em, 10*em,  8*em };
            case BIGDECIMAL:
            case CURRENCY: return new Integer[]{  8*em, 13*em, 8*em };
            case DATE: return new Integer[]{ 10*em, 11*em,10*em };
            case TIME: return new Integer[]{  8*em, 10*em, 8*em };
            case TIMESTAMP: return new Integer[]{ 16*em, 20*em, 16*em };
            case STRING:
                Integer [] i ;
                // Guards em*size against int overflow and assumes em is positive. A negative size
                // is treated as unbounded, with a preferred width of Integer.MAX_VALUE.
                if (size < 0 || size > Integer.MAX_VALUE/em) { i = new Integer[] { 10*em, Integer.MAX_VALUE, 30*em }; } 
                else if( size >= 100) {  i = new Integer[] { em*10, em*size, em*size/3 };  }
                else if( size >= 20) {  i = new Integer[] { em*size/3, em*size, em*size/2 };  }
                else if( size > 10) {  i = new Integer[] { em*size*2/3, em*size, em*size*2/3 };  } 
                else if( size > 1) {  i = new Integer[] { em*size/2, em*size, em*8 };  } 
                else { i = new Integer[] { em, em*5, em*5 };  }
            return i;
            default: return null; 
        }
    }
    /**
     * @param a A value.
     * @param b A value.
     * @return true if both or neither are null or if 'a' '.equals(b)'.
     */
    static public boolean isNullEqual(final Object a, final Object b) {
        if (a == null) {
            return b == null;
        } else if (a instanceof BigDecimal && b instanceof BigDecimal) {
            // BigDecimals are compared with compareTo so scale is ignored: 1.0 and 1.00 are equal
            // here, unlike with equals.
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        } else {
            return a.equals(b);
        }
    }

    /**
     * @param a A value.
     * @param b A value.
     * @return true if both are null or if 'a' '.equals(b)'; BigDecimals are compared by value.
     */
    static public boolean isSame(final Object a, final Object b) {
        if (a == null) {
            return b == null;
        } else if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        } else {
            return a.equals(b);
        }
    }
    /**
     * @param rowIndex
     * @param c
     * @return true if rowindex is greater=0 and is less than the size of 'c'.
     */
    public static  boolean inRange(int rowIndex, Collection<?> c) {
        if (rowIndex < 0) return false;
        if (rowIndex >= c.size()) return false;
        return true;
    }
    /**
     * Check if a DataSet contains the row index.
     * @param rowIndex
     * @param c
     * @return Return true if the row index is with in range of the DataSet.
     */
    public static  boolean isValidRow(int rowIndex, DataSet c) {
        if (rowIndex < 0) return false;
        if (rowIndex >= c.getRowCount()) return false;
        return true;
    }
    public static String joinStrings(CharSequence... strings) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : strings) {
            // A separator goes in before every item once any text is written, even for a null or
            // empty item, but never before the first text. ("a", null, "b") gives "a, , b" and
            // (null, "a") gives "a".
            if(sb.length()>0) sb.append(", ");
            if( s != null && s.length() > 0) sb.append(s);
        }
        return sb.toString();
    }
}
