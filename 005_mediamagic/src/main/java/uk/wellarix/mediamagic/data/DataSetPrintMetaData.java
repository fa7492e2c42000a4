/*
 * Print metadata for a data set model. It defers to the model's own PrintMetaData when that is a
 * different object, and otherwise builds merge fields from row 0 and a file name from the row key.
 */
package uk.wellarix.mediamagic.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.PrintMetaData;

@SuppressWarnings({"unchecked","rawtypes"})
public class DataSetPrintMetaData<Model extends DataSet> implements PrintMetaData {

	private final Model model;

	private String fileName = null;

	public DataSetPrintMetaData(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return model;
	}

	@Override
	public Map<String, Object> getMergeFields(List<String> properties) throws Exception {

		PrintMetaData pmd = getModel().getPrintMetaData();
		// The identity check stops endless recursion when the model returns this object as its
		// print metadata.
		if(pmd != null && pmd != this)
			return pmd.getMergeFields(properties);

		HashMap<String, Object> fields = new HashMap<String, Object>();

		for(String name : properties) {
			// Properties that are not columns are left out of the map.
			if(getModel().getMetaData().columnExists(name))
				fields.put(name, getModel().getValueAt(0, name));
		}

		return fields;
	}

	@Override
	public String getFileName() {
		if(fileName != null) return fileName;

		// Joins the non-null key parts of the only row with dashes, so the key {12, null, "AB"}
		// gives "12-AB".
		if(getModel().getRowCount() == 1) {
			Object[] key = getModel().getKey(0);

			StringBuilder sb = new StringBuilder();

			for(Object k : key) {
				if(k != null) {
					sb.append(k.toString());
					sb.append("-");
				}
			}

			if(sb.length() > 0)
				sb.deleteCharAt(sb.length()-1);

			return sb.toString();
		}
		else
			return "output";

	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getProperty(Property property) throws Exception {
		PrintMetaData pmd = getModel().getPrintMetaData();
		if(pmd == null || pmd == this) return null;
		return pmd.getProperty(property);
	}
}
