/*
 * Reads a license description from a file, either as JSON or as `<key name=...>` markup, and turns
 * it into a DSA-signed SQL script that empties and refills the license and fixed_license tables.
 * main drives the flow: it loads a PKCS#8 DSA private key through createPublicKey, parses the
 * input with the JSON or the markup helpers, and signs all license values in one call to
 * calculateCheckSum. It then signs each terminal's uid and expiry separately. The script is
 * written once as plain text and once through CryptoUtil's cipher stream. Markup input is also
 * saved as JSON, and the source file is renamed with a .old suffix.
 */
package uk.wellarix.mediamagic.common.crypto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLInsertGenerator;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

class MagicLicenseGenerator {

    /**
     * Signs the strings with SHA1withDSA from the SUN provider and returns the raw signature
     * bytes. DSA uses a random nonce, so two calls on the same data return different bytes; only
     * verification against the public key can compare them.
     */
    public static byte[] calculateCheckSum(String[] data, PrivateKey priv_key) throws
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // Sorts the caller's array in place, so the signature depends on the set of values and not
        // on their order. For example, {"b","a"} and {"a","b"} feed the same bytes, and the caller
        // sees its array reordered.
        Arrays.sort(data);
        // Create a Signature object and initialize it with the private key
        Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
        // initSign must run before any update, or the Signature throws SignatureException.
        dsa.initSign(priv_key);
        // Each value's platform-default-charset bytes are appended back to back with no separator,
        // so only the joined byte sequence is signed.
        for (String d : data) {
            byte[] bytes = d.getBytes();
            dsa.update(bytes, 0, bytes.length);
        }
        byte[] realSig = dsa.sign();
        return realSig;
    }

    /**
     * Builds trimmed [name, value] pairs from every top-level field except "terminals", skipping
     * blank names and empty values, and sorts them by name.
     */
    static public String[][] getJsonLicense(Match json){
        String[][] result = json.fields().stream()
        .filter(f -> !Strings.equals(f, "terminals"))
        .filter(f -> f!=null && !f.isBlank())
        .filter(f -> !json.string(f).isEmpty())
        .map(f -> new String[]{f.trim(), Strings.trim(json.string(f))})
        .toArray(String[][]::new);
        Arrays.sort(result, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                return o1[0].compareTo(o2[0]);
            }
        });
        // Rejects the license when at most one pair remains. For example,
        // {"owner":"x","terminals":[...]} yields one pair and throws.
        if(result.length <= 1){
            throw new IllegalStateException("No license found "+ json.fields().toString());
        }         
        return result; 
    }

    /**
     * Returns an empty array when there is no "terminals" key. Otherwise it returns one row per
     * element, laid out as uid, name, expiry, type, the same layout getTerminals produces, so main
     * treats both formats alike.
     */
    static public String[][] getJsonTerminals(Match json){
        if(!json.exists("terminals")){
            return new String[0][];
        }
        Match terminals = json.get("terminals");
        String[][] result = terminals.stream()
        .map(f -> new String[]{json.string("uid"), json.string("name"), json.string("expiry"), json.string("type")})
        .toArray(String[][]::new);
        // Rows are ordered by their first column, the uid.
        Arrays.sort(result, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                return o1[0].compareTo(o2[0]);
            }
        });
        return result;
    }

    /**
     * Converts the `<key name=...>value</key>` entries into a flat, pretty-printed JSON object. In
     * each match, group 1 is the name and group 2 is the value. Unlike getLicense, this keeps
     * entries whose value is empty and skips only empty names.
     */
    static public String toJson(String license){
        Match main = JsonQ.$();
        String[][] vs = Regexp.matchAll("<key\\s+name=(.*?)>(.*?)<\\/key>", license);
        for(String[] s : vs){
            if(s[1]!=null && s[1].length()>0){
                main.add(s[1].trim(), s[2].trim());
            }
        }
        return JsonQ.toJsonString(main, true);
    }

    /**
     * Extracts the same `<key>` entries as trimmed [name, value] pairs and sorts them by name,
     * which fixes the order of the license INSERT statements in main. An entry is dropped if its
     * name or value is empty before trimming.
     */
    static public String[][] getLicense(String f) {
        ArrayList<String[]> v = new ArrayList<>();
        String[][] vs = Regexp.matchAll("<key\\s+name=(.*?)>(.*?)<\\/key>", f);
        for(String[] s : vs){
            if(s[1]!=null && s[2]!=null && s[1].length()>0 && s[2].length()>0){
                v.add(new String[]{s[1].trim(),s[2].trim()});
            }
        }
        String[][] result = v.toArray(new String[v.size()][]);
        Arrays.sort(result, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                return o1[0].compareTo(o2[0]);
            }
        });
        return result;
    }

    /**
     * For each `<terminal>` block, takes the first uid, name, expiry and type, in that column
     * order. Rows keep document order and are not sorted.
     */
    public static String[][] getTerminals(String f) {
        ArrayList<String[]> v = new ArrayList<>();

        String[][] vs = Regexp.matchAll("<terminal>(.*?)<\\/terminal>", f);
        for(String[] s : vs){
            String[][] uid = Regexp.matchAll("<uid>(.*?)<\\/uid>", s[1]);
            String[][] name = Regexp.matchAll("<name>(.*?)<\\/name>", s[1]);
            String[][] date = Regexp.matchAll("<expiry>(.*?)<\\/expiry>", s[1]);
            String[][] type = Regexp.matchAll("<type>(.*?)<\\/type>", s[1]);
            String[] termData = new String[4];
            // uid is required: a block without `<uid>` leaves uid empty, and indexing it throws
            // ArrayIndexOutOfBoundsException. The other three fields just become null when absent.
            termData[0] = uid[0][1].trim();
            termData[1] = name.length==0 ? null: name[0][1].trim();
            termData[2] = date.length==0 ? null: date[0][1].trim();
            termData[3] = type.length==0 ? null: type[0][1].trim();
            v.add(termData);
        }
        return v.toArray(new String[v.size()][]);
    }

    /**
     * Arguments are the license file name, the private key path and an optional base directory;
     * with fewer than two arguments it only prints a message. The base directory prefixes the
     * license file and both output scripts, but not the key path.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, IOException, InvalidKeyException, SignatureException {
        String baseDir = "";
        if (args.length > 1) {
            if (args.length>2) {
                baseDir = Strings.trim(args[2]);
            }
            // An empty base directory stays empty, so paths resolve against the working directory;
            // otherwise a trailing separator is added so plain concatenation works.
            if (!baseDir.isEmpty() && !baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }
            PrivateKey key = createPublicKey(new File(Strings.trim(args[1])));
            // The format is chosen only by a .json suffix; any other name is parsed as `<key>`
            // markup.
            boolean isJson = Strings.endsWith(Strings.trim(args[0]), ".json");
            File file = new File( baseDir + Strings.trim(args[0]));
            String licenseString = Files.readFileToString(file);
            System.out.println(licenseString);

            String[][] license;
            String[][] terminal;
            if(isJson){
                Match licenseJson = JsonQ.$(licenseString);
                license = getJsonLicense(licenseJson);
                terminal = getJsonTerminals(licenseJson);
            } else {
                license = getLicense(licenseString);
                terminal = getTerminals(licenseString);
                String json = toJson(licenseString);
                // The JSON copy is written beside the source, with a trailing .xml replaced by
                // .json.
                File jsonFile = new File(file.getAbsolutePath().replaceAll("\\.xml$", ".json"));
                Files.writeStringToFile(jsonFile, json);
                file.renameTo(new File(file.getAbsolutePath()+".old"));
            }
        
            StringBuilder out = new StringBuilder();
            // The whole script runs as one transaction. license and fixed_license are emptied
            // first, so the inserts below replace every earlier row.
            out.append("BEGIN;\n");
            out.append("DELETE FROM license;\n");
            out.append("DELETE FROM fixed_license;\n");

            for (String[] row : license) {
                SQLInsertGenerator insert = new SQLInsertGenerator("license","$STR$");
                insert.addField("name", row[0]);
                insert.addField("value", row[1]);
                out.append(insert.toString()).append("\n");
            }

            // Only the values (column 1) are signed, not the names. The signature is stored as an
            // extra license row named "sum".
            String[] myData = MArrays.getColumn(1, license);
            byte[] licenseSum = calculateCheckSum(myData, key);
            SQLInsertGenerator insertSum = new SQLInsertGenerator("license");
            insertSum.addField("name", "sum");
            insertSum.addField("value", SQL.array(licenseSum));
            out.append(insertSum.toString()).append("\n");

            System.out.println("Terminals Found "+java.util.Arrays.deepToString(terminal));
            for (String[] row : terminal) {
                // A terminal's signature covers only its uid and expiry; its name and type are not
                // signed.
                String[] myRow = {row[0], row[2]};
                // A terminal without an expiry gets no fixed_license row, but its name row below
                // is still written.
                if(row[2]!=null){
                    byte[] sum = calculateCheckSum(myRow, key);
                    SQLInsertGenerator insert = new SQLInsertGenerator("fixed_license");
                    insert.addField("uid", row[0]);
                    insert.addField("expires", row[2]);
                    insert.addField("sum", SQL.array(sum));
                    if(row[3]!=null) {
                        insert.addField("type", row[3]);
                    }
                    out.append(insert.toString()).append("\n");
                }
                if (row[1] != null) {
                    // terminal_names is not emptied at the start, so the row for each named uid is
                    // deleted before the insert to avoid duplicates on repeated runs.
                    out.append(SQL.format("DELETE FROM terminal_names WHERE uid = %s;\n", row[0]));
                    SQLInsertGenerator insert2 = new SQLInsertGenerator("terminal_names");
                    insert2.addField("uid", row[0]);
                    insert2.addField("name", row[1]);
                    out.append(insert2.toString()).append("\n");
                }
            }
            out.append("COMMIT;\n");
            
            // Both files receive the same script text: License-plain.sql as written, and
            // License.sql through the stream returned by CryptoUtil.getCipherOutputStream.
            try(BufferedWriter writer = new BufferedWriter(new FileWriter(baseDir + "License-plain.sql"))){
                writer.append(out);
                writer.flush();
            }

            try (final OutputStreamWriter oStream = new OutputStreamWriter(CryptoUtil.getCipherOutputStream(
                    new FileOutputStream(baseDir + "License.sql")));){
                oStream.append(out);
                oStream.flush();
                oStream.close();
            }

        } else {
            System.out.println("Invalid paramiters.");
        }
    }

    /**
     * Reads the file's bytes as a PKCS#8-encoded DSA private key, the format generateKeyPair
     * writes to output.private, and returns that private key.
     */
    public static PrivateKey createPublicKey(File file) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        try(FileInputStream input = new FileInputStream(file)){
            // The buffer is sized from available() and filled by a single read.
            byte[] encKey = new byte[input.available()];
            input.read(encKey);
    
            input.close();
    
            // Read private key from a file
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encKey);
            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            PrivateKey priv = keyFactory.generatePrivate(privKeySpec);
            return priv;
        }

    }

    /**
     * Creates a 1024-bit DSA pair with a SHA1PRNG source. The public key's X.509 encoding goes to
     * output.public and the private key's PKCS#8 encoding to output.private, both in the working
     * directory and both overwritten if present.
     */
    public static void generateKeyPair() throws Exception {
        // Generate a 1024-bit Digital Signature Algorithm (DSA) key pair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA", "SUN");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        keyGen.initialize(1024, random);
        KeyPair pair = keyGen.generateKeyPair();
        PrivateKey priv = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        // Save the public key in a file
        byte[] key = pub.getEncoded();

        try(FileOutputStream keyfos = new FileOutputStream("output.public")){
            System.out.println("Encoded public key\n" + java.util.Arrays.toString(key));
            keyfos.write(key);
        }

        byte[] key2 = priv.getEncoded();
        try(FileOutputStream keyfos2 = new FileOutputStream("output.private")){
            System.out.println("Encoded private key written to output.private");
            keyfos2.write(key2);
            keyfos2.close();
        }

    }

    /**
     * Uses the same key parameters as generateKeyPair but returns the pair without writing files,
     * after printing a warning banner.
     */
    public static KeyPair createKeyPair() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        System.out.println("=======================================================================");
        System.out.println(" WARNING: making new keypair");
        System.out.println("=======================================================================");
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA", "SUN");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        keyGen.initialize(1024, random);
        return keyGen.generateKeyPair();
    }
}
