/*
 * Presents a filtered view of a wrapped data set by keeping a list of the underlying row indexes
 * whose rows satisfy every criterion in the project constraint. Each row-addressed accessor maps
 * the view index to the underlying index before delegating to the proxy superclass. A listener on
 * the wrapped set rebuilds that list on structure, insert and delete events, then re-fires each
 * event in view coordinates. The list and the constraint are guarded by the proxy's lock; setting
 * a constraint does not rebuild the view, so callers follow it with project() or
 * onSearchChanged().
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.List;

import uk.wellarix.mediamagic.common.util.AList;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.ProxyDataSet;
import uk.wellarix.mediamagic.core.data.RowCriterion;

public class ProjectingDataSet extends ProxyDataSet implements Projector {

	/**
	 * Underlying indexes of matching rows in ascending order; a position in this list is a view
	 * index. For example, with underlying rows 0 to 4 where only 1 and 3 match, rows is [1, 3] and
	 * view row 1 maps to underlying row 3.
	 */
	private final ArrayList<Integer> rows = new ArrayList<>();
	/**
	 * Every criterion must match for a row to be shown; a null list shows every row.
	 */
	private List<RowCriterion<?>> projectConstraint = AList.create();

	private final DataSetListener relay = new DataSetListener() {
		public void dataChanged(final DataSetEvent e) {
			// update the cache offsets first, then relay the events
			switch (e.getType()) {
			case STRUCTURE_CHANGED:
				project();
				break;
			case INSERT:
				project();
				break;
			case DELETE:
				project();
				break;
			}
			// A single-row event is translated to its view row and relayed only if that row is
			// visible, or if it refers to row -1; with rows [1, 3], an event on row 3 goes out as
			// row 1 and one on row 2 is dropped.
			if (e.getFirstRow() == e.getLastRow()) {
				final int row = convertIndexToView(e.getFirstRow());
				if (row >= 0 || e.getFirstRow() == -1) {
					ProjectingDataSet.this
							.fireDataSetEvent(new DataSetEvent(ProjectingDataSet.this, row, row, e.getColumn(), e.getType(), e.isUserUpdate(), e.getOldValue(), e.getNewValue()));
				}

			} else {
				// Events covering several rows are replaced by one event carrying the view's
				// current row count and the original type.
				ProjectingDataSet.this.fireDataSetEvent(new DataSetEvent(ProjectingDataSet.this, ProjectingDataSet.this.getRowCount(), e.getType()));
			}
		}
	};

	public ProjectingDataSet(final DataSet dataSet) {
		super(dataSet, null, false, true);
		// The listener is registered before the first projection, so no change to the wrapped set
		// after this point is missed.
		getDataSet().addDataSetListener(this.relay);
		project();
	}

	@Override
	public String getColumnName(final int col) {
		return getMetaData().getColumnName(col);
	}

	/**
	 * An index beyond the cached list triggers one rebuild before being rejected, which picks up
	 * underlying rows added since the last projection.
	 */
	protected int convertIndexToModel(final int row) {
		synchronized (getLock()) {
			if (row < 0) {
				throw new IllegalArgumentException("Invalid row index " + row);
			}
			if (row >= this.rows.size()) {
				_project();
			}
			if (row >= this.rows.size()) {
				throw new IllegalArgumentException("Row index is greater than size " + this.rows.size() + " - " + row);
			}
			return this.rows.get(row);
		}
	}

	/**
	 * Linear search over the list; returns -1 when the underlying row is filtered out.
	 */
	protected int convertIndexToView(final int row) {
		synchronized (getLock()) {
			return this.rows.indexOf(row);
		}
	}

	/**
	 * Each criterion reads cells of the underlying row by column through the lambda; checking
	 * stops at the first mismatch.
	 */
	private boolean testCriterion(final int row) {
		final List<RowCriterion<?>> c = getProjectConstraint();
		final DataSet ds = getDataSet();
		if (c == null) {
			return true;
		} else {
			for (final RowCriterion<?> r : c) {
				if (!r.matches(col -> ds.getValueAt(row, col))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rebuilds the list without firing events; clearing first means an uninitialised set shows
	 * zero rows.
	 */
	protected void _project() {
		synchronized (getLock()) {
			this.rows.clear();
			if (!isInitialised()) {
				return;
			}
			final int rowCount = getDataSet().getRowCount();
			for (int i = 0; i < rowCount; i++) {
				if (testCriterion(i)) {
					this.rows.add(i);
				}
			}
		}
	}

	public void project() {
		// The old count is read before the rebuild so the structure-changed event can report it.
		final int oldRowCount = getRowCount();
		_project();
		fireDataStructureChanged(oldRowCount);
	}

	@Override
	public void onSearchChanged() throws DataSetException {
		project();
	}

	@Override
	public void delete(final int rowIndex) throws DataSetException {
		super.delete(this.convertIndexToModel(rowIndex));
	}

	@Override
	public Object[] getKey(final int row) {
		return super.getKey(this.convertIndexToModel(row));
	}

	@Override
	public int getRowCount() {
		return this.rows.size();
	}

	@Override
	public <T> T getCachedValueAt(final int rowIndex, final String columnName) {
		final int row = this.convertIndexToModel(rowIndex);
		assert row >= 0;
		return super.getCachedValueAt(row, columnName);
	}

	@Override
	public <T> T getValueAt(final int rowIndex, final String columnIndex) {
		final int row = this.convertIndexToModel(rowIndex);
		assert row >= 0;
		return super.getValueAt(row, columnIndex);
	}

	@Override
	public void prepare() throws DataSetException {
		super.prepare();
	}

	@Override
	public int insert(final Object[] values) throws DataSetException {
		// The underlying insert returns an underlying index; it is converted against the current
		// list, giving -1 if that row is not in it.
		return this.convertIndexToView(super.insert(values));
	}

	@Override
	public void setUpdated(final int rowIndex, final String columnIndex, final boolean updated) {
		super.setUpdated(this.convertIndexToModel(rowIndex), columnIndex, updated);
	}

	@Override
	public boolean isUpdated(final int rowIndex, final String columnIndex) {
		return super.isUpdated(this.convertIndexToModel(rowIndex), columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final String columnIndex) {
		return super.isCellEditable(this.convertIndexToModel(rowIndex), columnIndex);
	}

	@Override
	public boolean isFlagSet(final int row, final Object flag) {
		synchronized (getLock()) {
			final int i = this.convertIndexToModel(row);
			if (i < 0) {
				return false;
			}
			return super.isFlagSet(i, flag);
		}
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final String columnIndex, final boolean userUpdate) throws IllegalStateException {
		super.setValueAt(aValue, this.convertIndexToModel(rowIndex), columnIndex, userUpdate);
	}

	@Override
	public List<RowCriterion<?>> getProjectConstraint() {
		synchronized (getLock()) {
			return this.projectConstraint;
		}
	}

	@Override
	public void setProjectConstraint(final List<RowCriterion<?>> projectConstraint) {
		synchronized (getLock()) {
			this.projectConstraint = projectConstraint;
		}
	}
}
