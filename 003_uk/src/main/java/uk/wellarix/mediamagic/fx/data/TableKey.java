/*
 * Identifies a table row by column values. A key either holds its own map of values or, when made
 * from a DataSet row or an ORow, reads columns on demand through a getter and a predicate that
 * tests whether a column exists. Lookups try the map first, so a value put into such a key
 * overrides what the row returns. The static helpers build keys from rows, tree items and
 * collections and return null for null input.
 */
package uk.wellarix.mediamagic.fx.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

import uk.wellarix.mediamagic.core.data.DataSet;

public class TableKey {
	/**
	 * Not final because put swaps in a new map; the current map may be an immutable singleton map
	 * or an empty map.
	 */
	private Map<String, Object> values;
	private final int rowIndex;
	private final Function<String, Object> valueGetter;
	private final Predicate<String> contains;

	public TableKey() {
		this.values = new TreeMap<>();
		this.rowIndex = -1;
		this.valueGetter = null;
		this.contains = null;
	}

	public TableKey(int rowIndex, String[] colNames, Object[] values) {
		TreeMap<String,Object> map = new TreeMap<>();
		if(values != null) {
			// values must be at least as long as colNames. Extra values are ignored, a repeated
			// name keeps its last value, and null values give an empty key.
			for(int i=0; i<colNames.length; i++) {
				map.put(colNames[i], values[i]);
			}
		}
		this.values = map;
		this.rowIndex = rowIndex;
		this.valueGetter = null;
		this.contains = null;
	}
	
	public TableKey(String name, Object value) {
		this.values = Collections.singletonMap(name, value);
		this.rowIndex = -1;
		this.valueGetter = null;
		this.contains = null;
	}
	
	public TableKey(Enum<?> name, Object value)
	{
		this.values = Collections.singletonMap(name.name(), value);
		this.rowIndex = -1;
		this.valueGetter = null;
		this.contains = null;
	}
	
	public TableKey(int index, Function<String,Object> valueGetter, Predicate<String> contains) {
		this.values = Collections.emptyMap();
		this.rowIndex = index;
		this.valueGetter = valueGetter;
		this.contains = contains;
	}
	
	public boolean contains(String colName) {
		if (this.values.containsKey(colName)) return true;
		else if (this.contains != null) return this.contains.test(colName);
		else return false;
	}

	public boolean contains(Enum<?> colName) {
		if (this.values.containsKey((colName.name()))) return true;
		else if (this.contains != null) return this.contains.test(colName.name());
		else return false;
	}

	public final <T> T get(Enum<?> colName) {
		return get(colName.name());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String colName) {
		// Asking for a column the key lacks throws IllegalArgumentException that lists the key's
		// contents, while a present column holding null returns null.
		if (contains(colName)) {
			if (this.values.containsKey(colName)) {
				return (T) this.values.get(colName);
			}
			else {
				return (T) this.valueGetter.apply(colName);
			}
		}
		else {
			throw new IllegalArgumentException("Column " + colName + " not found. \n" + this.toString());
		}
	}
	
	public final <T> T put(Enum<?> colName, T value) {
		return put(colName.name(), value);
	}

	public <T> T put(String colName, T value) {
		// The first value goes into an immutable singleton map, and a second entry forces a copy
		// into a HashMap. A map with two or more entries from the array constructor is changed in
		// place.
		if (this.values.isEmpty()) {
			this.values = Collections.singletonMap(colName, value);
			return value;
		}
		else if (this.values.size() == 1) {
			this.values = new HashMap<>(this.values);
		}
		
		this.values.put(colName, value);
		return value;
	}

	public int getRowIndex() {
		return rowIndex;
	}
	
	@Override
	public String toString() {
		return "Row Index: " + rowIndex + " | " + values.toString();
	}

	public static final TableKey create(int rowIndex, DataSet ds) {
		if(ds == null) return null;
		if(rowIndex >= ds.getRowCount()) return null;
		// The getter reads the data set each time get is called, so the key shows later changes to
		// that row rather than a snapshot.
		return new TableKey(rowIndex, s -> ds.getValueAt(rowIndex, s), s -> ds.getMetaData().columnExists(s));
	}
	
	public static final TableKey create(ORow row) {
		if(row == null) return null;
		return new TableKey(row.getRow(), row::getValueAt, row::columnExists);
	}

	public static final TableKey fromTreeItem(TreeItem<ORow> item) {
		if(item == null) return null;
		ORow row = item.getValue();
		if(row == null) return null;
		return create(row);
	}

	public static final List<TableKey> create(Collection<ORow> row) {
		return create(row, TableKey::create);
	}
	
	public static final List<TableKey> create(Collection<ORow> row, Function<ORow,TableKey> createKey) {
		return row.stream()
			.filter(r -> r != null)
			.map(createKey)
			.collect(Collectors.toList());
	}
	
	/**
	 * An item whose value is null still adds a null entry to the list, because fromTreeItem
	 * returns null for it.
	 */
	public static final List<TableKey> fromTreeItems(Collection<TreeItem<ORow>> row) {
		return row.stream()
			.filter(r -> r != null)
			.map(TableKey::fromTreeItem)
			.collect(Collectors.toList());
	}

	public static <T> T get(TableKey key, String colName) {
		return key == null ? null : key.get(colName);
	}

	public static <T> T get(TableKey key, Enum<?> colName) {
		return key == null ? null : key.get(colName.name());
	}
}
