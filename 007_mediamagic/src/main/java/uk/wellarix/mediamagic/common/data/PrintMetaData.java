/*
 * Describes a print job: an output file name, merge-field values and lookup properties. Composite
 * gathers these from several sources through repeated compose calls. The first source to give a
 * file name other than "output" sets it, and values already held always take precedence over later
 * sources. Adapter answers every query with "output" or null.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface PrintMetaData {
    String HTML_SUMMARY = "html_summary";
    String SUMMARY = "summary";
    String NAME = "name";
    String CUSTOMER_ID = "customer_id";
    String COMPANY_NAME = "company_name";
    String TELEPHONE = "telephone";
    String FAX = "fax";
    String E_MAIL = "e-mail";
    String FULL_ADDRESS = "full_address";
    String TOTAL_C = "total_c";
    String OUR_REF = "our_ref";
    String YOUR_REF = "your_ref";

    enum Property {
        EMAIL,
        CUSTOMER_ID,
        PRINT_ID,
    }

    String getFileName();

    String getProperty(Property property) throws Exception;

    Map<String, Object> getMergeFields(List<String> properties) throws Exception;

    class Composite implements PrintMetaData {

        private final String[] extraFields;
        private String fileName;
        private Map<String, Object> mergeFields;
        private EnumMap<Property, String> properties;



        public Composite() {
            // By default, customer id, e-mail and name are the merge fields requested from each
            // source.
            this(new String[]{CUSTOMER_ID, E_MAIL, NAME,});
        }

        public Composite(String[] extraFields) {
            this.extraFields = extraFields;
            fileName = "output";
            mergeFields = new HashMap<>();
            properties = new EnumMap<>(Property.class);
        }



        public void compose(PrintMetaData pmd) throws Exception {
            // The name is replaced only while it is still "output", compared without regard to
            // case. If a source returns null, the name goes back to "output" so the next source
            // can supply one.
            if (fileName.toLowerCase().equals("output")) {
                fileName = pmd.getFileName();
            }
            if (fileName == null) {
                fileName = "output";
            }

            ArrayList<String> getFields = new ArrayList<>();
            for (String mf : extraFields) {
                // Only fields not yet present are requested.
                if (!mergeFields.containsKey(mf)) {
                    getFields.add(mf);
                }
            }

            if (getFields.size() > 0) {
                Map<String, Object> fieldValues = pmd.getMergeFields(getFields);
                if (fieldValues != null) {
                    // Existing entries are laid over the source's map, so earlier values win. The
                    // source's map is then kept and changed, so it must accept putAll.
                    fieldValues.putAll(mergeFields);
                    mergeFields = fieldValues;
                }
            }

            String v;
            for (Property p : Property.values()) {
                // Each property is set only once, by the first source that returns a non-null
                // value.
                if (!properties.containsKey(p)) {

                    v = pmd.getProperty(p);

                    if (v != null) {
                        if (p == Property.PRINT_ID) {
                            // For example, a print id of "42" is stored as "42.list".
                            v += ".list";
                        }
                        properties.put(p, v);
                    }
                }
            }
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public Map<String, Object> getMergeFields(List<String> properties) throws Exception {
            // Returns the whole gathered map, whatever names are requested.
            return mergeFields;
        }

        @Override
        public String getProperty(Property property) throws Exception {
            return properties.get(property);
        }
    }

    class Adapter implements PrintMetaData {


        public Adapter() {

        }

        @Override
        public String getFileName(){
            return "output";
        }

        @Override
        public Map<String, Object> getMergeFields(List<String> properties) throws Exception {
            return null;
        }

        @Override
        public String getProperty(Property property) throws Exception {
            return null;
        }

    }
}
