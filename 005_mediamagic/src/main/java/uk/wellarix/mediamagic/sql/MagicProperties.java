/*
 * Keeps a process-wide cache of name-value settings in a static synchronized map, filled from the
 * system_properties table and written back through the save_system_property database function.
 * load merges the rows for the global source 'XX' and for the license UID into the map.
 * setProperty and setAll change the map and record names in changedProperties; save then writes
 * those pending names under the UID before writing the names queued by makePropertyGlobal under
 * 'XX'. Most typed getProperty overloads parse the stored string on each read and return the
 * caller's default when it is missing or does not parse. PropertiesDataSource shows a chosen set
 * of names as the columns of a one-row data set.
 */
package uk.wellarix.mediamagic.sql;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.AbstractDataAdapter;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.RowType;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.util.DateUtils;
import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.DataUtils;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Name - value properties, read from and written to the system_properties table.
 * 
 * Methods such as getProperty() will attempt to coerce the input value into the correct return type
 * 
 */
public class MagicProperties {
	/**
	 * Logger for this class
	 */
	private static final Logger log = MLogger.log(MagicProperties.class);
	
	public static final String STRING_TYPE="string";
	public static final String INT_TYPE="int";
	public static final String DOUBLE_TYPE="double";
	public static final String BOOL_TYPE="bool";
	public static final String CURRENCY_TYPE="currency";
	public static final String PASSWORD_TYPE="pass";
	public static final String SHORTCUT_TYPE="shortcut";
	public static final String LONG_STRING_TYPE="longstring";
	public static final String DATE_TYPE="date";

 	/**
 	 * Shared cache of every loaded or set property, keyed by name; all static methods and each
 	 * PropertiesDataSource read and write this one map.
 	 */
 	static Map<String,String> properties=Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Names set since the last save, kept without duplicates by markPropertyChanged; save(List)
	 * removes a name only after writing it, so unsaved names stay pending.
	 */
	static ArrayList<String> changedProperties=new ArrayList<>();
	/**
	 * Names with the local. prefix queued by makePropertyGlobal to be rewritten under the global
	 * source 'XX' on the next save().
	 */
	static ArrayList<String> changedToGlobalProperties=new ArrayList<>();
	/**
	 * The first %s is filled with the UID; rows of the same name are put into the map in turn, so
	 * the row read last, whose source sorts lowest, is the value kept.
	 */
	public static final String loadQuery="SELECT name, value FROM system_properties WHERE source = 'XX' OR source = %s ORDER BY source DESC";
	/**
	 * Same as loadQuery but limited to the names given as a comma-separated list in the first %s.
	 */
	public static final String loadQuery2="SELECT name, value FROM system_properties WHERE (name IN (%s)) AND (source ='XX' OR source = %s) ORDER BY source DESC";
	
	private MagicProperties() {
		 
	}
	
	/**
	 * Returns the live map itself, so changes made through it skip the change tracking done by
	 * setProperty.
	 */
	public static Object getBean(){
		return properties;
	}

	public static boolean isPropertyChanged(String property){
		return changedProperties.contains(property);
	}
	 
	
	public final static void clear() {
		properties.clear();
		changedProperties.clear();
		changedToGlobalProperties.clear();
	}
	
	public final static void load() throws SQLException {
		load(null);
	}
	
	public static String dump() {
		// Column width is the longest non-null name, or 10 when the map is empty, so a name of 6
		// characters gives the format "%6.6s | %s", right-aligning shorter names.
		int max = properties.keySet().stream().filter(x -> x != null).mapToInt(String::length).max().orElse(10);
		String formatString = "%" + max + "." + max + "s | %s";
		return properties.keySet().stream().sorted()
				.map(p -> String.format(formatString, p, Strings.displayNonPrintingChars(properties.get(p))))
				.collect(Collectors.joining("\n"));
	}
	
