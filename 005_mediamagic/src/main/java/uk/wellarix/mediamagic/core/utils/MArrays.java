/*
 * Static helpers for building, searching, converting, joining, normalising and parsing arrays,
 * with no static state, so calls can come in any order. Several helpers build their result through
 * newArray from the input's runtime component type, so a String[] input gives a String[] result
 * and not an Object[]. Some methods reuse others: containsAny calls contains, the normalise
 * methods call sum, and the two-dimensional toStringArray calls the one-dimensional one.
 * combinations recurses through generateCombinations, and Arr wraps an array so it can be
 * compared, hashed and checked for equality by its contents.
 */
package uk.wellarix.mediamagic.core.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Utilities to deal with arrays of Objects.
 *
 */
public class MArrays {

    /**
     * Treats a null array and a zero-length array alike, so callers need no separate null check.
     */
    public static final boolean isEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Compare two arrays element by element.
     *
     * @param <T>
     * @param left
     * @param right
     * @return a positive value if left sorts after right, a negative value if
     * it sorts before, 0 if equal
     */
    public static <T extends Comparable<T>> int compare(final T[] left, final T[] right) {
        // Compares element by element in order; the first unequal pair decides. A null element in
        // left throws NullPointerException from compareTo.
        for (int i = 0; i < left.length; i++) {
            // Left still has elements but right has run out, so the longer left sorts after;
            // {1,2,3} against {1,2} gives 1.
            if (i >= right.length) {
                return 1;
            }
            final T ax = left[i];
            final T bx = right[i];
            final int comp = ax.compareTo(bx);
            if (comp != 0) {
                return comp;
            }
        }
        // Every element of left matched, so a longer right sorts after left; {1,2} against {1,2,3}
        // gives -1.
        if (right.length > left.length) {
            return -1;
        }
        return 0;

    }

    /**
     * Always returns end - start + 1 values including both ends; fillIntegers(2,5) gives
     * {2,3,4,5}.
     */
    public static Integer[] fillIntegers(final int start, final int end) {
        final Integer[] result;
        if (start < end) {
            result = new Integer[end - start + 1];
            for (int i = start; i <= end; i++) {
                result[i - start] = i;
            }
        } else {
            // descending order, from start down to end
            result = new Integer[start - end + 1];
            // Walks upward from end but writes from the last slot backward; fillIntegers(5,2) puts
            // 2 at index 3 and 5 at index 0, giving {5,4,3,2}. start == end lands here and gives
            // one element.
            for (int i = end; i <= start; i++) {
                result[result.length - 1 - (i - end)] = i;
            }
        }
        return result;
    }

