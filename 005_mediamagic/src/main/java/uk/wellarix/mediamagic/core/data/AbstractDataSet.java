package uk.wellarix.mediamagic.core.data;

import java.awt.Color;
import java.awt.Image;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Abstract class for dataSource, it adds little functionality but defines some of the interface
 * implementations
 * 
 */
public abstract class AbstractDataSet extends BaseDataSet
{

  protected static final Object STACK_TRACE = "STACK_TRACE_COLUMNS";
  private LinkedHashMap<String, DataSet> children;
  private Initialiser initialiser = null;
  private DataSetMetaData metaData;
  private boolean initialised;
  /**
   * Keys for which isDebugOn returns true; null means none.
   */
  private final Object[] debugOn;

  public AbstractDataSet()
  {

    this(new DataSetMetaData(), null);
  }

  protected AbstractDataSet(DataSetMetaData md)
  {

    this(md, null);
  }

  protected AbstractDataSet(Object[] debugOn)
  {

    this(new DataSetMetaData(), debugOn);
  }

  protected AbstractDataSet(DataSetMetaData md, Object[] debugOn)
  {

    this.metaData = md;
    this.debugOn = debugOn;
  }

  public boolean isDebugOn(Object key)
  {

    if (debugOn == null)
    {
      return false;
    }

    return MArrays.contains(key, debugOn);
  }

  @Override
  public synchronized PrintMetaData getPrintMetaData()
  {

    // No print meta data by default; subclasses override this.
    return null;
  }

  @Override
  public synchronized DataSetMetaData getMetaData()
  {
    return metaData;
  }

  protected synchronized void setMetaData(DataSetMetaData md)
  {

    // Meta data is fixed once prepare has set the initialised flag. It can only change again after
    // setInitialised(false).
    if (isInitialised())
    {
      throw new IllegalStateException("Cannot set meta data after initialise.");
    }
    this.metaData = md;
  }

  @Override
  public synchronized Object[] getDefaultValues() throws DataSetException
  {

    // One null per column.
    return new Object[getColumnCount()];

  }

  /**
   * Columns not named in params stay null; an empty map gives all nulls. An unknown key throws,
   * and no array is returned.
   */
  public synchronized Object[] createDefaultValues(Map<String, Object> params) throws DataSetException
  {

    Object[] v = new Object[getColumnCount()];

    DataSetMetaData md = getMetaData();

    for (Map.Entry<String, Object> e : params.entrySet())
    {

      if (md.columnExists(e.getKey()))
      {
        v[md.getColumnIndex(e.getKey())] = e.getValue();
      }
      else
      {
        throw new DataSetException("Column Not found " + e.getKey());
      }
    }

    return v;

  }

  @Override
  public void prepare() throws DataSetException
  {

    // The caller must already hold this data set's loading lock.
    if (!getMetaData().isCurrentThread())
    {
      throw new IllegalStateException("You must own the loader lock before calling this method");
    }

    // Read before children and init run, because init may change the row count and listeners get
    // the old count.
    final int oldRowCount = getRowCount();

    // prepare any children
    for (String childName : getAllChildren())
    {
      DataSet ds = getChild(childName);
      // Each child is prepared under its own loading lock, and all children are prepared before
      // this data set's own init.
      synchronized (ds.getMetaData().getLoadingLock())
      {
        ds.prepare();
      }
    }

    // Runs while isInitialised() is still false, so an init that changes the meta data is still
    // allowed.
    init();

    setInitialised(true);

    // Fired only after the flag is set, so listeners see an initialised data set.
    fireDataStructureChanged(oldRowCount);

  }

	/*
   * Runs the initialiser, if one is set.
   */
  @Override
  public void init() throws DataSetException
  {
    if (getInitialiser() != null)
    {
      getInitialiser().init(this);
    }
  }

	/**
   * Returns true if the child with the given name exists.
   *
   * @param name the name of the child to test for existence.
   * @return true if the child with the given name exists.
   * @see #getChild
   * @see #putChild
   * @see #removeChild
   * @see #getAllChildren()
   */
  @Override
  public boolean isChild(String name)
  {
    return children != null && children.containsKey(name);
  }

	/**
   * Returns the child DataSet with the given name. If it does not exist then an IllegalArgumentException is thrown.
   *
   * @param name the name of the child to get.
   * @return the child dataSource.
   * @see #isChild
   * @see #putChild
   * @see #removeChild
   * @see #getAllChildren()
   */
  @Override
  public synchronized DataSet getChild(String name)
  {
    if (children != null && children.containsKey(name))
    {
      return children.get(name);
    }
    else
    {
      throw new IllegalArgumentException("the child " + name + " does not exist");
    }
  }

