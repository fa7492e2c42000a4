/*
 * Loads license properties from two databases and checks each set against a stored checksum with a
 * public key, then decides a terminal's license state either from a fixed per-terminal row or by
 * taking a timed floating lease in the leased_license table. The properties returned by
 * loadDataBaseLicense are what getTerminalLicense reads its lease limit from, and the
 * floating-lease methods share one pattern: open a transaction on CONNECTION_NAME, lock any
 * existing lease row, refresh it or count and insert a new one, then commit. The static flags
 * OPEN_LICENCE and UID, and the connection name chosen at class load, are shared by all callers.
 */
package uk.wellarix.mediamagic.common.crypto;

import java.security.PublicKey;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Relation;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.SQLUtils2;
import uk.wellarix.mediamagic.sql.Transaction;

public class LicenseQuery
{

    private static final Logger log = MLogger.log(LicenseQuery.class);
    /**
     * getTerminalLicense returns only FIXED, LEASED, NO_LICENSE or OVERRIDE; EXPIRED and
     * LOSSED_LEASE are not produced by any method in this class.
     */
    public enum LicenseState{FIXED, LEASED, NO_LICENSE, EXPIRED, LOSSED_LEASE, OVERRIDE}
    public enum LicenseType{TRUSTED, OPEN, NORMAL, UNPAID}
    public enum LeaseType{TERMINAL, WMS, FREE}
    
	/**
	 * When true, getTerminalLicense skips every database lookup and grants OVERRIDE to any machine
	 * that reports at least one UID.
	 */
	static boolean OPEN_LICENCE;


	/**
	 * Returns null instead of throwing when either database fails its check or any query or row
	 * conversion fails, so callers must treat null as no license. Rows from the default database
	 * are put after those from the license database, so a key present in both ends up with the
	 * default database's value.
	 */
	public static Properties loadDataBaseLicense()  throws SQLException
    {
    	Properties p = new Properties();

    	// Decoded outside the try, so a failure here propagates to the caller rather than being
    	// logged and turned into null.
    	PublicKey key = CryptoUtil.decodePublicKey(CryptoUtil.PUBLIC_KEY);

    	try{

        	SQLUtils u = new SQLUtils(MagicConnectionPool.getConnection(CONNECTION_NAME, true));

            try{
                Object[][] data = u.getTable(GET_LICENSE_DATA);

                String sumStr = (String)u.getScalar(GET_LICENSE_SUM);

                byte[] sum = (sumStr!=null && !sumStr.isEmpty())? SQL.parseByteArray(sumStr): null;

                String[] myData = LicenseQuery.toString(MArrays.getColumn(1, data));

                // An empty checksum is accepted only when the table is also empty; rows without a
                // checksum, or a checksum that does not verify over the column-1 values, reject
                // the whole set.
                if(sum == null ? data.length > 0 : !CryptoUtil.verifyCheckSum(myData, sum, key))
                {
                    p = null;
                    log.error("{0}{1}", BAD_CHECK_SUM_MSG, sumStr);

                }
                else
                {
                    for(Object[] d: data)
                    {
                        String[] dStr = LicenseQuery.toString(d);
                        // toString returns null when any cell is null; the exception is caught by
                        // the Throwable handler below, so one null cell makes the whole load
                        // return null.
                        if(dStr == null) throw new IllegalStateException();

                        p.put(LICENSE_DOT + dStr[0], dStr[1]);
                    }
                }
            }
            finally{
        	    u.close();
            }

            // When CONNECTION_NAME fell back to the default pool, this second block reads the same
            // database as the first.
            SQLUtils defaultUtils = new SQLUtils(MagicConnectionPool.getConnection(true));

            try{
                Object[][] data = defaultUtils.getTable(GET_LICENSE_DATA);

                String sumStr = (String)defaultUtils.getScalar(GET_LICENSE_SUM);

                byte[] sum = (sumStr!=null && !sumStr.isEmpty())? SQL.parseByteArray(sumStr): null;

                String[] myData = LicenseQuery.toString(MArrays.getColumn(1, data));

                if(sum == null ? data.length > 0 : !CryptoUtil.verifyCheckSum(myData, sum, key))
                {
                    // Once p is null, any later put would throw and the catch also yields null, so
                    // a failure in either block decides the result.
                    p = null;
                    log.error("{0}{1}", BAD_CHECK_SUM_MSG, sumStr);

                }
                else
                {
                    for(Object[] d: data)
                    {
                        String[] dStr = LicenseQuery.toString(d);
                        if(dStr == null) throw new IllegalStateException();

                        p.put(LICENSE_DOT + dStr[0], dStr[1]);
                    }
                }
            }
            finally{
               defaultUtils.close();
            }
    	}catch(SQLException e){
                    log.error("Exceptoin while loading license", e);
    	    p = null;
    	}
    	catch(Throwable e)
        {
    	    log.error("Other error while loading license", e);
    	    p = null;
    	}
        return p;
    }

