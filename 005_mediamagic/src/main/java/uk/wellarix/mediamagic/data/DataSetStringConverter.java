/*
 * Turns one data set cell into text, either from a data set row or from metadata plus a value
 * lookup; Default formats the value by the column's type through DataUtils.toExportString.
 */
package uk.wellarix.mediamagic.data;

import java.util.function.Function;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

public interface DataSetStringConverter {

	default String toString(DataSet model, int row, String column) {

		try {
			// The lookup ignores its argument and always reads this row's column; failures are
			// rethrown naming the column, so errors from Default arrive wrapped twice.
			return toString(model.getMetaData(), c -> model.getValueAt(row, column), column);
		}
		catch(Throwable e) {
			throw new RuntimeException("While fetching column " + column, e);
		}
	}

	String toString(DataSetMetaData metaData, Function<String,Object> getValue, String column);


	static class Default implements DataSetStringConverter {
		@Override
		public String toString(DataSetMetaData metaData, Function<String,Object> getValue, String column) {
			try {
				DataSet.ColType columnType = metaData.getColumnType(column);
				return DataUtils.toExportString(columnType, getValue.apply(column));
			}
			catch(Throwable e) {
				throw new RuntimeException("While fetching column " + column, e);
			}
		}

	}

}