    public static String[] intern(final String[] strings) {
        // Returns a new array of the same length, leaving the input untouched; null entries stay
        // null rather than failing on intern().
        final String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = strings[i] == null ? null : strings[i].intern();
        }
        return result;
    }

    public static <T> void insertAt(final T[] src, final T[] dest, final int index) {
        // dest needs at least one more slot than src to hold the gap.
        if (src.length >= dest.length) {
            throw new IllegalArgumentException("SRC " + src.length + " must be smaller than " + dest.length);
        }
        // Copies src[0..index) in place, then shifts src[index..] one slot right and clears the
        // gap; src {a,b,c}, index 1 and a dest of length 4 give {a,null,b,c}.
        System.arraycopy(src, 0, dest, 0, index);
        System.arraycopy(src, index, dest, index + 1, src.length - index);
        dest[index] = null;
    }

    /**
     * Same shifting as the generic version, but with no length check, so a short dest fails with
     * IndexOutOfBoundsException from System.arraycopy; the gap is set to 0.
     */
    public static void insertAt(final int[] src, final int[] dest, final int index) {
        System.arraycopy(src, 0, dest, 0, index);
        System.arraycopy(src, index, dest, index + 1, src.length - index);
        dest[index] = 0;
    }

    public static <T> T[] getColumn(final int col, final T[][] array) {
        if (array.length <= 0) {
            throw new IllegalArgumentException("array of 0 rows");
        }
        if (array[0].length <= 0) {
            throw new IllegalArgumentException("array of 0 cols");
        }

        // The runtime class of a T[][] has component type T[] and that has component type T, so a
        // String[][] gives a String[] result.
        final T[] result = newArray((Class<T>) array.getClass().getComponentType().getComponentType(), array.length);
        for (int i = 0; i < array.length; i++) {
            // A null row anywhere stops the whole extraction with IllegalArgumentException.
            if (array[i] == null) {
                throw new IllegalArgumentException("Row " + i + " does not exist in row ");
            }
            if (array[i].length < col) {
                throw new IllegalArgumentException("Column does not exist in row " + i);
            }
            result[i] = array[i][col];
        }
        return result;
    }

    public static <T> T[] getColumn(final int col, final Object[][] array, T[] result) {
        if (array.length <= 0) {
            throw new IllegalArgumentException("array of 0 rows");
        }
        if (array[0].length <= 0) {
            throw new IllegalArgumentException("array of 0 cols");
        }
        // A caller-supplied result is filled in place when it is long enough; otherwise a fresh
        // array of the same component type is made, so the caller must use the returned array.
        // Slots past array.length in a longer result keep their old values.
        if (result.length < array.length) {
            result = newArray((Class<T>) result.getClass().getComponentType(), array.length);
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                throw new IllegalArgumentException("Row " + i + " does not exist in row ");
            }
            if (array[i].length < col) {
                throw new IllegalArgumentException("Column does not exist in row " + i);
            }
            // The cast is unchecked, so a value that does not fit the result's component type
            // fails here with ArrayStoreException.
            result[i] = (T) array[i][col];
        }
        return result;
    }

    public static BigDecimal[] toBigDecimal(final String[] values) {
        final BigDecimal[] result = new BigDecimal[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each string must be a valid decimal literal; bad text throws NumberFormatException
            // and a null entry throws NullPointerException.
            result[i] = new BigDecimal(values[i]);
        }
        return result;
    }

    public static float[] toFloat(final int[] values) {
        final float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // int widens to float, so values above 2^24 in magnitude can be rounded.
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Converts each value with toString(); null values stay null.
     *
     * @param values
     * @return
     */
    public static String[] toStringArray(final Object[] values) {
        final String[] result = new String[values.length];
        for (int i = 0; i < result.length; i++) {
            if (values[i] == null) {
                result[i] = null;
            } else {
                result[i] = values[i].toString();
            }

        }
        return result;
    }

    /**
     * Converts each row with toString(); null rows and values stay null.
     *
     * @param values
     * @return
     */
    public static String[][] toStringArray(final Object[][] values) {
        // Builds the outer array with unset rows and fills each through the one-dimensional
        // overload.
        final String[][] result = new String[values.length][];
        for (int i = 0; i < result.length; i++) {
            if (values[i] == null) {
                result[i] = null;
            } else {
                result[i] = toStringArray(values[i]);
            }
        }
        return result;
    }

    public static <T> T[] toSet(final T[] array) {
        // Duplicates are dropped by equals and hashCode, and at most one null survives; the output
        // order follows the HashSet, not the input.
        final HashSet<T> set = new HashSet<>();
        for (final T element : array) {
            set.add(element);
        }
        // A zero-length copy of the input has the same runtime type, so toArray returns an array
        // of that type and not an Object[].
        return set.toArray(Arrays.copyOf(array, 0));
    }

    public static byte[] toBytes(final int[] array) {
        final byte[] result = new byte[array.length];
        for (int i = 0; i < result.length; i++) {
            // The cast keeps only the low 8 bits: 200 becomes -56 and 256 becomes 0.
            result[i] = (byte) array[i];
        }
        return result;

    }

    /**
     * A null array means not found. A null element matches only a null entry, and other entries
     * are tested with e.equals(element).
     */
    @SafeVarargs
    public static <T> boolean contains(final T element, final T... array) {
        if (array == null) {
            return false;
        }
        for (final T e : array) {
            if (e == null && element == null) {
                return true;
            }
            if (e == null) {
                continue;
            }
            if (e.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first element of elements found in array; a null elements array throws
     * NullPointerException.
     */
    public static <T> boolean containsAny(final T[] elements, final T[] array) {
        for (final T e : elements) {
            if (e == null && MArrays.contains(null, array)) {
                return true;
            } else {
                if (MArrays.contains(e, array)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(final char element, final char[] array) {
        for (final char e : array) {
            if (e == element) {
                return true;
            }

        }
        return false;
    }

    public static boolean contains(final int element, final int[] array) {
        for (final int e : array) {
            if (e == element) {
                return true;
            }

        }
        return false;
    }

    public static boolean contains(final long element, final long[] array) {
        for (final long e : array) {
            if (e == element) {
                return true;
            }

        }
        return false;
    }

    /**
     * Unlike contains, null entries are skipped, so a null element is never found; a null array
     * throws NullPointerException.
     */
    public static <T> boolean weakContains(final T element, final T[] array) {
        for (final T e : array) {
            if (e == null) {
                continue;
            }
            if (e.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public static double sum(final double[] array) {
        double total = 0;
        for (final double value : array) {
            total += value;
        }
        return total;
    }

    public static float sum(final float[] array) {
        float total = 0;
        for (final float value : array) {
            total += value;
        }
        return total;
    }

    /**
     * Adds into a long so that many large ints do not overflow as an int total would.
     */
    public static long sum(final int[] array) {
        long total = 0;
        for (final int value : array) {
            total += value;
        }
        return total;
    }

    /**
     * Return percentages out of 1.00
     *
     * @param array
     * @return
     */
    public static double[] normalise(final int[] array) {
        // Each share is value / total; {1,3} gives {0.25,0.75}.
        final long sum = MArrays.sum(array);
        final double[] result = new double[array.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (double) array[i] / sum;
        }

        double total = MArrays.sum(result);
        // The correction step is 0.01 spread over the length; with four entries it is 0.0025 per
        // positive entry per pass.
        final double diff = 0.01 / array.length;
        // Rounding can push the sum of shares just above 1, so each pass lowers every positive
        // share by diff and sums again until the total is 1 or less.
        while (total > 1) {
            for (int i = 0; i < result.length; i++) {
                if (result[i] > 0) {
                    result[i] = result[i] - diff;
                }
            }

            total = MArrays.sum(result);
        }
        return result;
    }

    /**
     * Return percentages out of 1.00
     *
     * @param array
     * @return
     */
    public static float[] normaliseToFloats(final int[] array) {
        // Same method as normalise(int[]), but the shares and the correction step use float.
        final long sum = MArrays.sum(array);
        final float[] result = new float[array.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) array[i] / sum;
        }

        float total = MArrays.sum(result);
        final float diff = 0.01f / array.length;
        while (total > 1) {
            for (int i = 0; i < result.length; i++) {
                if (result[i] > 0) {
                    result[i] = result[i] - diff;
                }
            }

            total = MArrays.sum(result);
        }
        return result;
    }

    /**
     * Return percentages out of 1.00, the sum will not exceed 1.00
     *
     * @param array
     * @return
     */
    public static double[] normalise(final double[] array) {
        // Divides by the double total, then uses the same lowering loop as the int overload to
        // keep the sum at or below 1.
        final double sum = MArrays.sum(array);
        final double[] result = new double[array.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = array[i] / sum;
        }

        double total = MArrays.sum(result);
        final double diff = 0.01 / array.length;
        while (total > 1) {

            for (int i = 0; i < result.length; i++) {
                if (result[i] > 0) {
                    result[i] = result[i] - diff;
                }
            }
            total = MArrays.sum(result);

        }
        return result;
    }

    /**
     * Array.newInstance creates an array whose runtime component type is cls, so the unchecked
     * cast to T[] matches the real type.
     */
    public static <T> T[] newArray(final Class<T> cls, final int size) {
        return (T[]) Array.newInstance(cls, size);
    }

    /**
     * Creates a new array with the head element at first position.
     *
     * @param <T>
     * @param head
     * @param array
     * @return
     */
    public static <T> T[] cons(final T head, final T[] array) {
        // A null array is rejected up front because its runtime type is needed to create the
        // result.
        Objects.requireNonNull(array);
        final T[] result = newArray((Class<T>) array.getClass().getComponentType(), array.length + 1);
        // Shifts all elements one slot right so index 0 is free; cons("a", {"b","c"}) gives
        // {"a","b","c"}.
        System.arraycopy(array, 0, result, 1, array.length);
        result[0] = head;
        return result;
    }

    /**
     * Creates a new array with the tail at end of position. The array type
     * matches the original array type.
     *
     * @param <T>
     * @param array
     * @param last
     * @return
     */
    public static <T> T[] cat(final T[] array, final T last) {
        // Copies into an array one longer and places last at the old length; cat({"a"}, "b") gives
        // {"a","b"}.
        final T[] result = newArray((Class<T>) array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = last;
        return result;
    }

    /**
     * Concatenates multiple arrays together. Null arrays are skipped; the
     * result type is taken from the first array.
     *
     * @param arrays
     * @return
     */
    public static <T> T[] concat(final T[]... arrays) {
        // The first pass sizes the result from the non-null parts and the second copies them in
        // order at a running offset.
        int size = 0;
        for (final T[] part : arrays) {
            if (part != null) {
                size += part.length;
            }
        }

        // The component type comes from arrays[0], so the first argument must not be null even
        // though later nulls are skipped.
        final T[] result = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), size);
        int offset = 0;
        for (final T[] part : arrays) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;

            }
        }

        return result;
    }

    /**
     * Same two passes as the generic concat, but a null first part is fine because the result is a
     * plain int[].
     */
    public static int[] concat(final int[]... arrays) {
        int size = 0;
        for (final int[] part : arrays) {
            if (part != null) {
                size += part.length;
            }
        }

        final int[] result = new int[size];
        int offset = 0;
        for (final int[] part : arrays) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;

            }
        }
        return result;
    }

    /**
     * Same two passes for bytes; concat({1}, null, {2,3}) gives {1,2,3}.
     */
    public static byte[] concat(final byte[]... arrays) {
        int size = 0;
        for (final byte[] part : arrays) {
            if (part != null) {
                size += part.length;
            }
        }

        final byte[] result = new byte[size];
        int offset = 0;
        for (final byte[] part : arrays) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;

            }
        }
        return result;
    }

    /**
     * Same two passes for doubles; with no parts or all-null parts the result has length 0.
     */
    public static double[] concat(final double[]... arrays) {
        int size = 0;
        for (final double[] part : arrays) {
            if (part != null) {
                size += part.length;
            }
        }

        final double[] result = new double[size];
        int offset = 0;
        for (final double[] part : arrays) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;

            }
        }
        return result;
    }

    /**
     * Keeps elements of first absent from second, in order and with duplicates; {a,b,a,c} minus
     * {a} gives {b,c}. List.contains matches null entries too.
     */
    public static <T> T[] diff(final T[] first, final T[] second) {
        final ArrayList<T> list = new ArrayList<>(first.length);
        final List<T> secondList = Arrays.asList(second);
        for (final T e : first) {
            if (!secondList.contains(e)) {
                list.add(e);
            }
        }
        // A zero-sized array would also work; sizing it to the list lets toArray fill it directly.
        final T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), list.size());
        return list.toArray(result);
    }

    /**
     * Transpose the matrix, turning rows into columns. The result has as many
     * rows as the longest input row.
     *
     * @param <T>
     * @param matrix
     * @return
     */
    @Deprecated
    public static <T> T[][] transpose(final T[][] matrix) {
        // cells past the end of a row shorter than the longest row stay null
        if (matrix == null) {
            return null;
        }

        // The result has one row per column of the longest input row; a null row throws
        // NullPointerException here.
        final int rows = matrix.length;
        int cols = 0;
        for (final T[] row : matrix) {
            if (row.length > cols) {
                cols = row.length;
            }
        }

        // An empty matrix is returned as is, not copied.
        if (rows == 0) {
            return matrix;
        }

        if (cols == 0) {
            throw new IllegalArgumentException("There is no data in the array.");
        }

        // The matrix's component type is the row class, so the outer array is typed like the
        // input.
        final T[][] result = (T[][]) newArray(matrix.getClass().getComponentType(), cols);
        for (int i = 0; i < (cols); i++) {
            // Every new row takes the type of row 0 and holds one slot per input row.
            result[i] = newArray((Class<T>) matrix[0].getClass().getComponentType(), rows);
        }

        for (int i = 0; i < rows; i++) {
            // Only existing cells are copied, so {{1,2,3},{4}} becomes {{1,4},{2,null},{3,null}}.
            for (int j = 0; j < matrix[i].length; j++) {
                result[j][i] = matrix[i][j];
            }
        }
        return result;
    }

    /**
     * Finds biggest in array.
     *
     * @param <T> the array
     * @param values
     * @return the value, or null if there is no values, they must be Comparable
     */
    public static <T extends Comparable<? super T>> T max(final T[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        // Starts from the first element, so comparing it with itself does nothing; ties keep the
        // earliest value and a null element throws NullPointerException.
        T max = values[0];
        for (final T i : values) {
            if (i.compareTo(max) > 0) {
                max = i;
            }
        }
        return max;
    }

    /**
     * Finds smalest in array.
     *
     * @param <T> the array
     * @param values
     * @return the value, or null if there is no values, they must be Comparable
     */
    public static <T extends Comparable<? super T>> T min(final T[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        // Same scan as max with the comparison reversed; ties keep the earliest value.
        T max = values[0];
        for (final T i : values) {
            if (i.compareTo(max) < 0) {
                max = i;
            }
        }
        return max;
    }

    private MArrays() {
        super();
        // Should not be instantiated.
    }

    /**
     * Invoke String.format on all values).
     *
     * @param strings
     * @param args
     * @return
     */
    public static String[] formatAll(final String[] strings, final Object... args) {
        final String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // The same args go to every pattern, so each must accept them;
            // formatAll({"%s!","<%s>"}, "x") gives {"x!","<x>"}.
            result[i] = String.format(strings[i], args);
        }
        return result;
    }

    /**
     * Returns the full product of the inputs: {a,b} and {1,2} give {a,1},{a,2},{b,1},{b,2}. One
     * empty input gives no rows, and no inputs give a single empty row.
     */
    public static Object[][] combinations(final Object[]... inputs) {
        final ArrayList<Object[]> output = new ArrayList<>();
        MArrays.generateCombinations(output, inputs, new Object[inputs.length], 0);
        return output.toArray(new Object[output.size()][inputs.length]);
    }

    /**
     * Fills output one position per recursion level; each value of input[index] is tried in turn
     * before returning to the previous level.
     */
    private static void generateCombinations(
            final ArrayList<Object[]> collection,
            final Object[][] input,
            final Object[] output, final int index) {

        if (index == input.length) {
            // output is one shared buffer that deeper calls overwrite, so a copy is stored at each
            // complete row.
            collection.add(Arrays.copyOf(output, output.length));
        } else {
            for (int column = 0; column < input[index].length; column++) {
                //Add next value to merged
                output[index] = input[index][column];
                //Recurse
                MArrays.generateCombinations(collection, input, output, index + 1);
            }
        }

    }

    /**
     * Generates a list of combination sets where only one value changes from
     * the base set. The base set is made of the first value of each input;
     * each row replaces one position with one of that input's other values.
     * The base set itself is not included.
     *
     * @param inputs
     * @return
     */
    public static Object[][] select(final Object[]... inputs) {
        // The base row takes the first value of each input, so every input needs at least one
        // value.
        final Object[] template = new Object[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].length == 0) {
                throw new IllegalArgumentException("Cannot have empty array in params");
            }
            template[i] = inputs[i][0];
        }
        final ArrayList<Object[]> selection = new ArrayList<>();
        // Yields the sum over inputs of length - 1 rows; {a,b} and {1,2,3} give {b,1},{a,2},{a,3}.
        for (int i = 0; i < inputs.length; i++) {
            // start at 1, as 0 is always default (not allowed to be null/empty)
            for (int j = 1; j < inputs[i].length; j++) {
                // Each row starts as a fresh copy so changing one position leaves the template and
                // earlier rows untouched.
                final Object[] row = Arrays.copyOf(template, template.length);
                row[i] = inputs[i][j];
                selection.add(row);
            }
        }
        return selection.toArray(new Object[selection.size()][]);

    }

    /**
     * Adds only the first fixed array to an MArrayList and prints what contains reports for the
     * first and the second.
     */
    public static void main(final String... parameters) {
        final MArrayList<String> list = new MArrayList<>();
        final String[] first = {"test", "test1"};
        final String[] second = {"test1", "test2"};
        list.add(first);
        System.out.println("First is in the list " + list.contains(first));
        System.out.println("Second is in the list " + list.contains(second));

    }

    /**
     * Converts a string from {@link Arrays#toString(byte[]) } back to a byte
     * string equivalent. The string must have cramp brackets.
     *
     * @param text
     * @return
     */
    public static byte[] parseByteArray(final String text) {
        // remove cramp brackets
        final String trimmed = text.substring(1, text.length() - 1);
        // "[]" leaves an empty middle; this check makes it zero bytes instead of failing on one
        // empty part.
        final String[] parts = trimmed.isEmpty() ? new String[0] : trimmed.split(",");
        final byte[] result = new byte[parts.length];
        for (int i = 0; i < result.length; i++) {
            // Spaces from ", " are trimmed; "[1, -2]" gives {1,-2}, and a value outside -128..127
            // throws NumberFormatException.
            result[i] = Byte.parseByte(parts[i].trim());
        }

        return result;
    }

    /**
     * Parses a String list of Comma seperated values.
     *
     * @param text
     * @return
     */
    public static String[] parseCommaSeperated(final String text) {
        // String.split drops trailing empty parts, so "a,b,," gives {"a","b"}, but inner ones
        // stay: "a,,b" gives {"a","","b"}.
        final String[] parts = text.split(",");
        final String[] result = new String[parts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = parts[i].trim();
        }

        return result;
    }

    /**
     * Inline sort of the Array, this may modify the base array.
     *
     * @param <T>
     * @param array
     * @return
     */
    public static final <T> T[] sort(final T[] array) {
        // Sorts in place by natural order and returns the same array; elements that are not
        // mutually Comparable throw ClassCastException.
        Arrays.sort(array);
        return array;
    }

    /**
     * searches the haystack for the
     * <code>needle</code> element and returns the
     * <code>index</code> position - or
     * <code>-1</code> value if not found.
     *
     * @param <T> expects
     * <code>Object.equals</code> to return true on finding.
     * @param needle
     * @param haystack
     * @return
     */
    public static final <T> int indexOf(final T needle, final T[] haystack) {
        // A null needle is rejected so needle.equals can be called safely on each entry; null
        // entries just do not match.
        if (needle == null) {
            throw new NullPointerException();
        }
        final int length = haystack.length;
        for (int i = 0; i < length; i++) {
            if (needle.equals(haystack[i])) {
                return i;
            }
        }
        // not found
        return -1;
    }

    /**
     * Replaces each non-null entry in place with map's result; null entries are skipped and never
     * passed to map.
     */
    public static <T> void forEach(final T[] refs, final Function<T, T> map) {
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] == null) {
                continue;
            }
            refs[i] = map.apply(refs[i]);
        }
    }

    public static <T extends Comparable<T>> Arr<T> wrap(final T[] array) {
        return new Arr<>(array);
    }

    /**
     * Wraps an array so it can be compared, hashed and tested for equality by content, for example
     * as a map key or in a sorted set.
     */
    public static final class Arr<T extends Comparable<T>> implements Comparable<Arr<T>> {

        /**
         * Holds the caller's array reference, so changing that array later changes this wrapper's
         * hash, equality and order.
         */
        private T[] array;

        private Arr(final T[] array) {
            this.array = array;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.array);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final Arr<?> other = (Arr<?>) obj;
            if (!Arrays.equals(this.array, other.array)) {
                return false;
            }
            return true;
        }

        @Override
        public int compareTo(final Arr<T> other) {
            // Arrays.compare orders lexicographically by element, then by length.
            return Arrays.compare(this.array, other.array);
        }
    }

    /**
     * Checks the array for nulls and throws exception if it does exist.
     *
     * @param <T>
     * @param to the array check
     * @throws NullPointerException if
     * <code>null</code> values exist.
     */
    public static <T> void requireNotNull(final T[] to) {
        // A null array fails in requireNonNull; a null element throws with the whole array text in
        // the message.
        for (final T i : Objects.requireNonNull(to)) {
            if (i == null) {
                throw new NullPointerException("Null are not allowed in array " + Arrays.toString(to));
            }
        }
    }
}
