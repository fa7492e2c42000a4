/*
 * Holds the process-wide license status and answers lookups of license properties. Class loading
 * reads the license from the database through LicenseQuery and sets licenseState. It fills
 * MagicProperties and the system properties, fixes EXPIRY and the UID, and for a leased license
 * starts a timer that renews the lease every 15 minutes. The other static methods read that shared
 * state: the expiry arithmetic uses EXPIRY, and lease renewal and terminal registration use
 * licenseState and the UID. The identity helpers read license properties, where identity 0 is the
 * master and numbered identities fall back to it.
 */
package uk.wellarix.mediamagic.common.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Relation;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.SQLUtils;
import uk.wellarix.mediamagic.sql.SQLUtils2;
import uk.wellarix.mediamagic.user.UserManager;

/**
 * The purpose of this class is to encapsulate the decisions the license
 * manager needs to make based on coded variables.
 *
 * You should call the isLicenseTypeOK method to check for valid licenses.
 */
public final class LicenseManager {

    private LicenseManager() {
    };

    private static final Logger log = MLogger.log(LicenseManager.class);

    /**
     * Expiry text in yyyy-MM-dd form, taken from license.expire and assigned once in the static
     * block's finally. It is null when no license loaded, which the remaining-time methods treat
     * as one year ahead.
     */
    private static final String EXPIRY;

    /**
     * 30 days in milliseconds, 2,592,000,000. The 30L literal makes the product long; as an int it
     * would exceed Integer.MAX_VALUE and overflow.
     */
    public static final long EXPIRY_WARNING = 30L * 24 * 60 * 60 * 1000;
    
    /**
     * An AtomicReference because it is read and written from several threads. It starts at
     * NO_LICENSE and is changed by the static block, the renewal task and setLicenseState.
     */
    public static final AtomicReference<LicenseQuery.LicenseState> licenseState=new AtomicReference<>(LicenseQuery.LicenseState.NO_LICENSE);
    /**
     * Created only when the license is LEASED; stopTimer cancels it.
     */
    private static Timer leaseRenewal;

    /**
     * These message texts are built from long arrays during class initialization. They sit above
     * the static block because static initializers run in textual order, and the block logs
     * LOADING_LICENSE, LICENSE_VALIDATED and LICENSE_EXPIRY.
     */
    public static final String LOADING_LICENSE = new ObfuscatedString(new long[]{-130670935928993719L, -8649616367921823200L, 1380486263828807066L}).toString();
    public static final String LICENSE_VALIDATED = new ObfuscatedString(new long[]{8440561016832428987L, -3502965495437435109L, -3491767468733925810L, 8683841572144390261L}).toString();
    public static final String LICENSE_EXPIRY = new ObfuscatedString(new long[]{4034439408072648911L, -5340338960618104329L, -4651006740831143539L}).toString();
    public final static String CREATING_NEW_LEASE_MSG = new ObfuscatedString(new long[]{-9067745525195784560L, 7372628092268475110L, 59465902951211906L, -3406323325632518543L}).toString();
    public final static String CODEBASE_STR = new ObfuscatedString(new long[]{6988822592939671392L, -6255652262949971177L}).toString();
    public final static String JNLP_BASIC_SERVICE = new ObfuscatedString(new long[]{2007159483400564197L, -8474146084805707173L, 2689868496968667238L, -3572970263484688749L}).toString();
    public final static String TERMINAL_LICENCES_MSG = new ObfuscatedString(new long[]{8904686215701135893L, -4359544765553494977L, 703227865887627279L, -6334473033091804846L}).toString();
    public final static String INET_ADDRESS_MSG = new ObfuscatedString(new long[]{-1879562695308394557L, 7083372013242381637L, -1883815243545951190L}).toString();
    public final static String HOST_NAME_MSG = new ObfuscatedString(new long[]{-4100705627740830359L, -3679012697565453043L, -7074096110643136229L}).toString();
    public static final String LICENSE_TYPE = "type";

