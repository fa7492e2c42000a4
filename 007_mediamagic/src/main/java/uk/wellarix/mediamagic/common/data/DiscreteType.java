/*
 * Maps display names to values in insertion order, so that a name can be looked up as its value
 * and a value as its name, with a default entry and a strict flag that decides how unknown values
 * are handled. Names are matched exactly by getValue and containsName, and case-insensitively by
 * validate. The nested Enumerate subclass builds its names from enum constants using prettyString.
 */
package uk.wellarix.mediamagic.common.data;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class DiscreteType<T> {


    public static class Enumerate<T extends Enum<T>> extends DiscreteType<Object> {
        /**
         * Builds a name from each constant with prettyString. The default name uses the same
         * conversion, so it is always a key. Strict mode stays at the field's initial true.
         */
        public Enumerate(Class<T> enumClass, T defaultValue) {
            T[] constants = enumClass.getEnumConstants();
            String name;
            for (T constant : constants) {
                name = prettyString(constant.toString());
                map.put(name, constant);
            }
            defaultName = prettyString(defaultValue.toString());
        }

        public Enumerate(Class<T> enumClass, T defaultValue, boolean isStrict) {
            T[] constants = enumClass.getEnumConstants();
            String name;
            for (T constant : constants) {
                name = prettyString(constant.toString());
                map.put(name, constant);
            }

            defaultName = prettyString(defaultValue.toString());
            strict = isStrict;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so keyArray, valuesArray, validate and getName all
     * see entries in the order they were added. Repeating a name overwrites the earlier value.
     */
    public final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>();

    protected String defaultName;

    protected DiscreteType() {
    }

    /**
     * The names are converted to strings before the length check runs. No default is set here, so
     * getDefaultName returns null until setDefaultName is called.
     */
    public DiscreteType(Character[] names, T[] values) {
        String[] strs = new String[names.length];
        for (int i = 0; i < strs.length; i++) {
            strs[i] = names[i].toString();
        }
        if (names.length != values.length) {
            throw new IllegalArgumentException("Names and values must be the same length");
        }
        for (int i = 0; i < names.length; i++) {
            map.put(strs[i], values[i]);
        }
    }

    public DiscreteType(String[] names, T[] values) {
        if (names.length != values.length) {
            throw new IllegalArgumentException("Names and values must be the same length");
        }
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], values[i]);
        }
    }

    /**
     * This is the only list-based constructor that picks a default: the first name, or none when
     * the lists are empty.
     */
    public DiscreteType(List<String> names, List<? extends T> values) {
        if (names.size() != values.size()) {
            throw new IllegalArgumentException("Names and values must be the same length");
        }
        for (int i = 0; i < names.size(); i++) {
            map.put(names.get(i), values.get(i));
        }
        if (names.size() > 0) {
            setDefaultName(names.get(0));
        }
    }

    /**
     * Later pairs with the same name replace earlier ones, and no default name is set.
     */
    public DiscreteType(List<Pair<String, T>> list) {

        for (Pair<String, T> p : list) {
            map.put(p.left, p.right);
        }
    }

    /**
     * @param names       names for the map
     * @param values      values for the map
     * @param defaultName name of the default entry
     */
    public DiscreteType(String[] names, T[] values, String defaultName) {
        this(names, values);
        setDefaultName(defaultName);
    }

    public T getDefaultValue() {
        return getValue(getDefaultName());
    }

    public String getDefaultName() {
        return defaultName;
    }

    /**
     * Rejects any name not in the map, so a default set through this method always resolves to a
     * value.
     */
    public void setDefaultName(String defaultName) {
        if (!map.containsKey(defaultName)) {
            throw new IllegalArgumentException(defaultName + " is not a valid name for this type");
        }
        this.defaultName = defaultName;
    }

    /**
     * @param name the name describing the discrete value
     * @return the object represented by the name
     */
    public T getValue(String name) {
        // A null name returns null before the map is consulted, so getDefaultValue returns null
        // while no default is set.
        if (name == null) {
            return null;
        }
        return map.get(name);
    }

    public boolean containsName(String name) {
        return map.containsKey(name);
    }

    /**
     * Checks the validity of input data
     *
     * @param str input string to be checked in
     * @return the matching name, compared case-insensitively
     * @throws ParseException if the input does not match any of the names in the discrete type
     */
    public String validate(String str) throws ParseException {
        // The input must be non-null. For example, with the key "Dark Red", the input "dark red"
        // is upcased to "DARK RED", matches, and the method returns the stored spelling "Dark
        // Red". The exception message shows the upcased input.
        str = str.toUpperCase();
        for (String name : map.keySet()) {
            if (name.toUpperCase().equals(str)) {
                return name;
            }
        }
        throw new ParseException("Unparseable value '" + str + "'", 0);
    }

    /**
     * @param value the value to return the name for
     * @return the name of the value
     */
    public String getName(T value) {
        // Returns the first name, in insertion order, whose value equals the given one, and null
        // is matched against null. If the value is absent and the type is not strict, the default
        // name is returned. In strict mode an absent null still maps to the default name, while
        // any other absent value throws an exception.
        if (map.containsValue(value)) {
            for (String name : map.keySet()) {
                if (value == null && map.get(name) == null) {
                    return name;
                } else if (value != null && value.equals(map.get(name))) {
                    return name;
                }
            }
            if (isStrict()) {
                throw new IllegalArgumentException("Invalid Value: " + value);
            }
            return getDefaultName();

        } else {
            if (isStrict()) {
                if (value == null) {
                    return getDefaultName();
                } else {
                    throw new IllegalArgumentException("Invalid Value: " + value + " " + value.getClass().getName());
                }
            }
            return getDefaultName();
        }
    }

    /**
     * @return the sets of strings available for this type
     */
    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * @return the strings available for this type as an array
     */
    public String[] keyArray() {
        return keySet().toArray(new String[keySet().size()]);
    }

    public String[] valuesArray() {
        // Each value is turned into text with toString, and a null value stays null.
        String[] values = new String[map.size()];
        int i = 0;
        for (T value : map.values()) {
            values[i++] = value == null ? null : value.toString();
        }
        return values;
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean isStrict) {
        this.strict = isStrict;
    }

    /**
     * Defaults to true, so a type is strict unless this is changed.
     */
    protected boolean strict = true;

    public static String prettyString(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() <= 0) {
            return "";
        }
        StringBuilder join = new StringBuilder();

        // Splits on underscores and skips empty pieces. For example, "DARK__RED" becomes " Dark
        // Red", and the leading space is then removed to give "Dark Red".
        for (String word : s.split("_")) {
            if (word.length() >= 1) {
                join.append(" ").append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
            }
        }
        return join.substring(1);
    }


}