    /**
     * Expects p to hold license.leases as a decimal string; on success it also stores license.uid,
     * and for a fixed license license.expire, back into p. A fixed terminal row matching any of
     * the machine's UIDs takes priority over floating leases.
     */
    public static LicenseState getTerminalLicense(Properties p, LeaseType leaseType, String username) throws SQLException
    {
        LicenseState myLicenseState;

        PublicKey key = CryptoUtil.decodePublicKey(CryptoUtil.PUBLIC_KEY);

        if(OPEN_LICENCE){

                	String [] rawuid = CryptoUtil.getAllUIDS();

                	if(rawuid.length > 0){
                	    p.setProperty("license.uid", rawuid[0]);
                	    myLicenseState = LicenseState.OVERRIDE;
                	}
                	else{
                	    myLicenseState = LicenseState.NO_LICENSE;
                	}
        }
        else
        {

		    String [] rawuid = CryptoUtil.getAllUIDS();
		    // All machine UIDs are joined into one comma-separated list so a single query can
		    // match whichever of them has a fixed license row.
		    NString uids = SQL.commaSep(rawuid);
		    Object[] row = null;
		    SQLUtils u = new SQLUtils(MagicConnectionPool.getConnection(CONNECTION_NAME, true));
		    try{
		        row = u.getRow(SQL.format(GET_TERMINAL_LICENSE, uids));
		    }
		    finally{
		        u.close();
		    }
		    if(row != null){
		        // The last column is dropped from the signed values because row[2] holds the
		        // checksum itself as an int array; the remaining uid and expiry columns are what
		        // the checksum covers.
		        String[] dStr = LicenseQuery.toString(Arrays.copyOf(row, row.length-1));

		        if(dStr == null) myLicenseState = LicenseState.NO_LICENSE;

		        else if(CryptoUtil.verifyCheckSum(dStr, MArrays.toBytes((int[])row[2]), key))
		        {
		            p.setProperty("license.uid", dStr[0]);
		            if(dStr[1] != null)p.put("license.expire", dStr[1]);
		            myLicenseState = LicenseState.FIXED;
		        }else{
		            log.error("{0}{1} -- {2}", BAD_TERMINAL_MSG, row[0], row[1]);
		            myLicenseState = LicenseState.NO_LICENSE;
		        }
		    }
		    else{

		        // Without a fixed row the first reported UID identifies this machine for the
		        // floating lease.
		        String myUID = rawuid.length > 0 ? rawuid[0] : null;

		        if(myUID != null) p.setProperty("license.uid", myUID);

		        String leasesStr = p.getProperty("license.leases");

		        try{

		            // The UID check comes first so parseInt is never reached when there is no UID;
		            // a missing license.leases makes Integer.parseInt(null) throw
		            // NumberFormatException, which maps to NO_LICENSE.
		            if(rawuid.length == 0)
		            {
		                log.error(BAD_UID_MSG);

		                myLicenseState = LicenseState.NO_LICENSE;
		            }
		            else if(getFloatingLicense(myUID, Integer.parseInt(leasesStr), leaseType, username)){

		                myLicenseState = LicenseState.LEASED;
		            }
		            else
		            {
		                log.error(BAD_LEASED_LICENSE_MSG);

		                myLicenseState = LicenseState.NO_LICENSE;
		            }
		        }catch(NumberFormatException e)
		        {
		            log.error("{0}{1})", BAD_LEASE_NUMBER_MSG, leasesStr);

		            myLicenseState = LicenseState.NO_LICENSE;
		        }
		    }
        }

	    return myLicenseState;
    }

    /**
     * Deletes this uid's lease through DELETE_LICENSE; connection and statement errors are logged
     * and swallowed, so the caller cannot tell whether the lease was removed.
     */
    public static void releaseLease(String uid){
        try{
            SQLUtils u = new SQLUtils(MagicConnectionPool.getConnection(CONNECTION_NAME, true));
            try{
                u.execute(DELETE_LICENSE, uid);
            }finally{
                u.close();
            }
        }
        catch(SQLException e)
        {
            log.error("", e);
        }
    }
	/**
	 * Runs inside the caller's transaction and locks the matching lease row until it ends; the
	 * query has no expiry condition, so an expired row still counts.
	 */
	public static boolean isFloatingLicenseValid(Transaction t, String uid) throws SQLException{
		return t.exists(GET_LEASES, uid);
	}