	/**
   * Adds a child dataSource for this dataSource. You can't overwrite an existing child like that.
   * You must remove the old one first. If the specifed child is null, then the child
   * is removed.
   *
   * @param name     the name of the child, this must be unique to this parent.
   * @param dataSource the child dataSource, if this is null then the child if removed.
   * @see #isChild
   * @see #getChild
   * @see #removeChild
   * @see #getAllChildren()
   */
  @Override
  public synchronized void putChild(String name, DataSet dataSource)
  {

    // A null data set removes the child. An existing name must be removed first, or this throws.
    if (dataSource == null)
    {
      removeChild(name);
    }
    else
    {

      if (children == null)
      {
        // Created on first use. LinkedHashMap keeps the order in which children were added, and
        // getAllChildren relies on that.
        children = new LinkedHashMap<>();
      }

      if (children.containsKey(name))
      {
        throw new IllegalArgumentException("the child " + name + " already exists");
      }

      this.children.put(name, dataSource);
      fireDataSetEvent(DataSetEvent.createChildChanged(this, name));
    }
  }

	/**
   * Removes the child with the given name. If no child with the given name exists, then this does nothing.
   *
   * @param name the name of the child to remove.
   * @see #isChild
   * @see #getChild
   * @see #putChild
   * @see #getAllChildren()
   */
  @Override
  public synchronized void removeChild(String name)
  {
    if (children != null)
    {
      children.remove(name);
      // Fires even when no child had this name, but not when no child was ever added.
      fireDataSetEvent(DataSetEvent.createChildChanged(this, name));
    }
  }

	/**
   * Returns all child names for this dataSource. The returned array has the same order as the order
   * children were added and is empty if there are none.
   *
   * @return all child names for this dataSource.
   * @see #isChild
   * @see #getChild
   * @see #putChild
   * @see #removeChild
   */
  @Override
  public synchronized String[] getAllChildren()
  {
    if (children == null)
    {
      return new String[0];
    }
    // A new array; changing it does not affect the children.
    return children.keySet().toArray(new String[children.size()]);
  }

	/**
   * Sets a property of this dataSource.
   *
   * @param key   the key to set the property for.
   * @param value the value for the given key.
   * @see #getProperty
   */
  @Override
  public synchronized void setProperty(String key, Object value)
  {
    super.setProperty(key, value);
  }

	/**
   * Returns the property for the specified key.
   *
   * @param key the property key to get the value for.
   * @return the value of the property for the given key.
   */
  @Override
  public synchronized Object getProperty(String key)
  {
    return super.getProperty(key);
  }

  @Override
  public boolean isReadOnDemand()
  {
    return false;
  }

  /**
   * Only STRING columns are supported. The value is stored as toString(), which columnTypeToEnum
   * can read back only if it equals the constant name.
   */
  public <T extends Enum<T>> Object enumToColumnType(String col, Object value)
  {

    ColType type = getMetaData().getColumnType(col);

    if (type == ColType.STRING)
    {
      return (value == null ? null : value.toString());
    }
    else
    {
      throw new IllegalArgumentException("Enum to " + type + " is not supported");
    }

  }

  public <T extends Enum<T>> Object columnTypeToEnum(String col, Object value)
  {

    if (value == null)
    {
      return null;
    }

    Class<T> eClass = (Class<T>) getMetaData().getEnum(col);

    if (eClass != null)
    {
      if (value instanceof String)
      {
        // Throws IllegalArgumentException when no constant has exactly this name.
        return Enum.valueOf(eClass, (String) value);
      }
      else
      {
        throw new IllegalArgumentException(col + " - Enum to " + value.getClass() + " is not supported");
      }
    }
    else
    {
      throw new IllegalArgumentException(col + " is not an enum");
    }

  }

