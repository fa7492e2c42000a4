package uk.wellarix.mediamagic.common.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uk.wellarix.mediamagic.common.sql.SQL;
import uk.wellarix.mediamagic.common.utils.MArrays;
import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;

public abstract class RowCriterion<T>
{
  protected T needle;
  protected String columnName;
  final boolean caseSensative;


  protected RowCriterion()
  {
    caseSensative = false;
  }


  public RowCriterion(T n)
  {
    this.needle = n;
    caseSensative = false;
  }


  public RowCriterion(String columnName, T n)
  {
    this(columnName, n, false);
  }


  /**
   * @param columnName the name of the column
   * @param n the value that the column must match
   * @param caseSenstive for String columns only.  If caseSensative is true, then an exact match is needed to return true
   */
  public RowCriterion(String columnName, T n, boolean caseSenstive)
  {
    this.needle = n;
    if (columnName == null)
    {
      throw new IllegalArgumentException("columnName cannot be null");
    }
    this.columnName = columnName;
    this.caseSensative = caseSenstive;
  }


  /**
   * Produces a RowCriterion that is satisfied if both a and b are satisfied.  Note that if the criterion is simple, it is prefered to use operator short-circuiting instead e.g.<br/>
   * {@code if (string != null && string.length() > 0)}
   * @param a
   * @param b
   * @return the and of a and b
   */
  public static RowCriterion<?> and(RowCriterion<?> a, RowCriterion<?> b)
  {
    if (a == null && b == null)
    {
      return null;
    }
    else if (a == null)
    {
      return b;
    }
    else if (b == null)
    {
      return a;
    }
    else
    {
      return new And<>(a, b);
    }
  }


  /**
   * Produces a RowCriterion that is satisfied if either a or b are satisfied.  Note that if the criterion is simple, it is prefered to use operator short-circuiting instead e.g.<br/>
   * {@code if (bool1 || bool2)}
   * @param a
   * @param b
   * @return the or of a and b
   */
  public static RowCriterion<?> or(RowCriterion<?> a, RowCriterion<?> b)
  {
    if (a == null && b == null)
    {
      return null;
    }
    else if (a == null)
    {
      return b;
    }
    else if (b == null)
    {
      return a;
    }
    else
    {
      return new Or<>(a, b);
    }
  }


  public T getNeedle()
  {
    return this.needle;
  }


  public boolean isString()
  {
    return this.needle instanceof String;
  }


  public String getNeedleString()
  {
    return this.needle.toString();
  }


  public String getColumnName()
  {
    return this.columnName;
  }

  public void setColumnName(String columnName)
  {
    this.columnName = columnName;
  }


  public abstract String toSQLString(MapColumn map);


  public abstract boolean matches(Object haystack);


  /**
   * A RowCriterion where one is satisfied if both a and b are satisfied
   * @see RowCriterion#and(uk.wellarix.mediamagic.common.data.RowCriterion, uk.wellarix.mediamagic.common.data.RowCriterion)
   */
  public static final class And<T1>
    extends RowCriterion<T1>
  {
    RowCriterion<? extends T1> a;
    RowCriterion<? extends T1> b;

    public And(RowCriterion<? extends T1> a, RowCriterion<? extends T1> b)
    {
      this.a = a;
      this.b = b;
    }


    @Override
    public boolean matches(Object haystack)
    {
      return a.matches(haystack) && b.matches(haystack);
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "((" + a.toSQLString(map) + ") AND (" + b.toSQLString(map) + "))";
    }
  }


  /**
   * A RowCriterion where one is satisfied if either a or b are satisfied
   * @see RowCriterion#or(uk.wellarix.mediamagic.common.data.RowCriterion, uk.wellarix.mediamagic.common.data.RowCriterion)
   */
  public static final class Or<T1>
    extends RowCriterion<T1>
  {
    RowCriterion<? extends T1> a;
    RowCriterion<? extends T1> b;

    public Or(RowCriterion<? extends T1> a, RowCriterion<? extends T1> b)
    {
      this.a = a;
      this.b = b;
    }


    @Override
    public boolean matches(Object haystack)
    {
      return a.matches(haystack) || b.matches(haystack);
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "((" + a.toSQLString(map) + ") OR (" + b.toSQLString(map) + "))";
    }
  }


