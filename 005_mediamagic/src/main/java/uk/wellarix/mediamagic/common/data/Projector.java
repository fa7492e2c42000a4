/*
 * Contract for a data set that hides rows not matching a list of row criteria and re-projects when
 * the search changes.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.List;

import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.RowCriterion;

public interface Projector {

	void setProjectConstraint(List<RowCriterion<?>> constraint);

	List<RowCriterion<?>> getProjectConstraint();

	String getColumnName(int col);

	void onSearchChanged() throws DataSetException;

}