	/**
   * Checks that a value is valid
   *
   * @param col   the column to check
   * @param value the value to check
   * @return true if the value is valid
   */
  protected synchronized boolean checkType(String col, Object value)
  {

    // A null value is accepted only for OTHER. Enum columns are checked against their enum class
    // before the column type is looked at.
    ColType type = getMetaData().getColumnType(col);

    // check enum first
    if (getMetaData().isEnum(col))
    {
      Class<? extends Enum<?>> enm = getMetaData().getEnum(col);

      return enm.isInstance(value);

    }
    else
    {

      switch (type)
      {

        case DATE:
          return value instanceof Date;

        case TIME:
          return value instanceof Date;

        case TIMESTAMP:
          return value instanceof Date;

        case CURRENCY:
        case BIGDECIMAL:
          return value instanceof BigDecimal;

        // These cases fall through to DOUBLE, so any Number passes, for example an Integer in a
        // FLOAT column.
        case FLOAT:
        case VOLUME:
        case WEIGHT:
        case INTEGER:
        case LONG:
        case SHORT:

        case DOUBLE:
        case TIMEINTERVAL:
          return value instanceof Number;

        case PERCENT_DOUBLE:
          // The percent types are stricter: the value must be exactly a Double or a BigDecimal.
          return value instanceof Double;
        case PERCENT_BIG_DECIMAL:
          return value instanceof BigDecimal;

        case BOOLEAN:
          return value instanceof Boolean;

        case LENGTH_MM:
          return (value instanceof Number);

        case STRING:
        case CHAR:
          return value instanceof String;

        case IMAGE:
          return value instanceof Image;
        case INTERVAL:
          return value instanceof Long;
        case COLOR:
          return value instanceof Color;
        case OTHER:
          return true;
        case ARRAY:
          return value.getClass().isArray();

        // Types without a case here reject every value.
        default:
          return false;

      }
    }

  }

  @Override
  public synchronized int getColumnCount()
  {
    return getMetaData().getColumnCount();
  }

  @Override
  public synchronized boolean isInitialised()
  {
    return initialised;
  }

  /**
   * prepare sets this to true. Setting it back to false allows setMetaData again.
   */
  public synchronized void setInitialised(boolean initialised)
  {

    this.initialised = initialised;
  }

  @Override
  public synchronized boolean isFlagSet(int row, Object flag)
  {
    // No flags are supported, so every call throws.
    throw new IllegalArgumentException(flag + " is not implemented");
  }

  @Override
  public Currency getCurrency(int rowIndex)
  {
    // The same default currency is used for every row.
    return MCurrency.getDefaultCurrency();
  }

  public Initialiser getInitialiser()
  {
    return initialiser;
  }

  public void setInitialiser(Initialiser initialiser)
  {
    this.initialiser = initialiser;
  }

  @Override
  public boolean isCellEditable(int rowIndex, String columnName)
  {
    // A READ_ONLY property of Boolean.TRUE overrides every column. Any other value, or none,
    // defers to the meta data.
    if (Boolean.TRUE.equals(getProperty("uk.wellarix.mediamagic.data.DataSource.READ_ONLY")))
    {
      return false;
    }
    else
    {
      return getMetaData().isWriteable(columnName);
    }
  }

  /**
   * The index forms are final and map the index to a column name, so subclasses implement only the
   * name-based methods.
   */
  @Override
  @Deprecated
  final public synchronized <T> T getValueAt(int row, int col)
  {
    return getValueAt(row, getMetaData().getColumnName(col));
  }

  @Override
  @Deprecated
  final public synchronized void setValueAt(Object value, int row, int col, boolean userUpdate)
  {
    setValueAt(value, row, getMetaData().getColumnName(col), userUpdate);
  }


  /*
   * This implementation simply returns getValueAt(), or null if the row is out of range.
   * Dont use this call unless you are a cache implementation
   */
  @Override
  public <T> T getCachedValueAt(int rowIndex, String columnName)
  {
    // Rows outside 0..rowCount-1 give null instead of reaching getValueAt.
    if (0 <= rowIndex && rowIndex < getRowCount())
    {
      return getValueAt(rowIndex, columnName);
    }
    else
    {
      return null;
    }
  }

  @Override
  public synchronized String decorateColumnName(String columnName)
  {
    return Strings.prettyString(columnName);
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Shows only the column names, not any rows.
    sb.append("NAMES : ").append(Arrays.deepToString(getMetaData().getColumns())).append("\n");

    return sb.toString();
  }

  @Override
  public void beforeSave() throws DataSetException
  {
    // Does nothing by default; override to do work before save
  }

  /**
   * A simple Interface for defining the initialisation of a DataSource.
   */
  @FunctionalInterface
  public interface Initialiser
  {
    /**
     * Called from init with the data set being prepared, after its children are prepared.
     */
    public void init(DataSet source) throws DataSetException;
  }

}