  /**
   *
   * a RowCriterion that is satisfied if the column is null
   * @see RowCriterion.IsNotNull
   * @see RowCriterion.IsEmpty
   */
  public static final class IsNull
    extends RowCriterion<Object>
  {
    public IsNull()
    {
      super(new Object());
    }


    public IsNull(String columnName)
    {
      super(columnName, new Object());
    }


    @Override
    public boolean matches(Object haystack)
    {
      return haystack == null;
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return map.toName(columnName) + " IS NULL";
    }
  }


  /**
   * A RowCriterion that is satisfied if the column is null or a zero length String
   * @see RowCriterion.IsNotNull
   * @see RowCriterion.IsEmpty
   */
  public static final class IsEmpty
    extends RowCriterion<Object>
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
    public boolean matches(Object haystack)
    {
      return haystack == null || (haystack instanceof String && ((String)haystack).length() == 0);
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return map.toName(columnName) + " IS NULL OR " + map.toName(columnName) + " = ''";
    }
  }


  /**
   * A RowCriterion that is satisfied if the column is not null
   * @see RowCriterion.IsNull
   * @see RowCriterion.IsEmpty
   */
  public static final class IsNotNull
    extends RowCriterion<Object>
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
    public boolean matches(Object haystack)
    {
      return haystack != null;
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return map.toName(columnName) + " IS NOT NULL";
    }
  }


  /**
   * A MatchAll is a RowCriterion that is always satisfied
   */
  public static final class MatchAll
    extends RowCriterion<Object>
  {
    public MatchAll()
    {
      super(new Object());
    }


    public MatchAll(String columnName)
    {
      super(columnName, new Object());
    }


    @Override
    public boolean matches(Object haystack)
    {
      return true;
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "TRUE";
    }
  }


  public static final RowCriterion<Object> FALSE = new RowCriterion<Object>(null)
  {
    @Override
    public boolean matches(Object haystack)
    {
      return false;
    }


    @Override
    public String getNeedleString()
    {
      return "FALSE";
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "FALSE";
    }
  };
  public static final RowCriterion<Object> TRUE = new RowCriterion<Object>(null)
  {
    @Override
    public boolean matches(Object haystack)
    {
      return true;
    }


    @Override
    public String getNeedleString()
    {
      return "TRUE";
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "TRUE";
    }
  };


  /**
   * A RowCriterion that is not satisfied only if a row matches the criterion
   * @see Equals
   */
  public static final class NotEquals
    extends RowCriterion.Equals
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
      boolean result = !super.matches(obj);
      return result;
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "NOT COALESCE(" + super.toSQLString(map) + ", FALSE)";
    }
  }


  /**
   * A RowCriterion that is satisfied only if a row matches the criterion.
   * <p/>If the column is a String, then the RowCriterion is satisfied if the column matches the String using a case insensitive comparison.
   * <p/>See also {@link NotEquals}
   */
  public static class Equals
    extends RowCriterion<Object>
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
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else if (needle instanceof String && haystack instanceof String)
      {
        return ((String)needle).compareToIgnoreCase((String)haystack) == 0;
      }
      else if (needle instanceof Date && haystack instanceof Date)
      {
        return ((Date)needle).compareTo((Date)haystack) == 0;
      }
      else if (needle instanceof Integer && haystack instanceof Integer)
      {
        return ((Integer)needle).compareTo((Integer)haystack) == 0;
      }
      else if (needle instanceof Long && haystack instanceof Long)
      {
        return ((Long)needle).compareTo((Long)haystack) == 0;
      }
      else if (needle instanceof Float && haystack instanceof Float)
      {
        return ((Float)needle).compareTo((Float)haystack) == 0;
      }
      else if (needle instanceof Double && haystack instanceof Double)
      {
        return ((Double)needle).compareTo((Double)haystack) == 0;
      }
      else if (needle instanceof Boolean && haystack instanceof Boolean)
      {
        Boolean needleBoolean = (Boolean)needle;
        return needleBoolean.equals(haystack);
      }
      else
      {
        return false;
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      if (isString())
      {
        return map.toName(columnName) + "::VARCHAR ILIKE '" + Strings.toUpperCase((String)needle).replace("'", "''") + "'";
      }
      else
      {
        return map.toName(columnName) + " = '" + String.valueOf(needle).replace("'", "''") + "'";
      }
    }
  }


  /**
   * A RowCriterion that is satisfied only if a String columns begins with the given sub-string.  The comparison is case insensitive.
   */
  public static final class BeginsWith
    extends RowCriterion<String>
  {
    public BeginsWith(String needle)
    {
      super(needle.toLowerCase());
    }


    public BeginsWith(String columnName, String needle)
    {
      super(columnName, needle.toLowerCase());
    }


    @Override
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else
      {
        return haystack.toString().toLowerCase().startsWith(needle);
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      String str = SQL.escape(getNeedleString().toUpperCase());
      return map.toName(columnName) + "::VARCHAR ILIKE '" + str + "%'";
    }
  }


  /**
   * A RowCriterion that is satisfied only if a String columns ends with the given sub-string.  The comparison is case insensitive.
   */
  public static final class EndsWith
    extends RowCriterion<String>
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
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else
      {
        return haystack.toString().toLowerCase().endsWith(needle);
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      String str = SQL.escape(getNeedleString().toUpperCase());
      String columnName = map.toName(this.columnName);
      return columnName + "::VARCHAR ILIKE '%" + str + "'";
    }
  }


  /**
   * A RowCriterion that is satisfied only if a String columns contains the given sub-string.  The comparison is case insensitive.
   */
  public static class Contains
    extends RowCriterion<String>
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
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else
      {
        return haystack.toString().toLowerCase().contains(needle);
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      String str = SQL.escape(getNeedleString().toUpperCase());
      String columnName = map.toName(this.columnName);
      return columnName + "::VARCHAR ILIKE '%" + str + "%'";
    }
  }


  /**
   * An In RowCriterion is satisfied if the columns value matches any of the values specified in the parameter
   * @see #NotIn
   */
  public static class In
    extends RowCriterion<String[]>
  {
    public In(String[] needle)
    {
      super(toUpper(needle));
    }


    public In(String columnName, String[] needle)
    {
      super(columnName, toUpper(needle));
    }


    private static String[] toUpper(String[] in)
    {
      String[] out = new String[in.length];
      int count = in.length;
      for (int i = 0; i < count; i++)
      {
        out[i] = in[i].toUpperCase();
      }
      return out;
    }


    @Override
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      return MArrays.contains(haystack.toString().toUpperCase(), getNeedle());
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      String[] inArray = getNeedle();
      String columnName = map.toName(this.columnName);
      if (inArray.length > 0)
      {
        return "upper(" + columnName + ") IN (" + SQL.commaSep(inArray) + ")";
      }
      else
      {
        return "FALSE";
      }
    }
  }


  /**
   * A RowCriterion that is satisfied only if a row does not match the value exactly.
   * <p/>If the column is a String then RowCriterion matching is case insensitive.
   * @see In
   * @see Equals
   */
  public static class NotIn
    extends RowCriterion<List<String>>
  {
    public NotIn(String[] needle)
    {
      this(Arrays.asList(needle));
    }


    public NotIn(List<String> needle)
    {
      super(toUpper(needle));
    }


    public NotIn(String columnName, boolean caseSesative, List<String> needle)
    {
      super(columnName, caseSesative ? needle : toUpper(needle), caseSesative);
    }


    private static List<String> toUpper(List<String> in)
    {
      ArrayList<String> out = new ArrayList<>(in);
      int count = out.size();
      for (int i = 0; i < count; i++)
      {
        out.set(i, Strings.toUpperCase(out.get(i)));
      }
      out.trimToSize();

      return out;
    }


    @Override
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      if (caseSensative)
      {
        return !getNeedle().contains(haystack.toString());
      }
      return !getNeedle().contains(Strings.toUpperCase(haystack.toString()));
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      List<String> inArray = getNeedle();
      String columnName = map.toName(this.columnName);
      if (inArray.size() > 0)
      {
        if (caseSensative)
        {
          return columnName + " NOT IN (" + SQL.commaSep(inArray) + ")";
        }
        return "upper(" + columnName + ") NOT IN (" + SQL.commaSep(inArray) + ")";
      }
      else
      {
        return "TRUE";
      }
    }
  }


  /**
   * An Before RowCriterion is satisfied if the columns value is less than or equal to the value defined by the
   * parameter
   * @see #After
   */
  public static final class Before
    extends RowCriterion<Object>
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
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else if (needle instanceof String && haystack instanceof String)
      {
        return ((String)needle).compareToIgnoreCase((String)haystack) >= 0;
      }
      else if (needle instanceof Date && haystack instanceof Date)
      {
        return ((Date)needle).compareTo((Date)haystack) >= 0;
      }
      else if (needle instanceof Integer && haystack instanceof Integer)
      {
        return ((Integer)needle).compareTo((Integer)haystack) >= 0;
      }
      else if (needle instanceof Long && haystack instanceof Long)
      {
        return ((Long)needle).compareTo((Long)haystack) >= 0;
      }
      else if (needle instanceof Float && haystack instanceof Float)
      {
        return ((Float)needle).compareTo((Float)haystack) >= 0;
      }
      else if (needle instanceof Double && haystack instanceof Double)
      {
        return ((Double)needle).compareTo((Double)haystack) >= 0;
      }
      else if (needle instanceof BigDecimal && haystack instanceof BigDecimal)
      {
        return ((BigDecimal)needle).compareTo((BigDecimal)haystack) >= 0;
      }
      else if (needle instanceof Boolean && haystack instanceof Boolean)
      {
        Boolean needleCast = (Boolean)needle;
        return needleCast.equals(haystack);
      }
      else
      {
        MLogger.log(this)
          .warning("Unknown Type for " + haystack.getClass().getName());
        return false;
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return map.toName(columnName) + " <= '" + getNeedleString().replace("'", "''") + "'";
    }
  }


  /**
   * An After RowCriterion is satisfied if the columns value is greater than or equal to the value defined by the
   * parameter
   * @see #Before
   */
  public static final class After
    extends RowCriterion<Object>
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
    public boolean matches(Object haystack)
    {
      if (haystack == null)
      {
        return false;
      }
      else if (needle instanceof String && haystack instanceof String)
      {
        return ((String)needle).compareToIgnoreCase((String)haystack) <= 0;
      }
      else if (needle instanceof Date && haystack instanceof Date)
      {
        return ((Date)needle).compareTo((Date)haystack) <= 0;
      }
      else if (needle instanceof Integer && haystack instanceof Integer)
      {
        return ((Integer)needle).compareTo((Integer)haystack) <= 0;
      }
      else if (needle instanceof Long && haystack instanceof Long)
      {
        return ((Long)needle).compareTo((Long)haystack) <= 0;
      }
      else if (needle instanceof Float && haystack instanceof Float)
      {
        return ((Float)needle).compareTo((Float)haystack) <= 0;
      }
      else if (needle instanceof Double && haystack instanceof Double)
      {
        return ((Double)needle).compareTo((Double)haystack) <= 0;
      }
      else if (needle instanceof BigDecimal && haystack instanceof BigDecimal)
      {
        return ((BigDecimal)needle).compareTo((BigDecimal)haystack) <= 0;
      }
      else if (needle instanceof Boolean && haystack instanceof Boolean)
      {
        Boolean needleCast = (Boolean)needle;
        return needleCast.equals(haystack);
      }
      else if (needle instanceof Boolean && haystack instanceof Boolean)
      {
        Boolean needleCast = (Boolean)needle;
        return needleCast.equals(haystack);
      }
      else
      {
        MLogger.log(this)
          .warning("Unknown Type for " + haystack.getClass().getName());
        return false;
      }
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return map.toName(columnName) + " >= '" + getNeedleString().replace("'", "''") + "'";
    }
  }


  /**
   * A RowCriterion that is satisfied only if a row matches between the values of the two given objects.
   */
  public static final class Between
    extends RowCriterion<Object>
  {
    private final Before before;
    private final After after;


    @Deprecated
    public Between(Object needle1, Object needle2)
    {
      super(needle1);
      after = new After(needle1);
      before = new Before(needle2);
    }


    public Between(String columnName, Object needle1, Object needle2)
    {
      super(columnName, needle1);
      after = new After(columnName, needle1);
      before = new Before(columnName, needle2);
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
    public boolean matches(Object haystack)
    {
      return before.matches(haystack) && after.matches(haystack);
    }


    @Override
    public String toSQLString(MapColumn map)
    {
      return "(" + getBefore().toSQLString(map) + ") AND (" + getAfter().toSQLString(map) + ")";

    }
  }


  public interface MapColumn
  {
    public abstract String toName(String name);
  }
}