	/**
	 * Uses a 20-minute lease lifetime.
	 */
	public static boolean getFloatingLicense(String uid, int max, LeaseType type, String username){
	    return getFloatingLicense(uid, max, type, username, Duration.ofMinutes(20));
	}



	/**
	 * Returns true when the uid already holds a lease (its expiry is pushed out) or when a free
	 * slot of this type exists. Example: max 5 with 5 rows of which 2 have expired gives count 5,
	 * the purge runs, the recount gives 3, and a new lease is inserted; max 0 refuses every new
	 * uid.
	 */
	public static boolean getFloatingLicense(String uid, int max, LeaseType type, String username, Duration expiry){
	    boolean result;


	    try(Transaction t = new Transaction(() -> MagicConnectionPool.getConnection(CONNECTION_NAME, false))){
		    t.begin();
	        // The interval text is whole minutes only: 20 minutes gives "20 mins", 90 seconds
	        // gives "1 mins" and anything under a minute gives "0 mins".
	        String S_20_MINS = expiry.toMinutes() + " mins";

			// GET_LEASES selects FOR UPDATE, so the existing row stays locked until commit and a
			// concurrent caller for the same uid waits here.
			if(t.exists(GET_LEASES, uid)){
				//Just update the timeout
				t.execute(UPDATE_OLD_LEASE, uid, S_20_MINS, type, username);
				result = true;
			}else{
				Long count = (Long)t.getScalar(COUNT_LEASES, type);

				// Expired leases are purged only when at least one lease of this type exists, then
				// counted again so expired slots can be reused.
				if(count > 0){
					t.execute(DELETE_EXPIRED_LEASES);
					count = (Long)t.getScalar(COUNT_LEASES, type);
				}

				if(count < max){
					//New Lease

					t.execute(INSERT_NEW_LEASE, uid, S_20_MINS, type, username);

					result = true;
				}else{
                    log.error(MAX_LEASE_COUNT_REACHED_MSG);
					result = false;
			    }
                             }
			// Commit also runs on the refusal path, so a purge of expired leases is kept even when
			// no lease is granted.
			t.commit();

	    } catch (SQLException e) {
	        log.error("", e);
	        result = false;
	    }

    	return result;
	}

    /**
     * Deletes every lease of the given type regardless of expiry; any LeaseType may be passed
     * despite the parameter name.
     */
    public static void deleteAllFloatingLicense(LeaseType wms) throws SQLException
    {
        SQLBuilder.create()
                  .delete("leased_license")
                  .where("type=%s", wms.name())
                  .execute();
    }


    /**
     * Keys the lease on username and type rather than uid, so a user moving to another terminal
     * keeps one lease whose uid is replaced. Unlike getFloatingLicense, expired leases are purged
     * only when the count has reached max, and the lifetime is fixed at 20 minutes.
     */
    public static boolean getFloatingLicenseByUser(String uid, int max, LeaseType type, String username)
    {
        boolean result;


        try(Transaction t = new Transaction(() -> MagicConnectionPool.getConnection(CONNECTION_NAME, false))){
            t.begin();

            String S_20_MINS = "20 mins";

            // FOR UPDATE locks this user's existing lease row so two logins of the same user
            // cannot both take the insert path.
            String existingUID = (String)t.getScalar("SELECT uid FROM leased_license WHERE username = %s AND type=%s FOR UPDATE OF leased_license",  username, type);

            if(existingUID != null){
                //Just update the timeout and uid
                t.execute("UPDATE leased_license SET expires = now() + %2$s::INTERVAL, username=%4$s, uid=%5$s WHERE uid = %1$s AND type=%3$s", existingUID, S_20_MINS, type, username, uid);
                result = true;
            }else{
                Long count = (Long)t.getScalar(COUNT_LEASES, type);

                if(count >= max){
                    t.execute(DELETE_EXPIRED_LEASES);
                    count = (Long)t.getScalar(COUNT_LEASES, type);
                }

                if(count < max){
                    //New Lease

                    t.execute(INSERT_NEW_LEASE, uid, S_20_MINS, type, username);

                    result = true;
                }else{
                    log.error(MAX_LEASE_COUNT_REACHED_MSG);
                    result = false;
                }
                             }
            t.commit();

            } catch (SQLException e) {
                log.error("", e);
                result = false;
            }

            return result;
    }

