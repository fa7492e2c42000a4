package uk.wellarix.mediamagic.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.PrintMetaData;

/**
 * Adapts DataSet metadata to the PrintMetaData interface
 * @param <Model> Class of the model holding the data
 */
public class DataSetPrintMetaData<Model extends DataSet> implements PrintMetaData
{
	/**
	 *Contains the data
	 */
	private final Model model;

	/**
	 * Name of file
	 */
	private String fileName = null;
	
	/**
	 * Constructor
	 * @param model Data model
	 */
	public DataSetPrintMetaData(Model model)
	{
		this.model = model;
	}
	
	public Model getModel()
	{
		return model;
	}
	
	@Override
	public Map<String, Object> getMergeFields(List<String> properties) throws Exception
	{
		PrintMetaData pmd = getModel().getPrintMetaData();
		// The identity check stops endless recursion when the model returns this adapter as its
		// own PrintMetaData.
		if (pmd != null && pmd != this)
		{
			return pmd.getMergeFields(properties);
		}
		
		HashMap<String, Object> fields = new HashMap<>();
		
		// Get values of the first row
		for (String name : properties)
		{
			// Property names that are not columns are left out rather than mapped to null. Values
			// are taken from row 0 only.
			if (this.getModel().getMetaData().columnExists(name))
			{
				fields.put(name, this.getModel().getValueAt(0, name));
			}
		}
		return fields;
	}
	
	@Override
	public String getFileName()
	{
		if (fileName != null) return fileName;
		
		// A name is derived only for exactly one row. Null key parts are skipped and the trailing
		// hyphen is removed, so key {"AB", null, 12} gives "AB-12". A key that is all null gives
		// an empty string, not "output".
		if (this.getModel().getRowCount() == 1)
		{
			//Derive a filename from the contents of the dataSet
			Object[] key = getModel().getKey(0);
			StringBuilder sb = new StringBuilder();
			for (Object k : key)
			{
				if (k != null)
				{
					sb.append(k.toString());
					sb.append("-");
				}
			}
			if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		
		return "output";
	}
	
	/**
	 * Set the name of the file when it is generated
	 * @param fileName name of the file
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Method to get a property of the model for printing purposes
	 * @param property property to get e.g. E-Mail parameters
	 */
	@Override
	public String getProperty(PrintMetaData.Property property) throws Exception
	{
		PrintMetaData pmd = getModel().getPrintMetaData();
		// Returns null unless the model supplies a PrintMetaData other than this one.
		if (pmd == null || pmd == this) return null;
		return pmd.getProperty(property);
	}
}
