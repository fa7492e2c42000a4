package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.RowCriterion;

/**
* A constrainer is a DataSet object that allow you to constraint the data returned
* when reading from a DataSource object
*
*/
public interface Constrainer {

	/**
	* Sets the constraint for this DataSet as an array of RowCriterion
	*
	* @param crit a collection of RowCriterion
	*/
	public void setConstraint(RowCriterion<?>[] crit);

	/**
	* Returns the current constraint array 
	*
	* @return  a collection of RowCriterion
	*/
	public RowCriterion<?> []getConstraint();

}
