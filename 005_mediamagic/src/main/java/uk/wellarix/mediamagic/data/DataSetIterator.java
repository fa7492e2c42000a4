/*
 * Iterates over a data set's rows by index and hands each index to a row builder to produce the
 * element; hasNext rereads the row count on every call.
 */
package uk.wellarix.mediamagic.data;

import java.util.Iterator;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetRow;

public class DataSetIterator<D extends DataSet, R extends DataSetRow> implements Iterator<R> {

	private int current = 0;

	private final D dataSet;
	private DataSetSpliterator.RowBuilder<D, R> rowBuilder;


	public DataSetIterator(D dataSet, DataSetSpliterator.RowBuilder<D,R> rowBuilder) {
		this.rowBuilder = rowBuilder;
		this.dataSet = dataSet;
	}

	@Override
	public boolean hasNext() {
		return current < dataSet.getRowCount();
	}

	@Override
	public R next() {
		// The builder receives the index before it advances, so the first element is built from
		// row 0.
		R r = rowBuilder.apply(dataSet, current);
		++current;
		return r;
	}

}
