package uk.wellarix.mediamagic.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import uk.wellarix.mediamagic.core.utils.Regexp;

public class XMLUtils {

    /**
     * Takes the content of a tag in a xml document (not including the opening '<' and closing '>') and returns a map
     * containing the key value pairs found within the tags. Keys can be in the form of:
     * <ul>
     * <li>foo="bar"
     * <li>foo=bar
     * </ul>
     * A null input returns the empty map.
     *
     * @param xmlTagContent the <tag foo="bar" wee></tag> to process
     * @return the lovely map of goodies
     */
    public static Map<String, String> decodeXMLTag(String xmlTagContent ) {
        System.out.println(" ************** ");
         Map<String, String> results = new HashMap<>();
        if(xmlTagContent!= null){
            String[][] m = Regexp.matchAll("(\\w*?)=\"(.*?)\"", xmlTagContent);
            System.out.println(Arrays.deepToString(m));
            for (int i = 0; i< m.length;i++){
                // If a key appears twice in quoted form, the later value overwrites the earlier
                // one.
                results.put(m[i][1], m[i][2]);
            }
            // second pass picks up unquoted values without overriding the quoted ones
            m = Regexp.matchAll("(\\w*?)=([^,\\s>]*)", xmlTagContent);
            System.out.println(Arrays.deepToString(m));
            for (int i = 0; i< m.length;i++){
                // The second pattern also matches quoted pairs: foo="bar" yields the value "bar"
                // with its quotes still on. Skipping keys the first pass already set keeps the
                // unquoted form.
                if(!results.containsKey(m[i][1])){
                    results.put(m[i][1], m[i][2]);
                }
            }
        }

        return results;
    }
}
