/*
 * Wraps a source DataSet through ProxyDataSet so that values can be read by column names that do
 * not exactly match the real columns. getValueAt first resolves the requested name with mapColumn
 * and then delegates. Resolution tries an exact match, then the aliases registered through
 * addMapping or mapAll in the order they were added, and then a case-insensitive match, which is
 * cached as a new alias. The alias map is the only state, and it grows during reads.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.data.ProxyDataSet;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class MapCoumnDataSet extends ProxyDataSet {
	/**
	 * The logger is keyed to RowCriterion.MapColumn, not to this class.
	 */
	public static final Logger log=MLogger.log(RowCriterion.MapColumn.class);
	/**
	 * Maps a requested name to the real columns it may stand for, tried in insertion order.
	 * Duplicate additions are kept.
	 */
	final Map<String,List<String>> map;
	
	public MapCoumnDataSet(DataSet source, DataSetWrapper.MetaData metaData, boolean autoDataSetRelay, boolean autoProperyChangeRelay) {
		super(source, metaData, autoDataSetRelay, autoProperyChangeRelay);
		map=new TreeMap<>();
	}

	public MapCoumnDataSet(DataSet source, DataSetWrapper.MetaData metaData) {
		super(source, metaData);
		map=new TreeMap<>();
	}

	public MapCoumnDataSet(DataSet source) {
		super(source);
		map=new TreeMap<>();
	}
	
	public void addMapping(String origCol,String alternative) {
		map.computeIfAbsent(origCol, s->new ArrayList<>()).add(alternative);
	}
	
	public void mapAll(Function<String,String> op) {
		for(String col:getMetaData().getColumnsList()) {
			// Registers op(col) as an alias for each real column. For example, with a lower-casing
			// op, the column "NAME" becomes reachable as "name".
			addMapping(op.apply(col),col);
		}
	}
	
	protected String mapColumn(String columnName) {
		DataSetMetaData md=getMetaData();
		if (md.columnExists(columnName)) { return columnName; } 
		List<String> cols=map.get(columnName);
		if (cols!=null) {
			for(String col:cols) {
				if (md.columnExists(col)) {
					return col;
				}
			} 
		}
		// A case-insensitive hit is stored as an alias, so the next lookup succeeds in the alias
		// step. If nothing matches, the method logs the real columns and throws
		// IllegalArgumentException.
		for(String col:md.getColumnsList()) {
			if (Strings.equalsIgnoreCase(col, columnName)) {
				addMapping(columnName,col);
				return col;
			}					
		}
		if (log.isInfoEnabled()) {log.info("Column Not found "+Objects.toString(md.getColumnsList()));}
		throw new IllegalArgumentException("Column "+columnName+" does not exist");
	}

	@Override
	public <T> T getValueAt(int rowIndex, String columnName) {
		return super.getValueAt(rowIndex, mapColumn(columnName));
	}
	
}