    static {
        // OPEN_LICENCE is a comma-separated list of UIDs, and the split regex trims spaces around
        // the commas. The flag is set only if one of those UIDs is among this machine's CryptoUtil
        // UIDs.
        String open = System.getProperty("OPEN_LICENCE");
        if (open != null) {
            if (MArrays.containsAny(open.split("\\s*,\\s*"), CryptoUtil.getAllUIDS())) {
                log.warn("OPEN LICENSE UID found " + open);
                LicenseQuery.OPEN_LICENCE = true;
            } else {
                LicenseQuery.OPEN_LICENCE = false;
            }
        } else {
            LicenseQuery.OPEN_LICENCE = false;
        }
        // Held in locals so the finally block can assign EXPIRY and the UID exactly once on every
        // path; when loading throws SQLException, both stay null.
        String uid=null;
        String expiry=null;
        try {
            //Load DB Properties
            Properties props = LicenseQuery.loadDataBaseLicense();
            if (props != null) {
                log.info(LOADING_LICENSE);
                LicenseQuery.LicenseState license = LicenseQuery.getTerminalLicense(props, LicenseQuery.LeaseType.TERMINAL, null);
                expiry=props.getProperty("license.expire");
                uid = props.getProperty("license.uid");
                // The loaded state is kept only while secondsRemaining() is above minus
                // EXPIRY_WARNING; otherwise the state becomes EXPIRED, though the properties are
                // still published below in both cases.
                if (secondsRemaining() > -1L * EXPIRY_WARNING) {
                    log.info(LICENSE_VALIDATED);
                    licenseState.set(license);
                } else {
                    log.error("{}{}", LICENSE_EXPIRY, expiry);
                    licenseState.set(LicenseQuery.LicenseState.EXPIRED);
                }
                //Set All Java Properties
                MagicProperties.setAll(props);
                // Publishing to both MagicProperties and the system properties is what lets
                // getProperty, getTagName and the other license lookups in this class find these
                // values.
                System.getProperties().putAll(props);
            } else {
                log.error("The license failed to load.");
                licenseState.set(LicenseQuery.LicenseState.NO_LICENSE);
            }
        } catch (SQLException e) {
            log.error("While loading license", e);
            licenseState.set(LicenseQuery.LicenseState.NO_LICENSE);
        } finally {
            EXPIRY=expiry;
            LicenseQuery.setUID(uid);
        }
        // The renewal timer runs on a non-daemon thread, so it keeps the JVM alive until stopTimer
        // is called. It first runs after 60 s, then every 900,000 ms (15 minutes), and fetches the
        // current user's name at each run.
        if (licenseState.get() == LicenseQuery.LicenseState.LEASED) {
            leaseRenewal = new Timer("License Timer", false);
            leaseRenewal.schedule(getTimerTask(() -> UserManager.get().getCurrentUser().getUsername()), 60000L, 1000L * 60L * 15L);
        }
    }

    public static final void stopTimer() {
        // Does nothing if no timer was started; the static block is the only place a timer is
        // created.
        if (leaseRenewal != null) {
            leaseRenewal.cancel();
        }
    }

    /**
     * Converts all but the last element, since the result has o.length - 1 slots. A null among
     * those yields null for the whole call, and Dates are formatted with %TF as yyyy-MM-dd. An
     * empty input makes the array size negative and throws NegativeArraySizeException.
     */
    public static String[] toString(final Object[] o) {
        String[] s = new String[o.length - 1];
        for (int i = 0; i < s.length; i++) {
            if (o[i] == null) {
                return null;
            }
            if (o[i] instanceof Date) {
                s[i] = String.format("%TF", o[i]);
            } else {
                s[i] = o[i].toString();
            }
        }
        return s;
    }

