package uk.wellarix.mediamagic.data;

/**
 * A data set that can be summarized i.e. the rows has a set of columns that are unique for a row
 * 
 *
 */
public interface Summarizable {

	/**
	 * Gets the summary keys for a given row
	 * 
	 * @param row
	 * @return
	 */
	public Object[] getSummaryKeys(int row);

}