    /**
     * Returns the uid of this user's unexpired lease of the given type, or null when there is
     * none; only reads, so no commit is issued.
     */
    public static String getUIDForUserName(LeaseType type, String username) throws SQLException
    {
        try(Transaction t = new Transaction(() -> MagicConnectionPool.getConnection(CONNECTION_NAME, false)))
        {
            t.begin();
            return (String)t.getScalar("SELECT uid FROM leased_license WHERE username=%s AND type=%s AND expires > now()",  username,  type);
        }
    }

    /**
     * Returns null as soon as any element is null, so callers use a null result to detect
     * incomplete rows. Dates, including subclasses such as java.sql.Timestamp, become
     * year-month-day text with zero-padded month and day and no time part; other values use
     * toString. An empty array gives an empty array.
     */
    public static String[] toString(Object[] o)
    {
        String[] s = new String[o.length];

        for(int i = 0; i < s.length; i++)
        {
            if(o[i] == null)
            {
                return null;
            }

            if(o[i] instanceof Date)
            {
                s[i] = String.format("%TF", o[i]);
            }

            else s[i] = o[i].toString();
        }

        return s;
    }

    @Worker
    public static Relation<String, String> getTerminalLocations(String defaultLocation)
    {
        // Errors are logged and the map built so far is returned, so callers get an empty or
        // partial map rather than an exception.
        Relation<String, String> map = new Relation<>();

        try
        {
            String query = SQL.format( "SELECT DISTINCT location, uid FROM terminal_names;");

            // Uses the static helper of the uk.wellarix.mediamagic.sql package rather than
            // CONNECTION_NAME.
            Object [][] list = uk.wellarix.mediamagic.sql.SQLUtils.getTable(query);

            if( list != null)
            {
                for(Object [] l  : list)
                {
                    // Terminals with no stored location are grouped under the caller's
                    // defaultLocation.
                    String name = l[0] == null ? defaultLocation : (String)l[0];
                    map.put(name, (String)l[1]);
                }
            }
        }
        catch( SQLException e)
        {
            log.error("", e);
        }

        return map;
    }
    @Worker
    public static String getTerminalName(String uid)
    {
        try
        {
            // Returns null on any SQLException, so a lookup failure cannot be told apart from a
            // terminal with no name.
            SQLUtils2 u = new SQLUtils2(CONNECTION_NAME, true);
            try{
                return (String)u.getScalar(SQL.format(GET_TERMINAL_NAME, uid));
            }
            finally{
                u.close();
            }
        }
        catch (SQLException e)
        {
            return null;
        }
    }


