package uk.wellarix.mediamagic.core.data;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * DiscreteType
 *
 * <br>
 * Provides methods for obtaining a value from a given arbitrary name Mostly
 * used for Table Formatting and compact display of arbitrary values
 *
 * @param <T> The Backing Type, Should be immutable
 */
public class DiscreteType<T> {

	protected String defaultName;
	/**
	 * Public and insertion-ordered: keyArray, valuesArray, validate and getName all walk entries
	 * in the order they were put, so the first match in that order wins.
	 */
	public final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>();
	protected boolean strict = true;

	/**
	 * Constructor for subclasses that fill the map themselves. Use with caution
	 */
	protected DiscreteType() {

	}

	/**
	 * Construct a new Parser
	 *
	 * @param names  The names to associate with values
	 * @param values The values themselves, note these are NOT cloned, use a read-only
	 *               type
	 */
	public DiscreteType(Character[] names, T[] values) {
		// Each Character becomes a one-character key. A null element throws NullPointerException
		// here, before the length check runs.
		String[] strs = new String[names.length];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = names[i].toString();

		}
		if (names.length != values.length) {
			throw new IllegalArgumentException("Names and values must be the same length");
		}
		for (int i = 0; i < names.length; i++) {
			// A repeated name replaces the earlier value but keeps the earlier position in the
			// map.
			this.map.put(strs[i], values[i]);
		}
	}

	/**
	 * Construct a new Parser
	 *
	 * @param names  The names to associate with values
	 * @param values The values themselves, note these are NOT cloned, use a read-only
	 *               type
	 */
	public DiscreteType(String[] names, T[] values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException("Names and values must be the same length");
		}
		for (int i = 0; i < names.length; i++) {
			this.map.put(names[i], values[i]);
		}
	}

	/**
	 * Construct a new Parser
	 *
	 * @param names  The names to associate with values
	 * @param values The values themselves, note these are NOT cloned, use a read-only
	 *               type
	 */
	public DiscreteType(List<String> names, List<? extends T> values) {
		if (names.size() != values.size()) {
			throw new IllegalArgumentException("Names and values must be the same length");
		}
		for (int i = 0; i < names.size(); i++) {
			this.map.put(names.get(i), values.get(i));
		}
		// Only this constructor picks a default, the first name. The others leave defaultName
		// null, so getDefaultValue returns null until setDefaultName is called.
		if (names.size() > 0) {
			setDefaultName(names.get(0));
		}
	}

	/**
	 * Construct a new Parser
	 *
	 * @param values A list of name/value pairs
	 */
	public DiscreteType(List<Pair<String, T>> values) {
		for (Pair<String, T> p : values) {
			this.map.put(p.left, p.right);
		}
	}

	/**
	 * Construct a new Parser with a default value
	 *
	 * @param names       The names to associate with values
	 * @param values      The values themselves, note these are NOT cloned, use a
	 *                    read-only type
	 * @param defaultName Use this default name if no value is provided
	 */
	public DiscreteType(String[] names, T[] values, String defaultName) {
		this(names, values);
		this.setDefaultName(defaultName);
	}

	/**
	 * Gets the value from the default name
	 *
	 * @return
	 */
	public T getDefaultValue() {
		return this.getValue(getDefaultName());
	}

	/**
	 * Get the current default name
	 *
	 * @return
	 */
	public String getDefaultName() {
		return defaultName;
	}

	/**
	 * Sets the default name, this must be in the valid name list.
	 *
	 * @param defaultName
	 * @throws IllegalArgumentException if the name is not a valid name
	 */
	public void setDefaultName(String defaultName) {
		// A null name is rejected too, unless null was put as a key.
		if (this.map.containsKey(defaultName) == false) {
			throw new IllegalArgumentException(defaultName + " is not a valid name for this type");
		}
		this.defaultName = defaultName;
	}

	/**
	 * Get the value associated with the name, null if the name is null or
	 * invalid
	 *
	 * @param name The name to supply
	 * @return The value
	 */
	public T getValue(String name) {
		if (name == null) {
			return null;
		}
		return this.map.get(name);
	}

	/**
	 * Determine whether the given name is valid for this parser
	 *
	 * @param name The name to test
	 * @return true if this is a valid name for the given type
	 */
	public boolean containsName(String name) {
		return this.map.containsKey(name);
	}

	/**
	 * Validate the given string, if it is valid return the version we need to use
	 *
	 * @param object
	 * @return
	 */
	public String validate(String object) throws ParseException {
		// Matching ignores case and returns the stored spelling. With keys "Red" and "Blue", "red"
		// gives "Red". A null argument throws NullPointerException, and the exception message
		// shows the upper-cased input.
		object = object.toUpperCase();
		for (String n : map.keySet()) {
			if (n.toUpperCase().equals(object)) {
				return n;
			}
		}
		throw new ParseException("Unparseable value '" + object + "'", 0);

	}

	/**
	 * Find the name associated with a value
	 *
	 * @param value the value to use
	 * @return The string name associated with the value
	 * @throws IllegalArgumentException if there is a value for which there is no
	 *                                  match
	 */
	public String getName(T value) {
		// In strict mode an unknown value throws, except null, which maps to the default name. In
		// non-strict mode an unknown value maps to the default name, which may itself be null.
		if (map.containsValue(value)) {
			for (String key : map.keySet()) {
				if (value == null && map.get(key) == null) {
					return key;
				}
				if (value != null && value.equals(map.get(key))) {
					return key;
				}
			}
			if (this.isStrict()) {
				throw new IllegalArgumentException("Invalid Value: " + value);
			}
			return this.getDefaultName();
		} else if (isStrict()) {
			if (value == null) {
				return this.getDefaultName();
			}
			throw new IllegalArgumentException(
					"Invalid Value: " + value + " " + value.getClass().getName());
		}
		return this.getDefaultName();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public String[] keyArray() {
		return keySet().toArray(new String[keySet().size()]);
	}

	public String[] valuesArray() {
		// Values are shown through toString. A null value stays null rather than becoming "null".
		return map.values().stream().map(v -> v == null ? null : v.toString()).toArray(String[]::new);
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean isStrict) {
		this.strict = isStrict;
	}

	/**
	 * Simple cheating since an upper case string looks a lot like an Enumeration,
	 * if we have upper case letters with a single _ between each part then we
	 * replace it with a space, thus creating a user friendly String
	 *
	 * @param string
	 * @return
	 */
	public static String prettyString(String string) {
		// "DARK_BLUE" becomes "Dark Blue". Empty parts are skipped, so "A__B" becomes "A B". Input
		// made only of underscores leaves the builder empty, and substring(1) then throws.
		if (string == null) {
			return null;
		}
		if (string.length() <= 0) {
			return "";
		}
		var join = new StringBuilder();
		for (var word : string.split("_")) {
			if (word.length() < 1) {
				continue;
			}
			// Each word is preceded by a space, and substring(1) drops the first one.
			join.append(" ")
					.append(word.substring(0, 1).toUpperCase())
					.append(word.substring(1).toLowerCase());
		}
		return join.substring(1);
	}

	/**
	 * Keys are the prettified constant names. Constants that prettify to the same text collapse
	 * into one entry, and the later constant wins.
	 */
	public static class Enumerate<T extends Enum<T>> extends DiscreteType<Object> {

		public Enumerate(Class<T> en, T def) {
			T[] c = en.getEnumConstants();
			for (T d : c) {
				String name = prettyString(d.toString());

				this.map.put(name, d);
			}
			// Assigned directly, without the setDefaultName check.
			this.defaultName = prettyString(def.toString());
		}

		public Enumerate(Class<T> en, T def, boolean t) {
			T[] c = en.getEnumConstants();
			for (T d : c) {
				String name = prettyString(d.toString());

				this.map.put(name, d);
			}
			this.defaultName = prettyString(def.toString());
			// The third argument sets strict mode for getName.
			this.strict = t;
		}
	}
}
