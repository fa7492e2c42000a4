/*
 * Defines one row of a PersistentDataSet: values by column name with per-column updated flags, a
 * RowState, the keys as first loaded, and a clone operation.
 */
package uk.wellarix.mediamagic.common.data;

import uk.wellarix.mediamagic.core.data.DataSetMetaData;

public interface PRow extends Cloneable {

	void setUpdated(String columnName, boolean updated);
	
	<T> T setValue(String columnName,T value);
	
	void setState(PersistentDataSet.RowState state);
	
	PersistentDataSet.RowState getState();
	
	void resetUpdated();
	
	void updateKey(DataSetMetaData md);
	
	boolean isUpdated(String columnName);

	<T> T getValue(String columnName);
	
	Object[] getOriginalKeys();
	
	PRow clone();
}
