/*
 * Models one search condition that can either be tested in memory against a value or row
 * (`matches`) or rendered as a PostgreSQL WHERE fragment (`toSQLString`), with a `MapColumn`
 * turning stored column names into database names. Each condition keeps a needle and an optional
 * column name in the base class. Subclasses cover null and empty checks, equality, string prefix,
 * suffix and substring tests, set membership, inclusive ranges, array overlap and raw SQL. `And`
 * and `Or` nest other conditions, and the static `and`/`or` helpers build them while dropping null
 * operands. Many constructors normalise the needle's case once, so matching only has to normalise
 * the column value.
 */
package uk.wellarix.mediamagic.core.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Represents a search, ie WHERE col1 == needle
 *
 * @param <T> the type of the needle
 */
public abstract class RowCriterion<T> implements Cloneable
{
    /**
     * Used by Before and After to warn when the needle and the value are types they cannot
     * compare.
     */
    private static final Logger log = MLogger.log(RowCriterion.class);

    /**
     * The value compared against. String-based subclasses store it lower-cased, In and NotIn store
     * it upper-cased, and TRUE and FALSE leave it null.
     */
    protected T needle;
    /**
     * May stay null when a needle-only constructor is used. getColumnName then throws, so
     * setColumnName must run before the extractor-based matches() is called. toSQLString reads the
     * field directly and hands it to the mapper.
     */
    protected String columnName;
    /**
     * Among the subclasses here, only NotIn reads this flag. Every other constructor path leaves
     * it false.
     */
    final boolean caseSensative;

    /**
     * And and Or reach this constructor implicitly, so their needle and column name stay null.
     */
    protected RowCriterion()
    {
        caseSensative = false;
    }

    public RowCriterion(T n)
    {
        this.needle = n;
        this.caseSensative = false;
    }

    public RowCriterion(String columnName, T n)
    {
        this(columnName, n, false);
    }

    /**
     * Every other public constructor ends up here, so needle, column name and case flag are
     * assigned in one place.
     */
    public RowCriterion(String columnName, T n, boolean caseSenstive)
    {
        this.needle = n;
        this.columnName = columnName;
        this.caseSensative = caseSenstive;
    }

    /**
     * Combine two criteria using logical AND.
     */
    public static RowCriterion<?> and(RowCriterion<?> a, RowCriterion<?> b)
    {
        // Null acts as "no condition": and(null, x) returns x itself, not a wrapper, and two nulls
        // give null, which callers must handle.
        if (a == null && b == null)
            return null;

        if (a == null)
            return b;

        if (b == null)
            return a;

        // The resulting And has no column of its own; it only delegates to its two children.
        return new And<>(a, b);
    }

    /**
     * Combine two criteria using logical OR.
     */
    public static RowCriterion<?> or(RowCriterion<?> a, RowCriterion<?> b)
    {
        // Same null handling as and(): a missing side is dropped, and when both are missing the
        // result is null.
        if (a == null && b == null)
            return null;

        if (a == null)
            return b;

        if (b == null)
            return a;

        return new Or<>(a, b);
    }

    @Override
    public String toString()
    {
        // Uses an identity mapping, so column names appear exactly as stored, e.g. Equals("id", 5)
        // prints id = E'5'.
        return toSQLString(c -> c);
    }

    public T getNeedle()
    {
        return needle;
    }

    public boolean isString()
    {
        // Decides between the ILIKE and the plain "=" form in Equals.toSQLString.
        return needle instanceof String;
    }

    public String getNeedleString()
    {
        // Relies on a non-null needle, which is why TRUE and FALSE override this method.
        return needle.toString();
    }

    public String getColumnName()
    {
        // Throws instead of returning null, so any lookup by column fails fast on a criterion
        // built without one.
        if (this.columnName == null)
            throw new IllegalArgumentException("columnName cannot be null");
        return this.columnName;
    }

    public void setColumnName(String columnName)
    {
        Objects.requireNonNull(columnName, "Column name cannot be null.");
        this.columnName = columnName;
    }