	/**
	 * Loads the global properties and those with the same source as the UID
	 * @param props the property names to load, or null for all
	 * @throws SQLException
	 */
	public final static void load(String[] props) throws SQLException {
		// The UID picks which per-install rows are read next to the global 'XX' rows.
		String uid=LicenseQuery.getUID();
		Connection connect=MagicConnectionPool.getConnection();
		try {
			Statement pstmt=connect.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			try {
				String query;
				log.info("UID : " + uid);
				// Null loads every row, otherwise only the listed names; the map is not cleared
				// first, so names not returned keep their current values.
				if (props==null) {
					query=SQL.format(loadQuery,uid);
				} else {
					query=SQL.format(loadQuery2,SQL.commaSep(props),uid);
				}
				log.info(query);
				ResultSet rs=pstmt.executeQuery(query);
				rs.beforeFirst();
				while (rs.next()) {
					String name=rs.getString(1);
					// Rows with a null name or null value are skipped, so load never puts a null
					// into the map.
					if (rs.wasNull()) continue;
					String value=rs.getString(2);
					if (rs.wasNull()) continue;
					properties.put(name, value);
				}
			} finally {
				// Closing the statement also closes its result set; the connection is closed in
				// the outer finally even if the statement cannot be created.
				pstmt.close();
			}
		} finally {
			connect.close();
		}
		
	}

	public final static boolean save() throws SQLException {
		// Local save runs first and removes saved names from changedProperties; the global pass
		// then writes only the names queued by makePropertyGlobal.
		boolean savedLocal=save((List<String>)null);
		boolean savedGlobal=saveGlobal(changedToGlobalProperties);
		// Cleared only when both saves finish without an exception, so a failed save leaves the
		// global queue for a retry.
		changedToGlobalProperties.clear();
		return savedLocal || savedGlobal;
	}

	public final static boolean save(List<String> start) throws SQLException {
		String uid=LicenseQuery.getUID();
		// Without a UID nothing is written and the pending names are kept.
		if (uid==null) return false;
		boolean saved=false;
		ListIterator<String> iterate=changedProperties.listIterator();
		while(iterate.hasNext()) {
			String name=iterate.next();
			// A non-null start list limits the save to those names; the rest stay pending.
			if (start!=null && !start.contains(name)) {
				continue;
			}
			// Names with the license. or temp. prefix are never written but stay in
			// changedProperties.
			if (name.startsWith("license.") || name.startsWith("temp.")) continue;
			
			String value=properties.get(name);
			// A name whose value is null is left pending rather than written.
			if (value==null) continue;
			SQLUtils.perform(SQL.format("SELECT save_system_property(%s,%s,%s)",uid,name,value));
			// Removes through the iterator so the loop over changedProperties can continue.
			iterate.remove();
			saved=true;
		}
		return saved;
	}

	public final static boolean saveGlobal(List<String> start) throws SQLException {
		String uid="XX";
		boolean saved=false;
		// Each name is written in its own transaction, so names before a failing one stay
		// committed.
		for(String name : start) {
			if (name==null || name.startsWith("license.") || name.startsWith("temp.")) {
				continue;
			}
			
			String value=properties.get(name);
			if (value==null) continue;
			try(uk.wellarix.mediamagic.common.sql.builder.Transaction t=SQLBuilder.transaction()) {
				// For local. names every existing row of that name, whatever its source, is
				// deleted before the global row is written, so only the 'XX' row remains
				// afterwards.
				if(name.startsWith("local.")) {
					t.delete("system_properties").where("name=?").values(name).execute();
				}
				t.callFunction(16 ,"save_system_property",uid,name,value);
				t.commit();
				// A name written globally no longer needs a local save.
				changedProperties.remove(name);
				saved=true;
			}
		}
		return saved;
	}
	
	public static void makePropertyGlobal(String propertyName) {
		// Only local. names can be queued; any other name is ignored.
		if(!propertyName.startsWith("local.")) return;
		if(!changedToGlobalProperties.contains(propertyName)) {
			changedToGlobalProperties.add(propertyName);
		}
	}

	public static void markPropertyChanged(String propertyName) {
		if(!changedProperties.contains(propertyName)) {
			changedProperties.add(propertyName);
		}		
	}
	
	public static Set<String> keySet(){
		return properties.keySet();
	}
	