    /**
     * Milliseconds until the license expires, measured against the database
     * server's clock.
     *
     * @return 0 if the expiry date cannot be parsed
     */
    public static long serverSecondsRemaining() {
        Date date;
        try {
            // A new SimpleDateFormat is made per call because that class is not thread-safe.
            // Without EXPIRY, the expiry is taken as one year from today's local date.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            if (EXPIRY != null) {
                date = df.parse(EXPIRY);
            } else {
                date = java.sql.Date.valueOf(LocalDate.now().plusYears(1));
            }
        } catch (final ParseException e) {
            log.error("Expiry Date", e);
            date = null;
        }
        if (date == null) {
            // A parse failure gives 0, the same value as expiring exactly now.
            return 0;
        }
        final Date now = SQLUtils.getTime();
        // The result is in milliseconds; for example, an expiry 10 days ahead of the server time
        // gives about 864,000,000, and a past expiry gives a negative value.
        return date.getTime() - now.getTime();
    }

    public static long secondsRemaining() {
        Date date;
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            if (EXPIRY != null) {
                date = df.parse(EXPIRY);
            } else {
                date = java.sql.Date.valueOf(LocalDate.now().plusYears(1));
            }
        } catch (final ParseException e) {
            log.error("Expiry Date", e);
            date = null;
        }
        if (date == null) {
            return 0;
        }
        // Same as serverSecondsRemaining, but measured against the local clock and minus a fixed
        // 24,289,280 ms. For example, an expiry exactly 30 days away gives 2,592,000,000 -
        // 24,289,280 = 2,567,710,720.
        final Date now = new Date();
        return date.getTime() - now.getTime() - 24289280L;
    }

    public static boolean isOpenLicense() {
        return LicenseQuery.OPEN_LICENCE;
    }

    /**
     * Any state except NO_LICENSE passes, including EXPIRED and LOSSED_LEASE.
     */
    public static boolean good() {
        return licenseState.get() != LicenseQuery.LicenseState.NO_LICENSE;
    }
    
    public static TimerTask getTimerTask(final Supplier<String> user) {
        return new TimerTask() {
            @Override
            public void run() {
                // license.leases is read again at every run and defaults to 0.
                int leases=MagicProperties.getProperty("license.leases", 0);
                // Only LEASED and LOSSED_LEASE are renewed, so a lost lease is retried each period
                // and returns to LEASED once getFloatingLicense succeeds; all other states are
                // left alone.
                if (getLicenseState()==LicenseQuery.LicenseState.LEASED
                        || getLicenseState()==LicenseQuery.LicenseState.LOSSED_LEASE) {
                    boolean result=LicenseQuery.getFloatingLicense(LicenseQuery.getUID(),leases,LicenseQuery.LeaseType.TERMINAL, user.get());
                    if (result) {
                        setLicenseState(LicenseQuery.LicenseState.LEASED);
                    } else {
                        setLicenseState(LicenseQuery.LicenseState.LOSSED_LEASE);
                    }
                }
            }	
        };
    }
    
    public static LicenseQuery.LicenseState getLicenseState() {
        return licenseState.get();
    }
    
    public static void setLicenseState(LicenseQuery.LicenseState licenseState) {
        LicenseManager.licenseState.set(licenseState);
    }

    /**
     * Maps terminal names to UIDs from terminal_names. A null table gives an empty relation, and
     * on SQLException the error is logged and whatever was gathered is returned.
     */
    public static Relation<String, String> getTerminals() {
        final Relation<String, String> map = new Relation<>();
        try {
            final String query = SQL.format("SELECT DISTINCT name, uid FROM terminal_names;");
            final Object[][] list = SQLUtils.getTable(query);
            if (list != null) {
                for (Object[] l : list) {
                    map.put((String) l[0], (String) l[1]);
                }
            }
        } catch (final SQLException e) {
            log.error("", e);
        }
        return map;
    }
    
    public static void checkTerminalName() throws SQLException {
        // Uses the UID that was set from license.uid during class loading.
        checkTerminalName(LicenseQuery.getUID());
    }

    /**
     * Looks up the groups the current terminal belongs to.
     *
     * @return the terminal's groups, or an empty array if there are none or
     * the lookup fails
     */
    public static String[] getTerminalGroups() {
        try {
            final SQLUtils2 u = new SQLUtils2(LicenseQuery.CONNECTION_NAME, true);
            try {
                final String query = SQL.format(LicenseQuery.TERMINAL_GROUPS, LicenseQuery.getUID());
                final String code = (String) u.getScalar(query);
                if (code == null || code.length() == 0) {
                    return new String[0];
                }
                return MArrays.parseCommaSeperated(code);
            } finally {
                // Closed in finally whether the query returns or throws.
                u.close();
            }
        } catch (final SQLException e) {
            return new String[0];
        }
    }

    /**
     * Records the host name for the given terminal UID, inserting a new entry
     * or updating the existing one. A UID wrapped in braces is used as the
     * host name itself; otherwise the local host name is used. Only applies
     * to fixed or leased licenses.
     *
     * @param UID the UID to check
     * @throws java.sql.SQLException On error while calling the
     * TERMINAL_NAME_EXISTS query
     */
    public static void checkTerminalName(final String UID) throws SQLException {
        // In other states nothing is written. A null UID throws NullPointerException at
        // startsWith.
        if (getLicenseState()==LicenseQuery.LicenseState.FIXED || getLicenseState()==LicenseQuery.LicenseState.LEASED) {
            try {
                final String hostName;
                // Example: a UID of {till-3} stores the host name till-3; any other UID stores
                // this machine's own host name.
                if (UID.startsWith("{") && UID.endsWith("}")) {
                    hostName = UID.substring(1, UID.length() - 1);
                } else {
                    final InetAddress myself = InetAddress.getLocalHost();
                    hostName = myself.getHostName();
                }
                final SQLUtils2 u = new SQLUtils2(LicenseQuery.CONNECTION_NAME, true);
                try {
                    // Checking for the UID first and then inserting or updating keeps one row per
                    // UID, as long as no other process inserts between the check and the write.
                    if (!u.exists(SQL.format(LicenseQuery.TERMINAL_NAME_EXISTS, UID))) {
                        u.execute(LicenseQuery.INSERT_TERMINAL_NAME, UID, hostName);
                    } else {
                        u.execute(LicenseQuery.UPDATE_TERMINAL_NAME, UID, hostName);
                    }
                } finally {
                    u.close();
                }
            } catch (final UnknownHostException ex) {
                // If the local host name cannot be resolved, the error is logged and no row is
                // written.
                log.error("", ex);
            }
        }
    }

    @Deprecated
    public static String[] getAllIdentities() {
        // The array has one more slot than there are numbered identities. Slot 0 is the master via
        // getTagName(0), and slots 1 to n assume identities numbered 1 to n; for example,
        // license.1.name and license.2.name give a length-3 array.
        List<String> names = MagicProperties.getAllPropertyNames("license.\\d+.name");
        if (names.isEmpty()) {
            return new String[]{MagicProperties.getProperty("license.name", "")};
        } else {
            String[] ids=new String[names.size()+1];
            for (int i = 0; i < ids.length; i++) {
		ids[i] = getTagName(i);
            }
            return ids;
        }
    }
    
    public static Map<Integer,String> getAllIdentitiesMap() {
        List<String> names = MagicProperties.getAllPropertyNames("license.\\d+.name");
        String mainName=MagicProperties.getProperty("license.name", "");
        if (names.isEmpty()) {
            return Collections.singletonMap(0, mainName);
        } else {
            TreeMap<Integer,String> map = new TreeMap<>();
            for (String name : names) {
                String[] match=Regexp.match("license.(\\d+).name", name);
                if (match==null) {
                    throw new NullPointerException("Cannot match property name '"+name+"' to identity number");
                }
                int id = Integer.parseInt(match[1]);
                // Keys come from the property names, so gaps such as 1 and 3 are kept. Key 0 is
                // put last, with the plain master name rather than its tag.
                map.put(id, getTagName(id));
            }
            map.put(0,mainName);
            return map;
        }
    }
    
    public static String getTagName(int id) {
        final String name = getProperty(id, "name");
        // identityPropertyExists only tests for the identity's name property, so the master, and
        // any identity with its own name, get the tag check. getProperty falls back to the
        // master's tag. Example: tag T and name N give T, N.
        if (identityPropertyExists(id, "tag")) {
            String tag=getProperty(id, "tag");
            if (tag==null) {
                return name;
            } else {
                return tag+", "+name;
            }
        }
        return name;
    }
    
    public static String getBranchCode(int id) {
        return getProperty(id,"branch");
    }
    
    public static String getDomain(int id) {
        // Order of preference: email, then blind-email, then www; if all three are blank, the
        // result is an empty string.
        String email = getProperty(id,"email");
        
        if (Strings.isBlank(email)) {
            email = getProperty(id,"blind-email");
        }
        
        if (!Strings.isBlank(email)) {
            return Strings.after(email, '@');
        }
        
        String www=getProperty(id,"www");
        
        if (Strings.isBlank(www)) {return "";}
        
        try {
            String regexp = "(?:https?:\\/\\/)?(?:www\\.)?(.*?)(?:\\/|$)";

            String[] match=Regexp.match(regexp, www);

            if (match==null) {
                return "";
            } else {
                return match[1];
            }
        }
        catch (Exception e) {
            // Any exception here is logged with the identity and the value, and an empty string is
            // returned.
            log.error("While parsing www property in license ({}) {}", id,www, e);
        }
        return "";
        
        
    }
    
    public static Integer getBranchID(String branchCode) {
        // Only single-digit identity numbers match this pattern. Indices run from 0, the master,
        // up to the count of matching names minus one. Because getBranchCode falls back to the
        // master's branch, the first index whose resolved code equals branchCode is returned; if
        // none matches, the result is null.
        List<String> names=MagicProperties.getAllPropertyNames("license.\\d.name");
        for (int i = 0; i < names.size(); i++) {
            String code=getBranchCode(i);
            if (Strings.equals(code, branchCode)) {
                return i;
            }
        }
        return null;
    }
    
    public static List<String> getAllBranchIDs() {
        // Returns the matching property names themselves, not their values.
        List<String> names = MagicProperties.getAllPropertyNames("license.\\d.branch_id");
        return names;
    }
    
    
    
    public static boolean identityPropertyExists(int identity, String name) {
        final String idPrefix;
        // Identity 0 uses the bare LICENSE_DOT prefix, and other identities add their number and a
        // dot. Only the name property is tested, whatever name is passed in.
        if (identity==0) {
            idPrefix=LicenseQuery.LICENSE_DOT;
        } else {
            idPrefix=LicenseQuery.LICENSE_DOT+identity+".";
        }
        return MagicProperties.propertyExists(idPrefix+"name");
    }
    /**
     * Returns a license property of the given identity, falling back to the
     * master identity's value when the identity does not define it.
     *
     * @param identity Normally zero to apply just the master or greater than
     * zero to apply a sub identity
     * @param name The name of a property to return in the specified identity or
     * that of the master
     * @return null on no value, a string otherwise
     */
    public static String getProperty(int identity, String name) {
        final String value;
        // Example: identity 2 with name email reads LICENSE_DOT + 2.email first, and LICENSE_DOT +
        // email if that is null.
        if (identity == 0) {
            value = MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + name, (String)null);
        } else {
            final String idName = LicenseQuery.LICENSE_DOT + identity + ".";
            final String vTest = MagicProperties.getProperty(idName + name, (String) null);
            if (vTest != null) {
                value=vTest;
            } else {
                value=MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + name, (String)null);
            }
        }
        return value;
    }

    /**
     * @return the license type, NORMAL if none is set
     */
    public static LicenseQuery.LicenseType getLicenseType() {
        return MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + LICENSE_TYPE, LicenseQuery.LicenseType.NORMAL);
    }

    /**
     * Use this method to check for valid licenses.
     *
     * @return true if the license type is unset or a known type
     */
    public static boolean isLicenseTypeOK() {
        final String t = MagicProperties.getPropertyStr(LicenseQuery.LICENSE_DOT + LICENSE_TYPE);
        try {
            // valueOf never returns null. It throws IllegalArgumentException for any text that is
            // not exactly an enum constant name, with case counted, and that gives false.
            return t == null || LicenseQuery.LicenseType.valueOf(t) != null;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public static String getLicenceCompanyName(int identity) {
        return getProperty(identity, "name");
    }

    public static String getLicenceAddress(int identity) {
        String[] addressFields = {"address1", "address2", "address3", "address4"};
        StringBuilder addr = new StringBuilder();
        // StringBuilder appends a null name as the text null. Empty address lines are skipped, and
        // each kept line starts on a new line.
        addr.append(getProperty(identity, "name"));
        for (String name : addressFields) {
            String value = getProperty(identity, name);
            if (Strings.isNotEmpty(value)) {
                addr.append("\n").append(value);
            }
        }
        return addr.toString();
    }

    public static void skip() {
    }

}
