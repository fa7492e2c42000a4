/*
 * Describes where print output data comes from: an output file name, the fixed Property values and
 * named merge fields keyed by the string constants. Composite merges several sources, one compose
 * call at a time, and for each property or field the first source to supply a value keeps it.
 * Adapter answers with "output" and nulls for implementations that only need to override a few
 * methods.
 */
package uk.wellarix.mediamagic.core.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.core.annot.Worker;

public interface PrintMetaData {
	public static final String TODAY = "today",
				HTML_SUMMARY = "html_summary", SUMMARY = "summary", 
				NAME = "name", CONTACT_NAME = "contact_name", 
				CUSTOMER_ID = "customer_id", COMPANY_NAME = "company_name",
				TELEPHONE = "telephone", FAX = "fax",
				E_MAIL = "e-mail", FULL_ADDRESS = "full_address", 
				TOTAL_C = "total_c",OUR_REF="our_ref",YOUR_REF="your_ref";
	
	public enum Property{
		EMAIL,TELEPHONE,CUSTOMER_ID,BRANCH_ID,PRINT_ID
	}
	
	/**
	 * The default prints the current stack trace to standard error and returns zero.
	 */
	public default int getTradingAsId() {
		Thread.dumpStack();
		return 0;
	}
	
	public String getFileName();
	
	@Worker
	public String getProperty(Property property) throws Exception;
	
	@Worker
	public Map<String,Object> getMergeFields(List<String> fieldNames) throws Exception;

	public static class Composite implements PrintMetaData {
		private String fileName = "output";
		private Map<String, Object> mergeFields = new HashMap<>();
		private EnumMap<Property, String> properties = new EnumMap<>(Property.class);
		private final String[] extraFields;
		
		public Composite() {
			this(new String[]{CUSTOMER_ID, E_MAIL, NAME, CONTACT_NAME});
		}
		
		public Composite(final String[] extraFields) {
			this.extraFields = extraFields;
		}
		
		public void compose(final PrintMetaData pmd) throws Exception {
			// The name is replaced only while it still equals "output" in any case, so the first
			// source with its own name keeps it. A null name from a source falls back to "output"
			// on the next line, which keeps toLowerCase safe on later calls.
			if (fileName.toLowerCase().equals("output")) fileName = pmd.getFileName();
			if (fileName == null) fileName = "output";
			
			ArrayList<String> getFields = new ArrayList<>();
			// Only fields not yet held are requested, and when nothing is missing the source's
			// getMergeFields is not called at all.
			for (String mf : extraFields) if (mergeFields.containsKey(mf) == false) getFields.add(mf);
			
			if (getFields.size() > 0) {
				Map<String, Object> fieldValues = new HashMap<>();
				Map<String, Object> sourceValues = pmd.getMergeFields(getFields);
				if (sourceValues != null) fieldValues.putAll(sourceValues);
				// Fields already held are put last, so they override any value the new source
				// returns under the same key.
				fieldValues.putAll(mergeFields);
				this.mergeFields = fieldValues;
			}
			
			for (PrintMetaData.Property p : PrintMetaData.Property.values()){
				if (properties.containsKey(p) == false) {
					String v = pmd.getProperty(p);
					if (v != null) {
						// A PRINT_ID of "123", for example, is stored as "123.list". Like every
						// property, it is filled only from the first source that returns a
						// non-null value.
						if (p == Property.PRINT_ID) v += ".list";
						properties.put(p, v);
					}
				}
			}
		}
		
		public String getFileName() {
			return fileName;
		}
		
		/**
		 * The requested names are ignored and the whole gathered map is returned.
		 */
		public Map<String, Object> getMergeFields(final List<String> fieldNames) throws Exception {
			return mergeFields;
		}
		
		public String getProperty(PrintMetaData.Property property) throws Exception {
			return properties.get(property);
		}
	}

	
	public static class Adapter implements PrintMetaData {

		@Override
		public String getFileName() { return "output"; }

		@Override
		public Map<String, Object> getMergeFields(final List<String> fieldNames) throws Exception { return null; }

		@Override
		public String getProperty(Property property) throws Exception { return null; }
		
	}
}