	/**
	 * Sets a property with no type checking
	 * @param name
	 * @param value
	 */
	public static void setProperty(String name, String value) {
		String oldValue=properties.get(name);
		// Stores and marks the name only when the new value differs from the cached one, so
		// setting an unchanged value does not make a save required.
		if (!DataUtils.isNullEqual(value,oldValue)) {
			log.trace("Setting property {} = {}",name,value);
			properties.put(name,value);
			markPropertyChanged(name);
		}
	}
	@Deprecated
	public static void setProperty(String name, String value,String type) {		
		if (type==null) {
			throw new IllegalArgumentException("Null type");
		}
		log.trace("Setting property {} = {}",name,value);
		properties.put(name,value);
		markPropertyChanged(name);
	}	
	
	/**
	 * Every key is marked changed, even when its value matches the cache.
	 */
	public static void setAll(Properties p) {
		for(Object key : p.keySet()) {
			properties.put(key.toString(),p.getProperty(key.toString()));
			markPropertyChanged(key.toString());
		}
	}


	public static String getProperty(String name,String defaultValue) {
		String value=properties.get(name);
		log.trace("getting property {} = {}",name,value);
		// An empty stored string is treated as missing and gives the default.
		if (value==null || value.length()==0) return defaultValue;
		return value;
	}
	// Returns the property as a constant of the default value's enum type
	public static <T extends Enum<T>> T getProperty(String name,T defaultValue) {
		String value=properties.get(name);
		try {
			log.trace("getting property {} = {}",name,value);
			if (value==null) return defaultValue;
			// The enum type comes from the default's class, so the stored text must equal a
			// constant name exactly; unknown text gives the default.
			return (T) Enum.valueOf(defaultValue.getClass(),value);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
	
	
	/**
	 * Missing or unknown text gives the first declared constant of enumClass.
	 */
	public static <T extends Enum<T>> T getEnumProperty(String name,Class<T> enumClass) {
		String value=properties.get(name);
		try {
			if (value==null) return enumClass.getEnumConstants()[0];
			return Enum.valueOf(enumClass,value);
		} catch (IllegalArgumentException e) {
			return enumClass.getEnumConstants()[0];
		}
	}
	
	
	public static Date getProperty(String name,Date defaultValue) {
		String value=properties.get(name);
		if (value==null) return defaultValue;
		// Text that DateUtils.parseSQLDate cannot read gives the default.
		Date result=DateUtils.parseSQLDate(value);
		if (result==null) return defaultValue;
		return result;
	}

	
	public static List<Object> getAll(String pattern) {
		ArrayList<Object> all=new ArrayList<Object>();
		// matches() tests the whole name, so the pattern "print\\..*" selects print.margin but not
		// global.print.margin.
		Pattern match=Pattern.compile(pattern);
		for(String p : properties.keySet()) {
			if (match.matcher(p).matches()) {
				all.add(properties.get(p));
			}
		}
		return all;
	}
	
	public static List<String> getAllPropertyNames(String pattern) {
		ArrayList<String> all=new ArrayList<String>();
		Pattern match=Pattern.compile(pattern);
		for(String p : properties.keySet()) {
			if (match.matcher(p).matches()) {
				all.add(p);
			}
		}
		return all;
	}
	
	public static boolean propertyExists(String name) {
		return properties.containsKey(name);
	}
	

	/**
	 * A missing name gives the default, but any stored text other than yes, y, true or t in any
	 * case gives false, so "No" or "" returns false even when the default is true.
	 */
	public static boolean getProperty(String name,boolean defaultValue) {
		String value=properties.get(name);
		if (value==null) return defaultValue;
		if (value.equalsIgnoreCase("yes")) return true;
		if (value.equalsIgnoreCase("y")) return true;
		if (value.equalsIgnoreCase("true")) return true;
		if (value.equalsIgnoreCase("t")) return true;
		return false;
		
	}

	
	// Stop using for pass
	public static Double getProperty(String name,Double defaultValue) {
		String value=properties.get(name);
		log.trace("getting property {} = {}",name,value);
		if (value==null) return defaultValue;
		Double result;
		try {
			result=Double.valueOf(value);
		} catch (NumberFormatException e) {
			result=defaultValue;
		}
		return result;
	}
	
	// Don't use for dates or pass
	public static Long getProperty(String name,Long defaultValue) {
		String value=properties.get(name);
		log.trace("getting property {} = {}",name,value);
		if (value==null) return defaultValue;
		Long result;
		try {
			// A lower-case 0x prefix is read as hexadecimal, so "0x1F" gives 31; other text goes
			// to Long.valueOf and unparsable text gives the default.
			if (value.startsWith("0x")) {
				result=Long.parseLong(value.substring(2,value.length()),16);
			} else {
				result=Long.valueOf(value);				
			}
		} catch (NumberFormatException e) {
			result=defaultValue;
		}
		return result;
	}

	
	public static Float getProperty(String name,Float defaultValue) {
		String value=properties.get(name);
		if (value==null) return defaultValue;
		Float result;
		try {
			result=Float.valueOf(value);
		} catch (NumberFormatException e) {
			result=defaultValue;
		}
		return result;
	}

	
	public static BigDecimal getProperty(String name,BigDecimal defaultValue) {
		String value=properties.get(name);
		if (value==null) return defaultValue;
		BigDecimal result;
		try {
			result=new BigDecimal(value);
		} catch (NumberFormatException e) {
			result=defaultValue;
		}
		return result;
	}

	
	// Don't use for dates or pass
	public static Integer getProperty(String name,Integer defaultValue) {
		String value=properties.get(name);
		if (value==null) return defaultValue;
		Integer result;
		try {
			result=Integer.valueOf(value);
		} catch (NumberFormatException e) {
			result=defaultValue;
		}
		return result;
	}

	
	public static String getPropertyStr(String name) {
		return properties.get(name);
	}

	public static void restoreValue(String name,Component c) {
		restoreValue(name,c,null);
	}

	public static void restoreValue(String name,Component c,Object defaultValue) {
		String cname=c.getName();
		// The property name is default.<name>.<component name>; without that property the
		// component is left as it is.
		String propertyName="default." + name + "." + cname;
		if (!propertyExists(propertyName)) return;
		if (name==null) {
			throw new IllegalArgumentException("Please specify a name property");
		}
		if (c instanceof JTextField) {
			String value=getPropertyStr(propertyName);
			((JTextField) c).setText(value);
		} else {
			if (c instanceof JComboBox) {
				String value=getPropertyStr(propertyName);
				// A null stored value clears the combo box selection.
				if (value==null) {
					((JComboBox<?>) c).setSelectedIndex(-1);
					return;
				}
				ComboBoxModel m=((JComboBox<?>) c).getModel();
				// Every matching element is selected in turn, so the last element whose text
				// equals the value stays selected.
				for(int i=0;i<m.getSize();i++) {
					// Check the combo box values
					   Object v=m.getElementAt(i);
					   if (v!=null && v.toString().equals(value)) {
						   ((JComboBox<?>) c).setSelectedIndex(i);
					   }
				}
			}
		}
	}
	public static void restoreValue(String name,JFormattedTextField c,Integer defaultValue) {
		String cname=c.getName();
		if (name==null) {
			throw new IllegalArgumentException("Please specify a name property");
		}
		// A missing or non-integer stored value sets the field to defaultValue.
		Integer value=getProperty("default." + name + "." + cname,defaultValue);
		c.setValue(value);
	}

	public static boolean isTableLogging(String table){
		// The property holds either ALL_TABLES or a list of table names separated by spaces or
		// commas.
		String tables = getProperty("global.options.database_update_log", (String)null);
		if(tables == null) return false;
		if(tables.equals("ALL_TABLES")) return true;		
		// The pattern is the table name followed by whitespace, a comma or the end of the text.
		if(Regexp.matchesAny(table+"([\\s,]|$)", tables)) return true;
		return false;
	}
	
	public static boolean isTableLogging(String table,String operation){
		String tables = getProperty("global.options.database_update_log", (String)null);
		if(tables == null) return false;
		// Here only the exact form ALL_TABLES(operation), such as ALL_TABLES(insert), enables
		// every table for that operation.
		if(tables.equals("ALL_TABLES("+operation+")")) return true;
		if(Regexp.matchesAny(table+"([\\s,]|$)", tables)) return true;
		return false;
	}
	
	public static List<String> getPropertiesInGroup(String prefix) {
		List<String> group=new ArrayList<String>();
		for (String name : properties.keySet()) {
			// Keeps names with no dot from one past the prefix onward, so for prefix "print." the
			// name print.margin is kept and print.margin.top is not.
			if (name.startsWith(prefix) && (name.indexOf('.',prefix.length()+1)==-1)) {
				group.add(name);
			}
		}
		Collections.sort(group);
		return group;		
	}

	public static List<String> getPropertiesStartingWith(String prefix) {
		List<String> group=new ArrayList<String>();
		for (String name : properties.keySet()) {
			if (name.startsWith(prefix)) {
				group.add(name);
			}
		}
		Collections.sort(group);
		return group;		
	}

	/**
	 *  
	 * @param prefix	the prefix 
	 * @return the property names below the prefix, cut at the next dot after the prefix
	 */
	public static Set<String> expand(String prefix) {
		Set<String> group=new HashSet<String>();
		for (String name : properties.keySet()) {
			// Only names strictly longer than the prefix count, so the prefix itself is never
			// returned.
			if (name.startsWith(prefix) && prefix.length()<name.length()) {
				// For prefix "print." and the name print.margin.top the search starts at index 7
				// and finds the dot at 12, giving print.margin; the set drops duplicates from
				// sibling names.
				int limit=name.indexOf('.',prefix.length()+1);
				if (limit>=0) {
					group.add(name.substring(0, limit));	
				} else {
					group.add(name);
				}
			}
		}
		return group;		
	}
	
	/**
	 * A data set with one row whose columns are property names added by addColumn; reads, writes,
	 * change checks, refresh and save all go through the shared MagicProperties map for just those
	 * names.
	 */
	public static class PropertiesDataSource extends AbstractDataSet implements PersistentDataSet<RowType> {
		/**
		 * Logger for this class
		 */
		private static final Logger log = MLogger.log(PropertiesDataSource.class);

		
		/**
		 * Column names in the order added; the same list limits refresh and save to these
		 * properties.
		 */
		List<String> properties = new ArrayList<String>();
		List<DataSet.ColType> type = new ArrayList<DataSet.ColType>();
		DataAdapter dataAdapter;
		
		
		public PropertiesDataSource() {
			dataAdapter = new AbstractDataAdapter() {
				@Override
				public <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) throws DataSetException {
	        		try {
						// Saves only this data set's pending names under the UID; other pending
						// names are left for a later save.
						MagicProperties.save(PropertiesDataSource.this.properties);
					} catch (SQLException e) {
						throw new DataSetException(e);
					}
				}

				@Override
				public java.util.Date getCurrentTime() throws DataSetException {
					return new java.util.Date();
				}
				
				@Override
				public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int offset, int limit)
						{
				}

				@Override
				public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds){
				}
			};
		}
		