    public static final String GET_LICENSE_DATA = new ObfuscatedString(new long[] {-5381355347327875731L,-5744670002907445044L,8519201700423499274L,-377185295534003443L,-1824648847069832613L,5462355546101241288L,8216409801944709061L,572182476713779956L }).toString();
    public static final String GET_LICENSE_SUM = new ObfuscatedString(new long[] {-1470219623520177646L,-1019257237342089093L,3197933944761431959L,-8146914314255821022L,4822878064564454761L,-1459290471158828255L,-741639961556655180L }).toString();
    public static final String DELETE_LICENSE = new ObfuscatedString(new long[] {3582018394169629050L,6539171533511350912L,-4425750312577513574L,-1311279465298638081L,-8164522124858137299L,-1047969474377463810L,-1637094738516252168L }).toString();
    public static final String LOCK_LEASE_TABLE = new ObfuscatedString(new long[] {-5917510134704968944L,4159686915754683220L,-5766888632873597507L,2858098130555734816L,-2540887679876666375L,3243941549120800931L,-3381815296854896395L,5712024420425232741L }).toString();
    public static final String DELETE_EXPIRED_LEASES = new ObfuscatedString(new long[] {5776230048906175288L,-8693748521011119050L,-5778974311008646825L,-6909191514598017073L,-5180101550240502138L,4444340487260902547L,8388290295395005194L,-7003531150205825331L }).toString();
    public static final String GET_TERMINAL_LICENSE = new ObfuscatedString(new long[] {-5344582360729918615L,1591082014077294750L,-1557762528386658339L,-3215201403270467837L,7798540534225390528L,4405978525022160039L,-1735051386375708940L,-5674416547865361708L,-870700797679685649L,8854627635138358188L,8582818081433431241L,5711169914100752929L }).toString();
    /**
     * The %s and %n$s placeholders are filled by the transaction's formatting; the numbered forms
     * let UPDATE_OLD_LEASE take the same uid, interval, type, username argument order as
     * INSERT_NEW_LEASE.
     */
    public static final String GET_LEASES = "SELECT uid FROM leased_license WHERE uid = %s FOR UPDATE OF leased_license";
    public static final String UPDATE_OLD_LEASE = "UPDATE leased_license SET expires = now() + %2$s::INTERVAL, username=%4$s WHERE uid = %1$s AND type=%3$s"; //table: leased_license
    public static final String COUNT_LEASES = "SELECT count(uid) FROM leased_license WHERE type=%s;"; //table: leased_license
    public static final String INSERT_NEW_LEASE = "INSERT INTO leased_license (uid, expires, type, username) VALUES (%s, now() + %s::INTERVAL, %s, %s)"; //table: leased_license
    public static final String GET_TERMINAL_NAME = new ObfuscatedString(new long[] {743392294771103611L,6766446162980977820L,1117066614229107622L,2947312191862889873L,-8333921992765291276L,1823838401802647333L,3991798028121650322L }).toString();
    public static final String TERMINAL_NAME_EXISTS = new ObfuscatedString(new long[] {689480924662196054L,8768743841906763352L,2234559116356151447L,2585363380946844650L,7558255135174912098L,8255791250875122955L,-5312749551876103961L }).toString();
    public static final String INSERT_TERMINAL_NAME = new ObfuscatedString(new long[] {-43775353608006191L,4772843442883741427L,3603795188610310844L,-1819918161924430038L,-5167274584717167050L,2529367130422283704L,70896508423699892L,-7016840821117059946L }).toString();
    public static final String UPDATE_TERMINAL_NAME = new ObfuscatedString(new long[] {-6458847744792173746L,1884275022975079802L,3687924171294436628L,-7443032938810804264L,-8840861841346969225L,-4134736482942288676L,7177662705290552440L,5915188189343935169L,6651691011080361192L,-6221894565641796328L,-8087087098542940243L }).toString();
    public static final String TERMINAL_GROUPS = new ObfuscatedString(new long[] {2131276634781433459L,8370823687363650816L,-7086956837579115001L,1054548133188724056L,2991647872176420328L,-5064043569843524903L,2228355927318156953L }).toString();
    public static final String BAD_CHECK_SUM_MSG = new ObfuscatedString(new long[] {426561611239089796L,-6703180982989313539L,-2163730048941373125L,527914286507141179L,-3341166155529941973L }).toString();
    public static final String BAD_TERMINAL_MSG = new ObfuscatedString(new long[] {-7946981301603219214L,-2403052591841077031L,-2219290282497401351L }).toString();
    public static final String BAD_UID_MSG = new ObfuscatedString(new long[] {8898564580083918768L,8436858303463969754L,-1834560417056570965L,3130303177093629276L }).toString();
    public static final String BAD_LEASED_LICENSE_MSG = new ObfuscatedString(new long[] {2063860493491175700L,-5734000270227336711L,5451168097234914732L,3907700941425354147L,808119204573827183L }).toString();
    public static final String BAD_LEASE_NUMBER_MSG = new ObfuscatedString(new long[] {-4818544744403300092L,8296720856289881095L,-4228191310173215492L,-1012092347780923913L }).toString();

    /**
     * Chosen once at class initialisation: the licence pool if it is already initialised,
     * otherwise the default pool, so the licence pool must be set up before this class is first
     * used.
     */
    static String CONNECTION_NAME = MagicConnectionPool.isInitialised("uk.wellarix.mediamagic.sql.MagicConnectionPool.licence")?
            "uk.wellarix.mediamagic.sql.MagicConnectionPool.licence" :
            "uk.wellarix.mediamagic.sql.MagicConnectionPool.default";
    public static final String LICENSE_DOT = new ObfuscatedString(new long[] {5888270188722790185L,3583566639804265160L }).toString();
    /**
     * Read and written only through getUID and setUID; the license methods in this class take the
     * uid as a parameter instead.
     */
    private static String UID;

    public static final String MAX_LEASE_COUNT_REACHED_MSG = new ObfuscatedString(new long[] {-7863696019320328889L,108372567561141827L,132599963632202768L,290028619332003867L,2805368469837757580L }).toString();

    public static String getUID() {
        return UID;
    }

    public static void setUID(String uid) {
        UID = uid;
    }
}