    public RowCriterion<T> copy()
    {
        try
        {
            // Object.clone is shallow, so the copy shares the needle object (for example NotIn's
            // list) and And/Or's child criteria. The class implements Cloneable, so the catch
            // below is not reached through this class.
            return (RowCriterion<T>) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // this should never happen
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the search clause to raw SQL
     */
    public abstract String toSQLString(MapColumn map);

    /**
     * Checks if a value fits the criteria
     */
    public abstract boolean matches(Object obj);

    /* ---------------------------------------------------------------------- */
    /*  Common criteria
    /* ---------------------------------------------------------------------- */

    public static final RowCriterion<Object> FALSE = new RowCriterion<Object>(null)
    {
        // Has a null needle and column. matches ignores its input, and the extractor-based
        // matches() recognises this instance so it never asks for a column.
        @Override
        public boolean matches(final Object obj)
        {
            return false;
        }

        @Override
        public String getNeedleString()
        {
            return "FALSE";
        }

        @Override
        public String toSQLString(final MapColumn map)
        {
            return "FALSE";
        }
    };

    /**
     * Matches every value, including null. Like FALSE, it overrides getNeedleString because its
     * needle is null.
     */
    public static final RowCriterion<Object> TRUE = new RowCriterion<Object>(null)
    {
        @Override
        public boolean matches(final Object obj)
        {
            return true;
        }

        @Override
        public String getNeedleString()
        {
            return "TRUE";
        }

        @Override
        public String toSQLString(final MapColumn map)
        {
            return "TRUE";
        }
    };

    /**
     * Makes it possible to use your own symbol classes with the interface and
     * still have identifier mapping when poducing sql queries. If you don't
     * have this sort of mapping going on just use <code>c -> c</code>
     */
    public interface MapColumn
    {
        /**
         *
         * @param columnName raw symbol name as used by the {@link RowCriterion}
         * @return what ever name is used in the database
         */
        String toName(String columnName);
    }

    /**
     * Checks if a row fits the criteria, using the {@code extractor} to get
     * the value of a column by its name.
     *
     * @param extractor returns the value in the correct form for the given
     * column
     */
    public boolean matches(Function<String, Object> extractor)
    {
        // TRUE, FALSE and MatchAll ignore the value, so without a column they skip the extractor.
        // The (Object) cast is required because a bare null would pick this more specific Function
        // overload again. Any other criterion with no column throws IllegalArgumentException from
        // getColumnName.
        if (this.columnName == null && (this == TRUE || this == FALSE || this instanceof MatchAll))
            return matches((Object) null);
        return matches(extractor.apply(getColumnName()));
    }

    /**
     * Logical AND of two other search terms
     *
     * @param <T1> the comman type of the two other search terms. Note: must use
     * wildcards <code>?</code> to enable search terms of different types
     */
    public static final class And<T1> extends RowCriterion<T1>
    {
        /**
         * The two child conditions. The wildcard bound lets children with different needle types
         * be combined.
         */
        RowCriterion<? extends T1> a;
        RowCriterion<? extends T1> b;

        /**
         * Calls no explicit super constructor, so this And has a null column. Only its children's
         * columns are used.
         */
        public And(RowCriterion<? extends T1> a, RowCriterion<? extends T1> b)
        {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean matches(Object obj)
        {
            // A single value can only be tested when both children refer to the same column,
            // compared by Strings.equals. For example, Contains("title","a") with
            // BeginsWith("title","x") tests the one value against both. Different columns throw,
            // pointing callers to the extractor overload.
            if (Strings.equals(a.getColumnName(), b.getColumnName()))
                return a.matches(obj) && b.matches(obj);
            else
                throw new UnsupportedOperationException("Use the value extractor");
        }

        @Override
        public boolean matches(Function<String, Object> extractor)
        {
            // Short-circuits, so when a fails, b is not evaluated and its column is never
            // extracted.
            return a.matches(extractor) && b.matches(extractor);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Wraps each child and the whole result in parentheses so nested precedence holds,
            // e.g. ((a IS NULL) AND (b = E'1')).
            return "((" + a.toSQLString(map) + ") AND (" + b.toSQLString(map) + "))";
        }
    }

    /**
     * Logical OR of two other search terms
     *
     * @param <T1> the comman type of the two other search terms. Note: must use
     * wildcards <code>?</code> to enable search terms of different types
     */
    public static final class Or<T1> extends RowCriterion<T1>
    {
        RowCriterion<? extends T1> a;
        RowCriterion<? extends T1> b;

        public Or(RowCriterion<? extends T1> a, RowCriterion<? extends T1> b)
        {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean matches(Object obj)
        {
            // Same rule as And: the single-value form needs both children to refer to the same
            // column, otherwise it throws.
            if (Strings.equals(a.getColumnName(), b.getColumnName()))
                return a.matches(obj) || b.matches(obj);
            else
                throw new UnsupportedOperationException("Use the value extractor");
        }

        @Override
        public boolean matches(Function<String, Object> extractor)
        {
            // Short-circuits, so b's column is only extracted when a fails.
            return a.matches(extractor) || b.matches(extractor);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Uses the same double parentheses as And, so an OR nested inside an AND keeps its
            // grouping.
            return "((" + a.toSQLString(map) + ") OR (" + b.toSQLString(map) + "))";
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Value based searches
    /* ---------------------------------------------------------------------- */

    /** Checks if column is IS NULL. Will match all Null values */
    public static final class IsNull extends RowCriterion<Object>
    {
        public IsNull()
        {
            // The needle is a fresh Object that neither matches() nor toSQLString() reads.
            super(new Object());
        }

        public IsNull(String columnName)
        {
            super(columnName, new Object());
        }

        @Override
        public boolean matches(Object obj)
        {
            return obj == null;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Reads the columnName field rather than getColumnName, so the mapper receives
            // whatever is stored, including null.
            return map.toName(this.columnName) + " IS NULL";
        }
    }

    /** Checks if column is NULL OR '' (not trimmed). */
    public static final class IsEmpty extends RowCriterion<Object>
    {
        public IsEmpty()
        {
            super(new Object());
        }

        public IsEmpty(String columnName)
        {
            super(columnName, new Object());
        }

        @Override
        public boolean matches(Object obj)
        {
            // Only a String of length 0 counts as empty. "  " is not empty, and any non-null
            // non-String value is not empty.
            return obj == null || (obj instanceof String && ((String) obj).length() == 0);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Produces two comparisons joined by OR without outer parentheses. When it is a child
            // of And/Or, the parent adds them.
            return map.toName(this.columnName) + " IS NULL OR " + map.toName(this.columnName) + " = ''";
        }
    }

    /** Checks if column is IS NOT NULL. Will match all NOT Null values */
    public static final class IsNotNull extends RowCriterion<Object>
    {
        public IsNotNull()
        {
            super(new Object());
        }

        public IsNotNull(String columnName)
        {
            super(columnName, new Object());
        }

        @Override
        public boolean matches(Object obj)
        {
            // The inverse of IsNull: every non-null value matches, whatever its type.
            return obj != null;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            return map.toName(this.columnName) + " IS NOT NULL";
        }
    }

    /**
     * Always returns true
     */
    public static final class MatchAll extends RowCriterion<Object>
    {
        public MatchAll()
        {
            // Matches everything including null, and renders TRUE whatever the column. The
            // extractor overload special-cases it when no column is set.
            super(new Object());
        }

        public MatchAll(String columnName)
        {
            super(columnName, new Object());
        }

        @Override
        public boolean matches(Object obj)
        {
            return true;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            return "TRUE";
        }
    }

    /** Checks if column value is not the needle */
    public static final class NotEquals extends Equals
    {
        public NotEquals(Object needle)
        {
            super(needle);
        }

        public NotEquals(String columnName, Object needle)
        {
            super(columnName, needle);
        }

        @Override
        public boolean matches(Object obj)
        {
            // Negates Equals, so null values and mismatched types both match. For example, needle
            // Integer 5 against Long 5L gives Equals false, so this returns true.
            return !super.matches(obj);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // COALESCE turns the NULL that comparing a NULL column yields into FALSE before
            // negation. Rows with NULL are therefore selected, matching the local rule that null
            // matches.
            return "NOT COALESCE(" + super.toSQLString(map) + ", FALSE)";
        }
    }

    /** Checks if column value is the needle (strings ignore case) */
    public static class Equals extends RowCriterion<Object>
    {
        public Equals(Object needle)
        {
            super(needle);
        }

        public Equals(String columnName, Object needle)
        {
            super(columnName, needle);
        }

        @Override
        public boolean matches(Object obj)
        {
            // Null never equals anything, even a null needle.
            if (obj == null)
                return false;

            // Only same-type pairs are compared, so Integer 5 and Long 5L are never equal. Strings
            // compare ignoring case: "ABC" equals "abc".
            if (needle instanceof String && obj instanceof String)
            {
                return ((String) needle).equalsIgnoreCase((String) obj);
            }

            if (needle instanceof Date && obj instanceof Date)
            {
                return ((Date) needle).compareTo((Date) obj) == 0;
            }

            if (needle instanceof BigDecimal && obj instanceof BigDecimal)
            {
                // compareTo ignores scale, so 1.0 and 1.00 are equal here although
                // BigDecimal.equals would say they differ.
                return ((BigDecimal) needle).compareTo((BigDecimal) obj) == 0;
            }

            if (needle instanceof Integer && obj instanceof Integer)
            {
                return ((Integer) needle).compareTo((Integer) obj) == 0;
            }

            if (needle instanceof Long && obj instanceof Long)
            {
                return ((Long) needle).compareTo((Long) obj) == 0;
            }

            if (needle instanceof Float && obj instanceof Float)
            {
                // Float.compareTo treats NaN as equal to NaN and 0.0f as different from -0.0f,
                // unlike ==. Double below behaves the same.
                return ((Float) needle).compareTo((Float) obj) == 0;
            }

            if (needle instanceof Double && obj instanceof Double)
            {
                return ((Double) needle).compareTo((Double) obj) == 0;
            }

            if (needle instanceof Boolean && obj instanceof Boolean)
            {
                return ((Boolean) needle).equals(obj);
            }

            // Any other pairing, for example Short values or arrays, is treated as not equal.
            return false;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // A String needle casts the column to VARCHAR and uses ILIKE, which ignores case, so
            // upper-casing the needle does not change the result. Other needles become quoted
            // text, e.g. 42 gives col = E'42', and the database converts it to the column's type.
            if (isString())
                return map.toName(this.columnName) + "::VARCHAR ILIKE E'" + SQL.escape(Strings.toUpperCase((String) needle)) + "'";
            else
                return map.toName(this.columnName) + " = E'" + SQL.escape(String.valueOf(this.needle)) + "'";
        }
    }

    /** Checks if column value startswith of needle (ignores case) */
    public static final class BeginsWith extends RowCriterion<String>
    {
        public BeginsWith(String needle)
        {
            // The needle is lower-cased once here, which fails on a null needle. matches then
            // lower-cases only the value, e.g. needle "Ab" is stored as "ab" and value "ABC"
            // becomes "abc", which starts with "ab".
            super(needle.toLowerCase());
        }

        public BeginsWith(String columnName, String needle)
        {
            super(columnName, needle.toLowerCase());
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;
            // convertToString joins object arrays as "a, b", so for an array the prefix is tested
            // against its first element.
            final String col = convertToString(obj).toLowerCase();
            return col.startsWith(this.needle);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // The needle is upper-cased for SQL. ILIKE ignores case, and the trailing % makes it a
            // prefix pattern.
            final String str = SQL.escape(getNeedleString().toUpperCase());
            final String col = map.toName(this.columnName);
            // A mapped name containing a space is treated as an expression and wrapped in
            // parentheses, so the ::VARCHAR cast applies to the whole of it, e.g. (a ||
            // b)::VARCHAR.
            if (col.contains(" "))
                return "(" + col + ")::VARCHAR ILIKE E'" + str + "%'";
            else
                return col + "::VARCHAR ILIKE E'" + str + "%'";
        }
    }

    /** Checks if column value ends with the needle (ignores case) */
    public static final class EndsWith extends RowCriterion<String>
    {
        public EndsWith(String needle)
        {
            super(needle.toLowerCase());
        }

        public EndsWith(String columnName, String needle)
        {
            super(columnName, needle.toLowerCase());
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;
            final String col = convertToString(obj).toLowerCase();
            // Same case handling as BeginsWith: the needle is lower-cased at construction and the
            // value at match time.
            return col.endsWith(this.needle);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final String str = SQL.escape(getNeedleString().toUpperCase());
            final String columnName = map.toName(this.columnName);
            // Always parenthesises the mapped column, then matches with a leading % so only the
            // end of the text must agree.
            return "(" + columnName + ")::VARCHAR ILIKE E'%" + str + "'";
        }
    }

    /**
     * Checks if column value ends with needle using Verhoeff checksum if
     * included: <code>NNNNNNNN/C</code>
     */
    public static final class VerhoeffSearch extends RowCriterion<String>
    {
        public VerhoeffSearch(String needle)
        {
            super(needle.toLowerCase());
        }

        public VerhoeffSearch(String columnName, String needle)
        {
            super(columnName, needle.toLowerCase());
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;
            final String col = convertToString(obj).toLowerCase();
            String n = this.needle;
            // A check suffix is recognised when the needle has more than two characters and its
            // second-to-last is '/'. "/7" alone is therefore a plain suffix. The local match only
            // tests the text from Strings.left and does not check the check character.
            if (n.length() > 2 && n.charAt(n.length() - 2) == '/')
                n = Strings.left(n, -2);
            return col.endsWith(n);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final String str = SQL.escape(getNeedleString().toUpperCase());
            final String columnName = map.toName(this.columnName);
            // With a check suffix, the SQL adds a second test: the last character, inserted
            // unquoted, must equal what the database function verhoeff_calculate returns for the
            // column. Without a suffix it is the same as EndsWith.
            if (str.length() > 2 && str.charAt(str.length() - 2) == '/')
            {
                return "(" + columnName + ")::VARCHAR ILIKE E'%" + Strings.left(str, -2) + "' AND "
                        + str.charAt(str.length() - 1) + " = verhoeff_calculate(" + columnName + ")";
            }
            else
                return "(" + columnName + ")::VARCHAR ILIKE E'%" + str + "'";
        }
    }

    /** Checks if column value contains the needle (ignores case) */
    public static class Contains extends RowCriterion<String>
    {
        public Contains(String needle)
        {
            super(needle.toLowerCase());
        }

        public Contains(String columnName, String needle)
        {
            super(columnName, needle.toLowerCase());
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;
            final String col = convertToString(obj).toLowerCase();
            // Substring test on lower-cased text. An empty needle matches every non-null value.
            return col.contains(this.needle);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final String str = SQL.escape(getNeedleString().toUpperCase());
            final String columnName = map.toName(this.columnName);
            return "(" + columnName + ")::VARCHAR ILIKE E'%" + str + "%'";
        }
    }

    /** Checks if column value does not contain the needle (ignores case) */
    public static class NotContains extends RowCriterion<String>
    {
        public NotContains(String needle)
        {
            super(needle.toLowerCase());
        }

        public NotContains(String columnName, String needle)
        {
            super(columnName, needle.toLowerCase());
        }

        @Override
        public boolean matches(Object obj)
        {
            // A null value contains nothing, so it counts as not containing the needle. This is
            // the opposite of Contains, which returns false for null.
            if (obj == null)
                return true;
            final String col = convertToString(obj).toLowerCase();
            return !col.contains(this.needle);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final String str = SQL.escape(getNeedleString().toUpperCase());
            final String columnName = map.toName(this.columnName);
            // The column is always parenthesised before the cast, as in Contains, with NOT ILIKE
            // instead of ILIKE.
            return "(" + columnName + ")::VARCHAR NOT ILIKE E'%" + str + "%'";
        }
    }

    /** Checks if we are contained by the needle set (ignores case) */
    public static class In extends RowCriterion<String[]>
    {
        public In(String[] needle)
        {
            // Stores a new upper-cased array, leaving the caller's array unchanged. A null array
            // or element fails here.
            super(toUpper(needle));
        }

        public In(String columnName, String[] needle)
        {
            super(columnName, toUpper(needle));
        }

        private static String[] toUpper(String[] in)
        {
            final String[] out = new String[in.length];
            for (int i = 0, count = in.length; i < count; i++)
                out[i] = in[i].toUpperCase();
            return out;
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;
            // Upper-cases the value's toString() and looks it up among the upper-cased needles, so
            // "abc" matches a set built from {"ABC"}.
            return MArrays.contains(obj.toString().toUpperCase(), getNeedle());
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final String[] inArray = this.getNeedle();
            final String columnName = map.toName(this.columnName);
            // An empty set matches nothing and renders FALSE rather than an empty IN list.
            if (inArray.length > 0)
            {
                return "upper(" + columnName + ") IN (" + SQL.commaSep(inArray) + ")";
            }
            else
                return "FALSE";
        }
    }

    /** Checks if we are not contained by the needle set (ignores case unless case sensitive) */
    public static class NotIn extends RowCriterion<List<String>>
    {
        public NotIn(String[] needle)
        {
            // Arrays.asList wraps the array, and the following constructor copies it while
            // upper-casing.
            this(Arrays.asList(needle));
        }

        public NotIn(List<String> needle)
        {
            super(toUpper(needle));
        }

        public NotIn(String columnName, boolean caseSesative, List<String> needle)
        {
            // The case-sensitive form stores the caller's list itself. Every other path stores a
            // new upper-cased ArrayList.
            super(columnName, (caseSesative) ? needle : toUpper(needle), caseSesative);
        }

        private static List<String> toUpper(List<String> in)
        {
            // Copies first, so the input list, which may be a fixed-size Arrays.asList view, is
            // never written to.
            final ArrayList<String> out = new ArrayList<>(in);
            for (int i = 0, count = out.size(); i < count; i++)
                out.set(i, Strings.toUpperCase(out.get(i)));

            out.trimToSize();

            return out;
        }

        @Override
        public boolean matches(Object obj)
        {
            // Null does not match, unlike NotContains. Arrays are joined by convertToString before
            // the lookup.
            if (obj == null)
                return false;

            if (caseSensative)
                return !this.getNeedle().contains(RowCriterion.convertToString(obj));
            else
                return !this.getNeedle().contains(Strings.toUpperCase(RowCriterion.convertToString(obj)));
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final List<String> inArray = this.getNeedle();
            final String columnName = map.toName(this.columnName);
            if (inArray.size() > 0)
            {
                // Upper-cases the column only when the needles were upper-cased, so both sides
                // share the same case.
                if (caseSensative)
                    return columnName + " NOT IN (" + SQL.commaSep(inArray) + ")";
                else
                    return "upper(" + columnName + ") NOT IN (" + SQL.commaSep(inArray) + ")";
            }
            else
                return "TRUE";
        }
    }

    /** Checks if haystack is less than or equal to the needle */
    public static final class Before extends RowCriterion<Object>
    {
        public Before(Object needle)
        {
            super(needle);
        }

        public Before(String columnName, Object needle)
        {
            super(columnName, needle);
        }

        @Override
        public boolean matches(Object obj)
        {
            // Matches when the value is at most the needle, i.e. needle.compareTo(value) >= 0.
            // With needle 10, value 7 and value 10 match but 11 does not. Strings compare ignoring
            // case, and Booleans only match when equal.
            if (obj == null)
                return false;

            if (needle instanceof String && obj instanceof String)
            {
                return ((String) needle).compareToIgnoreCase((String) obj) >= 0;
            }

            if (needle instanceof Date && obj instanceof Date)
            {
                return ((Date) needle).compareTo((Date) obj) >= 0;
            }

            if (needle instanceof Integer && obj instanceof Integer)
            {
                return ((Integer) needle).compareTo((Integer) obj) >= 0;
            }

            if (needle instanceof Long && obj instanceof Long)
            {
                return ((Long) needle).compareTo((Long) obj) >= 0;
            }

            if (needle instanceof Float && obj instanceof Float)
            {
                return ((Float) needle).compareTo((Float) obj) >= 0;
            }

            if (needle instanceof Double && obj instanceof Double)
            {
                return ((Double) needle).compareTo((Double) obj) >= 0;
            }

            if (needle instanceof BigDecimal && obj instanceof BigDecimal)
            {
                return ((BigDecimal) needle).compareTo((BigDecimal) obj) >= 0;
            }

            if (needle instanceof Boolean && obj instanceof Boolean)
            {
                return ((Boolean) needle).equals(obj);
            }

            // Mismatched or unsupported types, e.g. Integer against Long, are logged and treated
            // as no match.
            log.warn("Unknown Type for " + obj.getClass().getName());

            return false;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // The needle's toString() is rendered as quoted text, and the database converts it for
            // the <= comparison.
            return map.toName(this.columnName) + " <= E'" + SQL.escape(getNeedleString()) + "'";
        }
    }

    /** Checks if haystack is greater than or equal to the needle */
    public static final class After extends RowCriterion<Object>
    {
        public After(Object needle)
        {
            super(needle);
        }

        public After(String columnName, Object needle)
        {
            super(columnName, needle);
        }

        @Override
        public boolean matches(Object obj)
        {
            // The mirror of Before: matches when the value is at least the needle, so needle 10
            // accepts 10 and 11 but not 9.
            if (obj == null)
                return false;

            if (needle instanceof String && obj instanceof String)
            {
                return ((String) needle).compareToIgnoreCase((String) obj) <= 0;
            }

            if (needle instanceof Date && obj instanceof Date)
            {
                return ((Date) needle).compareTo((Date) obj) <= 0;
            }

            if (needle instanceof Integer && obj instanceof Integer)
            {
                return ((Integer) needle).compareTo((Integer) obj) <= 0;
            }

            if (needle instanceof Long && obj instanceof Long)
            {
                return ((Long) needle).compareTo((Long) obj) <= 0;
            }

            if (needle instanceof Float && obj instanceof Float)
            {
                return ((Float) needle).compareTo((Float) obj) <= 0;
            }

            if (needle instanceof Double && obj instanceof Double)
            {
                return ((Double) needle).compareTo((Double) obj) <= 0;
            }

            if (needle instanceof BigDecimal && obj instanceof BigDecimal)
            {
                return ((BigDecimal) needle).compareTo((BigDecimal) obj) <= 0;
            }

            if (needle instanceof Boolean && obj instanceof Boolean)
            {
                return ((Boolean) needle).equals(obj);
            }

            if (needle instanceof Boolean && obj instanceof Boolean)
            {
                return ((Boolean) needle).equals(obj);
            }

            log.warn("Unknown Type for " + obj.getClass().getName());

            return false;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // With the literal on the left, E'x' <= col is the same as col >= x.
            return "E'" + SQL.escape(getNeedleString()) + "' <= " + map.toName(this.columnName);
        }
    }

    /** Checks if the value lies between the two needle values (inclusive) */
    public static final class Between extends RowCriterion<Object>
    {
        /**
         * The lower bound n1 is held as an After and the upper bound n2 as a Before, so both ends
         * are inclusive.
         */
        private final Before before;
        private final After after;

        @Deprecated
        public Between(Object n1, Object n2)
        {
            // This form sets no column, so neither the bounds nor this criterion can be used with
            // the extractor overload.
            super(n1);
            after = new After(n1);
            before = new Before(n2);
        }

        public Between(String columnName, Object n1, Object n2)
        {
            super(columnName, n1);
            after = new After(columnName, n1);
            before = new Before(columnName, n2);
        }

        public Before getBefore()
        {
            return before;
        }

        public After getAfter()
        {
            return after;
        }

        @Override
        public boolean matches(Object obj)
        {
            // Between("n", 1, 10) with value 10: Before(10) gives 10 >= 10, true, and After(1)
            // gives 1 <= 10, true, so it matches. Value 11 fails Before.
            return before.matches(obj) && after.matches(obj);
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Renders the lower-bound test, then the upper-bound test, each in parentheses and
            // joined by AND.
            return '(' + getAfter().toSQLString(map) + ") AND (" + getBefore().toSQLString(map) + ')';
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Other column Based searches
    /* ---------------------------------------------------------------------- */

    private static String convertToString(Object obj)
    {
        // Null becomes "", and object arrays become their elements joined by ", ", e.g. {1, 2}
        // gives "1, 2". An array of primitives fails the Object[] cast.
        if (obj == null)
            return "";

        if (obj.getClass().isArray())
        {
            Object[] a = (Object[]) obj;
            int iMax = a.length - 1;
            if (iMax == -1)
                return "";
            StringBuilder b = new StringBuilder();
            // The separator is appended only after checking for the last index, so there is no
            // trailing ", ".
            for (int i = 0;; i++)
            {
                b.append(String.valueOf(a[i]));
                if (i == iMax)
                    return b.toString();
                b.append(", ");
            }
        }

        return obj.toString();
    }

    /** Checks if the column array shares any element with the needle list */
    public static class ArrayContainsAny extends RowCriterion<List<Integer>>
    {
        public ArrayContainsAny(String columnName, List<Integer> needle)
        {
            super(columnName, needle);
        }

        @Override
        public boolean matches(Object obj)
        {
            if (obj == null)
                return false;

            final List<Integer> needle = getNeedle();
            // A List value is tested with contains, which uses equals, so Long 1 in the list does
            // not match needle Integer 1.
            if (obj instanceof List)
            {
                final List<?> h = (List) obj;
                return needle.stream().anyMatch(h::contains);
            }

            if (obj.getClass().isArray())
            {
                // Any other array value must be an Integer[], because the cast is unconditional.
                final Integer[] h = (Integer[]) obj;
                return needle.stream().anyMatch(x -> MArrays.contains(x, h));
            }
            return false;
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            final List<Integer> inArray = this.getNeedle();
            final String columnName = map.toName(this.columnName);
            if (!inArray.isEmpty())
            {
                // Uses PostgreSQL's array overlap operator && with the integers unquoted. An empty
                // needle list matches nothing and renders FALSE.
                return columnName + " && ARRAY[" + SQL.commaSeperateUnquoted(inArray.toArray()) + "]";
            }
            else
                return "FALSE";
        }
    }

    /* ---------------------------------------------------------------------- */
    /*  Raw SQL
    /* ---------------------------------------------------------------------- */

    /** Uses the needle as a raw SQL clause; cannot be matched locally */
    public static class CustomSQL extends RowCriterion<String>
    {
        public CustomSQL(String columnName, String sql)
        {
            super(columnName, sql);
        }

        @Override
        public boolean matches(Object obj)
        {
            // This criterion has no local meaning, so any in-memory match, including through
            // And/Or, throws.
            throw new UnsupportedOperationException("Local searches are not supported with this operator");
        }

        @Override
        public String toSQLString(MapColumn map)
        {
            // Returns the needle verbatim and ignores both the mapper and the column name.
            return getNeedle();
        }
    }
}