		@Override
		public RowType createNewRow() {
			throw new UnsupportedOperationException();
		}

		public DataAdapter getDataAdapter() {
			return dataAdapter;
		}
		
		@Override
		public Iterator<RowType> getRows() {
			return null;
		}

		@Override
		public int addRow(int rowIndex, RowType row) {
			return 0;
		}
		
		@Override
		public void fireRowsLoaded(int start,int end,int limit){
			fireRowsInserted(start,end);
		}

		@Override
		public void clear() {
		}

		@Override
		public synchronized String decorateColumnName(String colName) {
			// Uses only the text after the last dot, so print.odd_row_shade is shown from
			// odd_row_shade.
			return Strings.prettyString(colName.substring(colName.lastIndexOf(".")+1));
		}

		@Override
		public void delete(int rowIndex)  throws DataSetException {
			throw new DataSetException("Cannot delete from this datasource");
		}

		@Override
		public synchronized int getColumnCount() {
			return 1;
		}

		@Override
		public Object[] getKey(int row) {
			return new Object[]{new Object()};
		}
		@Override
		public int getRowCount() {
			return 1;
		}

		public Object getPropertyValue(final String name) {
			// A name not in the map gives null before its column type is looked up.
			if (!propertyExists(name)) return null;
			DataSet.ColType colType = getMetaData().getColumnType(name);
			switch(colType) {
			case STRING:
			case CHAR: return MagicProperties.getProperty(name, (String)null);
			case BIGDECIMAL: return MagicProperties.getProperty(name, (BigDecimal) null);
			case PERCENT_BIG_DECIMAL: return MagicProperties.getProperty(name, (BigDecimal) null);
			// For a stored boolean the default false only applies when the name is missing.
			case BOOLEAN: return MagicProperties.getProperty(name, false);
			case CURRENCY: return MagicProperties.getProperty(name, (BigDecimal) null);
			case DATE: return MagicProperties.getProperty(name, (Date) null);
			case DOUBLE: return MagicProperties.getProperty(name, (Double) null);
			case FLOAT: return MagicProperties.getProperty(name, (Double) null);
			case INTEGER: return MagicProperties.getProperty(name, (Integer) null);
			case LONG: return MagicProperties.getProperty(name, (Long) null);
			case PASSWORD: return MagicProperties.getProperty(name, (String) null);
			// ARRAY values are stored as one string and parsed back into an array on each read.
			case ARRAY: return SQL.parseStringArray(getPropertyStr(name));
			default : throw new UnsupportedOperationException("Unsuported data type " + colType);
			}
		}
		
