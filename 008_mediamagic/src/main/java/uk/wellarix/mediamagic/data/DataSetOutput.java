package uk.wellarix.mediamagic.data;

import java.util.Map;

/**
 * An interface for gathering information that will direct how a DataSet is handled
 * when it is output e.g. emailed etc
 */

public interface DataSetOutput 
{
	/**
	 * Keys accepted by getParameter, and each value is resolved per row.
	 */
	public static enum Parameter{FILE_NAME, E_MAIL_ADDRESS, SUMMARY}
	/**
	 * Method to get a map of mail merge items for the dataSet
	 * @param row Row to get map for. This is likely to be a multi object row in many
	 * cases
	 * @return A map representing the mail merge values for the dataSet
	 */
	public Map<String, String> getMergeMap(int row);
	
	/**
	 * Method to get parameters of the output of a dataSet
	 * @param row the row of the dataSet
	 * @param p the parameter to retrieve
	 * @return the string value representing the parameter
	 */
	public String getParameter(int row, Parameter p);

}
