package uk.wellarix.mediamagic.common.test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static helpers that compare row maps in tests. Every check uses assert, so checks only fire when
 * the JVM runs with -ea.
 */
public class DBUtil {

    /**
     * Gets the double.
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param map     the map
     * @param key     the key
     * @return the double
     */
    public static <Key, Value> double getDouble(Map<Key, Value> map, Key key) {
        Value val = map.get(key);
        // Separates a missing key, which fails the assertion, from a stored null, which map.get
        // alone cannot tell apart.
        assert map.containsKey(key) : "Invalid key " + key;
        // A stored null reads as 0.0. A non-Number value throws ClassCastException.
        if (val == null) {
            return 0.0d;
        }
        return ((Number) val).doubleValue();
    }

    /**
     * Gets the big decimal.
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param map     the map
     * @param key     the key
     * @return the number
     */
    public static <Key, Value> BigDecimal getBigDecimal(Map<Key, Value> map, Key key) {
        Value val = map.get(key);
        assert map.containsKey(key) : "Invalid key " + key;
        // Null stays null here, unlike getDouble and getInt, which turn null into zero.
        if (val == null) {
            return null;
        }
        return (BigDecimal) val;
    }


    /**
     * Gets the big decimal.
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param map     the map
     * @param key     the key
     * @return the number
     */
    public static <Key, Value> BigDecimal getBigDecimal(Map<Key, Value> map, Key key, int index) {
        Value val = map.get(key);
        assert map.containsKey(key) : "Invalid key " + key;
        if (val == null) {
            return null;
        }
        // Only BigDecimal[] is indexed. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        if (val instanceof BigDecimal[] arr) {
            return arr[index];
        }
        // With assertions disabled, a value that is not an array returns null.
        assert false : "Key: " + key + " is not a BigDecimal array (" + val.getClass() + ")";
        return null;
    }

    /**
     * Gets the Interger.
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param map     the map
     * @param key     the key
     * @return the number
     */
    public static <Key, Value> int getInt(Map<Key, Value> map, Key key) {
        Value val = map.get(key);
        assert map.containsKey(key) : "Invalid key " + key;
        if (val == null) {
            return 0;
        }
        return ((Number) val).intValue();
    }


    /**
     * Gets the Interger.
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param map     the map
     * @param key     the key
     * @return the number
     */
    public static <Key, Value> int getInt(Map<Key, Value> map, Key key, int index) {
        Value val = map.get(key);
        assert map.containsKey(key) : "Invalid key " + key;
        if (val == null) {
            return 0;
        }
        // Both primitive int[] and boxed Integer[] are accepted. A null element in Integer[]
        // throws NullPointerException when unboxed.
        if (val instanceof int[] arr) {
            return arr[index];
        }
        if (val instanceof Integer[] arr) {
            return arr[index];
        }
        assert false : "Key: " + key + " is not an int array (" + val.getClass() + ")";
        // Reached only when assertions are disabled.
        return Integer.MIN_VALUE;
    }

    /**
     * Asserts equalness on two maps.
     * columns specified are ignored
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param got        the got
     * @param expected   the expected
     * @param ignore     the ignore
     */
    @SafeVarargs
    public static final <Key, Value> void assertDBEqualsAll(Map<Key, Value> got, Map<Key, Value> expected, Key... ignore) {
        // Sizes are checked first, so extra keys in expected are caught even though only got's
        // keys are walked. Ignored keys still count toward the size.
        assert got.size() == expected.size() : " got: " + got.size() + " fields  -- expected " + expected.size() + " fields.";
        List<Key> ignoreList = Arrays.asList(ignore);
        for (Key k : got.keySet()) {
            if (!ignoreList.contains(k)) {
                assert expected.containsKey(k) : "Expected field " + k + " not missing.";
                assertValueEquals(got.get(k), expected.get(k), "Key: " + k);
            }
        }
    }

    /**
     * Assert equals big decimal.
     *
     * @param got      the got
     * @param expected the expected
     */
    public static void assertEquals(BigDecimal got, BigDecimal expected, String message) {
        // Both null passes. Exactly one null fails the next assertion.
        if (got == null && expected == null) {
            return;
        }
        assert got != null && expected != null : "";
        // compareTo ignores scale, so 2.50 and 2.5 are equal, where equals would reject them.
        assert got.compareTo(expected) == 0 : message + " expected:<" + expected + "> but was:<" + got + ">";
    }

    /**
     * Assert equals on arrays.
     *
     * @param got      the got
     * @param expected the expected
     */
    public static void assertEqualsArray(Object got, Object expected) {
        assertEqualsArray(got, expected, "");
    }

    /**
     * Assert equals on arrays.
     *
     * @param got      the got
     * @param expected the expected
     */
    public static void assertEqualsArray(Object got, Object expected, String message) {
        if (got == null && expected == null) {
            return;
        }
        assert (got != null && expected != null) : "got: <" + got + "> expected: <" + expected + ">";

        assert got.getClass().isArray() : "exptected Array got " + got.getClass().getName();

        assert expected.getClass().isArray() : "exptected parameter is not an array : " + expected.getClass().getName();
        // deepEquals only takes Object[]. Wrapping each value in a one-element array lets
        // primitive and nested arrays be compared the same way.
        assert Arrays.deepEquals(new Object[]{got}, new Object[]{expected}) : message + "\n" +
                "     got: " + Arrays.deepToString(new Object[]{got}) + " \n" +
                "expected: " + Arrays.deepToString(new Object[]{expected});
    }

    /**
     * Asserts equalness on two maps.
     * columns specified are used
     *
     * @param <Key>   the generic type
     * @param <Value> the generic type
     * @param got        the got
     * @param expected   the expected
     * @param only       the only
     */
    @SafeVarargs
    public static final <Key, Value> void assertDBEquals(Map<Key, Value> got,
                                                     Map<Key, Value> expected,
                                                     Key... only) {
        // Unlike assertDBEqualsAll, only the listed keys are compared. With none listed, only the
        // sizes are checked.
        assert got.size() == expected.size() : " got: " + got.size() + " fields  -- expected " + expected.size() + " fields.";
        List<Key> onlyList = Arrays.asList(only);
        for (Key k : got.keySet()) {
            if (onlyList.contains(k)) {
                assert expected.containsKey(k) : "Expected field " + k + " not missing.";
                assertValueEquals(got.get(k), expected.get(k), "Key: " + k);
            }
        }
    }

    /**
     * Assert torrance.
     *
     * @param got the got
     * @param expected the expected
     * @param delta the delta
     */
    public static void assertTorrance(Number got, Number expected, double delta) {
        assert got != null : "got value is null";
        assert expected != null : "expected value is null";
        // Passes when expected lies in [got - delta, got + delta). For example, got 10 and delta
        // 0.5 accept 9.5 but not 10.5.
        assert got.doubleValue() + delta > expected.doubleValue() && got.doubleValue() - delta <= expected.doubleValue() :
                "Value outside tolerance of " + delta + " -- expected: <" + expected + "> but was: <" + got + ">";
    }


    /**
     * Assert torrance.
     *
     * @param got the got
     * @param expected the expected
     * @param delta the delta
     */
    public static void assertTorrance(Number got, Number expected, double delta, String message) {
        // Same range as above, but with no null checks. A null argument throws
        // NullPointerException.
        assert got.doubleValue() + delta > expected.doubleValue() && got.doubleValue() - delta <= expected.doubleValue() :
                message + "Value outside tolerance of " + delta + " -- expected: <" + expected + "> but was: <" + got + ">";
    }

    /**
     * One tab-indented "key : value" line per entry, in the map's iteration order.
     */
    public static String toString(Map<?,?> map) {
        StringBuilder sb = new StringBuilder();
        for (Object key : map.keySet()) {
            sb.append("\t").append(key).append(" : ").append(map.get(key)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Arrays are checked first, then BigDecimal pairs by value, then everything else with
     * Objects.equals.
     */
    private static void assertValueEquals(Object got, Object expected, String message) {
        if (got != null && got.getClass().isArray()) {
            assertEqualsArray(got, expected, message);
        } else if (got instanceof BigDecimal g && expected instanceof BigDecimal e) {
            assertEquals(g, e, message);
        } else {
            assert Objects.equals(got, expected) : message + " expected:<" + expected + "> but was:<" + got + ">";
        }
    }

    /**
     * Static helpers only, not instantiable.
     */
    private DBUtil() {
    }
}