		@Override
		public <T> T getValueAt(final int rowIndex, String columnName) {
			if (columnName==null) return null;
			Object v=getPropertyValue(columnName);
			return (T) v;
		}

		@Override
		public int insert(Object[] values) {
			return -1;
		}

		@Override
        public boolean isUpdated(int rowIndex, String colIndex) {
			if (colIndex==null) return false;
	        // Change state comes from the shared list, so it is true for any name set but not yet
	        // saved, whichever code set it.
	        boolean changed=isPropertyChanged(colIndex);
	        log.trace("Changed {}, {}", changed, colIndex);
	        return changed;
        }
		
		@Override
        public void refresh() throws DataSetException {
			try {
				// Reloads only this data set's names and then notifies listeners.
				MagicProperties.load(properties.toArray(new String[properties.size()]));
				this.fireDataChanged(0);
			} catch (SQLException e) {
				throw new DataSetException(e);
			}
        }

		@Override
		public boolean saveRequired() {
			for(String p : properties) {
				if (MagicProperties.isPropertyChanged(p)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
        public void setUpdated(int rowIndex, String colIndex, boolean updated) {
        }
		@Override
		public void setUpdated(boolean updated) {
		}
		
		@Override
        public void setValueAt(Object aValue, int rowIndex, String columnIndex,boolean userUpdate)
                throws IllegalStateException {
			String strVal;
			// String arrays are stored in the form built by SQL.array and null is stored as an
			// empty string, which the String getter reads back as missing.
			if (aValue instanceof String[])
				strVal=SQL.array((String[])aValue);
			else
				strVal = aValue==null ? "" : aValue.toString();
			MagicProperties.setProperty(columnIndex, strVal);			
        }

		public void addColumn(String propName, DataSet.ColType type) {
			// Registers the name both for save and refresh and as a column of the given type in
			// the metadata read by getPropertyValue.
			properties.add(propName);
			this.getMetaData().addColumn(propName, type);
		}
    }

	
	public static java.awt.Color getWatermarkColor(){
		int density = getProperty("global.print.watermark", 0);
		// Density 0 to 254 is inverted into a grey level, so 55 gives Color(200,200,200); 0 and
		// any out-of-range value give white.
		if(0<=density && density<255) density=255-density;
		else density = 255;
		
		return new Color(density, density, density);
	}
	
	/**
	 * Returns the shading multiplier for an odd table row
	 * @return 1 for no shading, less for darker rows
	 */
	public static float getTableOddRowShading(){
		int density = getProperty("global.print.odd_row_shade", 0);
		// Zero means no shading; density 51 gives 1 - 51/255 = 0.8.
		return density==0 ? 1f : 1f-(density/255f);
	}

}
