package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.DataSet;

/**
 * Functional Interface used for converting a dataset value to a string
 */
public interface DataSetStringConverter
{
	/***
	 * Method to convert a data set value to a string based on column type
	 * @param ds Data set to get data from
	 * @param row Row to get
	 * @param column name of the column to get value from
	 * @return the string representation of the value
	 */
	public String toString(DataSet ds, int row, String column);
	
	public static class Default implements DataSetStringConverter
	{
		@Override
		public String toString(DataSet model, int row, String column)
		{
			// The column type from the metadata picks the format. The value comes from
			// getCachedValueAt, not getValueAt.
			return DataUtils.toExportString(model.getMetaData().getColumnType(column), 
					model.getCachedValueAt(row, column));
		}
	}
}
