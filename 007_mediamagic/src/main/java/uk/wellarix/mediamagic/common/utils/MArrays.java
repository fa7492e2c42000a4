package uk.wellarix.mediamagic.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MArrays {

	/**
	 * Compares two arrays arrays.
	 * 
	 * @param a
	 *            the first Array - should be smaller or equal to b
	 * @param b
	 */
	public static <T extends Comparable<T>> int compare(T[] a, T[] b) {
		for (int i = 0; i < a.length; i++) {
			if (b.length <= i)
				return 1;
			T ax = a[i];
			T bx = b[i];
			int comp = ax.compareTo(bx);
			if (comp != 0)
				return comp;
		}
		if (b.length > a.length)
			return -1;
		return 0;
	}

	/**
	 * Fills an array with integers from <em>start</em> to <em>end</em>. Handles
	 * - ending < starting gracefully.
	 * 
	 * @param start
	 *            the starting element of the new array
	 * @param end
	 *            the ending element of the new array
	 * @return the array of integers.
	 */
	public static Integer[] fillIntegers(final int start, final int end) {
		Integer[] is;
		if (start < end) {
			is = new Integer[(end - start) + 1];
			for (int i = start; i <= end; i++) {
				is[i - start] = i;
			}
		} else {
			is = new Integer[(start - end) + 1];
			for (int i = end; i <= start; i++) {
				is[(is.length - 1) - (i - end)] = i;
			}
		}
		return is;

	}

	/**
	 * Interns every String in the array.
	 * 
	 * @param in
	 *            the String[] array to intern
	 * @return the interned array.
	 */
	public static String[] intern(String[] in) {
		String[] out = new String[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (in[i] == null) ? null : in[i].intern();

		}
		return out;
	}

	/**
	 * Inserts src into dest at i. Only pass preallocated arrays to this method.
	 * dest.length > src.length.
	 * 
	 * @param src
	 * @param dest
	 * @param i
	 */
	public static <T> void insertAt(T[] src, T[] dest, int i) {
		if (src.length >= dest.length)
			throw new IllegalArgumentException("SRC " + src.length + " must be smaller than " + dest.length);
		System.arraycopy(src, 0, dest, 0, i);
		System.arraycopy(src, i, dest, i + 1, src.length - i);
		dest[i] = null;
	}

	public static void insertAt(int[] src, int[] dest, int i) {
		System.arraycopy(src, 0, dest, 0, i);
		System.arraycopy(src, i, dest, i + 1, src.length - i);
		dest[i] = 0;
	}

	public static <T> T[] getColumn(int col, T[][] array) {
		if (array.length <= 0)
			throw new IllegalArgumentException("array of 0 rows");
		if (array[0].length <= 0)
			throw new IllegalArgumentException("array of 0 cols");
		T[] r = newArray((Class<T>) array.getClass().getComponentType().getComponentType(), array.length);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null)
				throw new IllegalArgumentException("Row " + i + " does not exist in row ");
			if (array[i].length < col)
				throw new IllegalArgumentException("Column does not exist in row " + i);
			r[i] = array[i][col];
		}
		return r;
	}

	public static <T> T[] getColumn(int col, Object[][] array, T[] r) {
		if (array.length <= 0)
			throw new IllegalArgumentException("array of 0 rows");
		if (array[0].length <= 0)
			throw new IllegalArgumentException("array of 0 cols");
		if (r.length < array.length)
			r = newArray((Class<T>) r.getClass().getComponentType(), array.length);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null)
				throw new IllegalArgumentException("Row " + i + " does not exist in row ");
			if (array[i].length < col)
				throw new IllegalArgumentException("Column does not exist in row " + i);
			r[i] = (T) array[i][col];
		}
		return r;
	}

	public static BigDecimal[] toBigDecimal(String[] in) {
		BigDecimal[] out = new BigDecimal[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = new BigDecimal(in[i]);
		}
		return out;
	}

	public static float[] toFloat(int[] in) {
		float[] out = new float[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = in[i];
		}
		return out;
	}

	/**
	 * Converts an array of objects to an array of strings using the
	 * {@link Object#toString()} method. Can deal with null objects.
	 * 
	 * @param o
	 *            the array of objects to convert.
	 * @return the array of strings that contain the textual representation.
	 */
	public static String[] toStringArray(Object[] o) {
		String[] s = new String[o.length];
		for (int i = 0; i < s.length; i++) {
			if (o[i] == null)
				s[i] = null;
			else
				s[i] = o[i].toString();
		}
		return s;
	}

	public static String[][] toStringArray(Object[][] o) {
		String[][] s = new String[o.length][];
		for (int i = 0; i < s.length; i++) {
			if (o[i] == null)
				s[i] = null;
			else
				s[i] = toStringArray(o[i]);
		}
		return s;
	}

	public static <T> T[] toSet(T[] array) {
		HashSet<T> set = new HashSet<T>();
		for (T element : array) {
			set.add(element);
		}
		return set.toArray(Arrays.copyOf(array, 0));
	}

	public static byte[] toBytes(int[] array) {
		byte[] b = new byte[array.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) array[i];
		}
		return b;
	}

	@SafeVarargs
	public static <T> boolean contains(T element, T... array) {
		if (array == null)
			return false;
		for (T e : array) {
			if (e == null)
				if (element == null)
					return true;
			if (e != null && e.equals(element))
				return true;
		}
		return false;
	}

	public static <T> boolean containsAny(T[] elements, T[] array) {
		for (T e : elements) {
			if (e == null)
				if (contains(null, array))
					return true;
			if (contains(e, array))
				return true;
		}
		return false;
	}

	public static boolean contains(char element, char[] array) {
		for (char e : array) {
			if (e == element)
				return true;
		}
		return false;
	}

	public static boolean contains(int element, int[] array) {
		for (int e : array) {
			if (e == element)
				return true;
		}
		return false;
	}

	public static boolean contains(long element, long[] array) {
		for (long e : array) {
			if (e == element)
				return true;
		}
		return false;
	}

	public static <T> boolean weakContains(T element, T[] array) {
		for (T e : array) {
			if (e != null) {
				if (e.equals(element))
					return true;
			}
		}
		return false;
	}

	public static double sum(double[] array) {
		double total = 0;
		for (double d : array) {
			total += d;
		}
		return total;
	}

	public static long sum(int[] array) {
		long total = 0;
		for (int d : array) {
			total += d;
		}
		return total;
	}

	public static double[] normalise(int[] array) {
		long sum = sum(array);
		double[] n = new double[array.length];
		for (int i = 0; i < n.length; i++) {
			n[i] = (double) array[i] / sum;
		}
		double sum2 = sum(n);
		double diff = .01 / (array.length);
		while (sum2 > 1) {
			for (int i = 0; i < n.length; i++) {
				if (n[i] > 0)
					n[i] = n[i] - diff;

			}
			sum2 = sum(n);
		}

		return n;

	}

	public static double[] normalise(double[] array) {
		double sum = sum(array);
		double[] n = new double[array.length];
		for (int i = 0; i < n.length; i++) {
			n[i] = array[i] / sum;
		}
		double sum2 = sum(n);
		double diff = .01 / (array.length);
		while (sum2 > 1) {
			for (int i = 0; i < n.length; i++) {
				if (n[i] > 0)
					n[i] = n[i] - diff;

			}
			sum2 = sum(n);
		}

		return n;
	}

	/**
	 * Creates new anarry with the generic class.
	 * 
	 * @param cls
	 * @param size
	 * @return
	 */
	public static <T> T[] newArray(Class<T> cls, int size) {
		return (T[]) Array.newInstance(cls, size);
	}

	/**
	 * Creates a new array with a specified leading element.
	 * 
	 * @param x
	 * @param array
	 * @return
	 */
	public static <T> T[] cons(T x, T[] array) {
		T[] r = newArray((Class<T>) array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, r, 1, array.length);
		r[0] = x;
		return r;
	}

	/**
	 * Creates a new array with a specified trailing element.
	 * 
	 * @param array
	 * @param x
	 * @return
	 */
	public static <T> T[] cat(T[] array, T x) {
		T[] r = newArray((Class<T>) array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, r, 0, array.length);
		r[array.length] = x;
		return r;
	}

	public static <T> T[] concat(T[]... arrays) {
		// Determine the length of the result array
		int size = 0;
		for (T[] a : arrays) {
			if (a != null)
				size += a.length;
		}

		// create the result array
		T[] result = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), size);

		// copy the input arrays into the result array
		int offset = 0;
		for (T[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, offset, a.length);
				offset += a.length;
			}
		}
		return result;
	}

	/**
	 * Concatenates the arrays arrays together - optionally with singular nulls.
	 * 
	 * @param arrays
	 *            the arrays to concat together into the result array.
	 * @return the resulting array.
	 */

	public static int[] concat(int[]... arrays) {
		// Determine the length of the result array
		int size = 0;
		for (int[] a : arrays) {
			if (a != null)
				size += a.length;
		}

		// create the result array
		int[] result = new int[size];

		// copy the input arrays into the result array
		int offset = 0;
		for (int[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, offset, a.length);
				offset += a.length;
			}
		}
		return result;
	}

	/**
	 * Concatenates the arrays arrays together - optionally with singular nulls.
	 * 
	 * @param arrays
	 *            the arrays to concat together into the result array.
	 * @return the resulting array.
	 */

	public static byte[] concat(byte[]... arrays) {
		// Determine the length of the result array
		int size = 0;
		for (byte[] a : arrays) {
			if (a != null)
				size += a.length;
		}

		// create the result array
		byte[] result = new byte[size];

		// copy the input arrays into the result array
		int offset = 0;
		for (byte[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, offset, a.length);
				offset += a.length;
			}
		}
		return result;
	}

	/**
	 * Concatenates the arrays arrays together - optionally with singular nulls.
	 * 
	 * @param arrays
	 *            the arrays to concat together into the result array.
	 * @return the resulting array.
	 */

	public static double[] concat(double[]... arrays) {
		// Determine the length of the result array
		int size = 0;
		for (double[] a : arrays) {
			if (a != null)
				size += a.length;
		}

		// create the result array
		double[] result = new double[size];

		// copy the input arrays into the result array
		int offset = 0;
		for (double[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, offset, a.length);
				offset += a.length;
			}
		}
		return result;
	}

	public static <T> T[] diff(T[] a, T[] b) {
		ArrayList<T> list = new ArrayList<>(a.length);
		List<T> blist = Arrays.asList(b);
		for (T e : a) {
			if (!blist.contains(e))
				list.add(e);
		}
		T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), list.size());
		return list.toArray(result);
	}

	/**
	 * <p>
	 * Transposes an array across the diagonal.
	 * </p>
	 * 
	 * @param <T>
	 * @param a
	 * @return
	 */
	@Deprecated
	public static <T> T[][] transpose(T[][] a) {
		if (a == null)
			return null;
		int rows = a.length;
		int cols = 0;
		for (T[] r : a) {
			if (r.length > cols)
				cols = r.length;
		}
		if (rows == 0)
			return a;
		if (cols == 0)
			throw new IllegalArgumentException("There is no data in the array.");
		T[][] result = (T[][]) newArray(a.getClass().getComponentType(), cols);
		for (int i = 0; i < cols; i++)
			result[i] = newArray((Class<T>) a[0].getClass().getComponentType(), rows);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < a[i].length; j++)
				result[j][i] = a[i][j];
		}
		return result;
	}

	public static <T extends Comparable<? super T>> T max(T[] a) {
		if (a == null || a.length == 0)
			return null;
		T max = a[0];
		for (T i : a) {
			if (i.compareTo(max) > 0)
				max = i;
		}
		return max;
	}

	public static <T extends Comparable<? super T>> T min(T[] a) {
		if (a == null || a.length == 0)
			return null;
		T max = a[0];
		for (T i : a) {
			if (i.compareTo(max) < 0)
				max = i;
		}
		return max;

	}

	private MArrays() {
	}

	/**
	 * Formats an aray of strings with the arguments.
	 * 
	 * @param s
	 * @param args
	 * @return
	 * @see String#format(String, Object...)
	 */
	public static String[] formatAll(String[] s, Object... args) {
		String[] r = new String[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = String.format(s[i], args);
		return r;
	}

	public static Object[][] combinations(Object[]... inputs) {
		ArrayList<Object[]> output = new ArrayList<>();
		generateCombinations(output, inputs, new Object[inputs.length], 0);
		return output.toArray(new Object[output.size()][inputs.length]);
	}

	private static void generateCombinations(ArrayList<Object[]> collection, Object[][] input, Object[] output, int r) {
		if (r == input.length) {
			collection.add(Arrays.copyOf(output, output.length));
		} else {
			for (int c = 0; c < input[r].length; c++) {
				output[r] = input[r][c];
				generateCombinations(collection, input, output, r + 1);
			}
		}
	}

	/**
	 * Builds rows from the first element of every input. Each row differs from
	 * that template in one position only, which holds one of the other
	 * elements of the input for that position.
	 * 
	 * @param inputs
	 * @return
	 */

	public static Object[][] select(Object[]... inputs) {
		Object[] template = new Object[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			if (inputs[i].length == 0)
				throw new IllegalArgumentException("Cannot have empty array in params");
			template[i] = inputs[i][0];
		}
		ArrayList<Object[]> selection = new ArrayList<Object[]>();
		for (int i = 0; i < inputs.length; i++) {
			for (int j = 1; j < inputs[i].length; j++) {
				Object[] s = Arrays.copyOf(template, template.length);
				s[i] = inputs[i][j];
				selection.add(s);
			}
		}
		return selection.toArray(new Object[selection.size()][]);

	}

	public static void main(String... parameters) {
		MArrayList<String> list = new MArrayList<String>();
		String[] first = { "test", "test1" };
		String[] second = { "test1", "test2" };
		list.add(first);
		System.out.println("First is in the list " + list.contains(first));
		System.out.println("Second is in the list " + list.contains(second));
	}

	public static byte[] parseByteArray(String input) {
		String trimmed = input.substring(1, input.length() - 1);
		String[] parts = trimmed.isEmpty() ? new String[0] : trimmed.split(",");
		byte[] result = new byte[parts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Byte.parseByte(parts[i].trim());
		}
		return result;
	}

	public static String[] parseCommaSeperated(String input) {
		String[] parts = input.split(",");
		String[] result = new String[parts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = parts[i].trim();
		}
		return result;
	}

	public static final <T> T[] sort(T[] array) {
		Arrays.sort(array);
		return array;
	}

	public static final <T> int indexOf(T needle, T[] haystack) {
		if (needle == null)
			throw new NullPointerException();
		int l = haystack.length;
		for (int i = 0; i < l; i++) {
			if (needle.equals(haystack[i]))
				return i;
		}
		return -1;
	}
}
