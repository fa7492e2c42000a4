package uk.wellarix.mediamagic.data;

import java.util.Map;

import uk.wellarix.mediamagic.core.annot.Worker;

/**
 * Supplies per-row merge values and named parameters for output.
 */
public interface DataSetOutput {

	/**
	 * Map&lt;Column name,Column Value&gt; for the given row.
	 */
	public Map<String,String> getMergeMap(int row);

	/** @return the value of the given parameter for the row */
	@Worker
	public String getParameter(int row, Parameter t);
	
	enum Parameter {
		FILE_NAME,
		E_MAIL_ADDRESS,
		SUMMARY
	}
}
