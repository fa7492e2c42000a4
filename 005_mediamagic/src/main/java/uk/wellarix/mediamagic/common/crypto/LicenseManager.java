/*
 * Loads the license once, when the class initialises, and holds its results in shared static state
 * for the rest of the program. The static block reads the license properties through LicenseQuery,
 * sets licenseState and EXPIRY, copies the properties into MagicProperties and the system
 * properties, and builds the TradingAs list. When the state is LEASED, it starts a timer that
 * renews the lease periodically. The lookup methods then read MagicProperties or the TradingAs
 * list, so they rely on that load having run first.
 */
package uk.wellarix.mediamagic.common.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseQuery.LicenseState;
import uk.wellarix.mediamagic.core.annot.Worker;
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
 * Static-only holder, since the constructor is private; every member works on state filled in by
 * the static block.
 */
public final class LicenseManager {

	private static final Logger log = MLogger.log(LicenseManager.class);

	/**
	 * Time remaining on a license within which the system should produce a warning (milliseconds) \u2014 30
	 * days
	 */
	public static final long EXPIRY_WARNING = 2592000000L;

	/**
	 * Shared, thread-safe license level; it starts as NO_LICENSE, is set by the static block, and
	 * is then moved between LEASED and LOSSED_LEASE by the renewal task.
	 */
	public static final AtomicReference<LicenseState> licenseState = new AtomicReference<LicenseQuery.LicenseState>(
		LicenseQuery.LicenseState.NO_LICENSE);

	/**
	 * Stays null when the license fails to load, so list, getMain, get and the branch lookups need
	 * a loaded license.
	 */
	public static List<TradingAs> tradingAsList;

	/**
	 * Raw license.expire text in yyyy-MM-dd form, or null when no license loaded; the finally
	 * block assigns it exactly once.
	 */
	private static final String EXPIRY;

	/**
	 * Set only when the state is LEASED at load, so stopTimer checks it for null.
	 */
	private static Timer leaseRenewal;

	public static final String LOADING_LICENSE = new ObfuscatedString(
		new long[] { -130670935928993719L, -8649616367921823200L, 1380486263828807066L }).toString();
	public static final String LICENSE_VALIDATED = new ObfuscatedString(
		new long[] { 8440561016832428987L, -3502965495437435109L, -3491767468733925810L, 8683841572144390261L })
		.toString();
	public static final String LICENSE_EXPIRY = new ObfuscatedString(
		new long[] { 4034439408072648911L, -5340338960618104329L, -4651006740831143539L }).toString();
	public static final String CREATING_NEW_LEASE_MSG = new ObfuscatedString(
		new long[] { -9067745525195784560L, 7372628092268475110L, 59465902951211906L, -3406323325632518543L })
		.toString();
	public static final String CODEBASE_STR = new ObfuscatedString(
		new long[] { 6988822592939671392L, -6255652262949971177L }).toString();
	public static final String JNLP_BASIC_SERVICE = new ObfuscatedString(
		new long[] { 2007159483400564197L, -8474146084805707173L, 2689868496968667238L, -3572970263484688749L })
		.toString();
	public static final String TERMINAL_LICENCES_MSG = new ObfuscatedString(
		new long[] { 8904686215701135893L, -4359544765553494977L, 703227865887627279L, -6334473033091804846L })
		.toString();
	public static final String INET_ADDRESS_MSG = new ObfuscatedString(
		new long[] { -1879562695308394557L, 7083372013242381637L, -1883815243545951190L }).toString();
	public static final String HOST_NAME_MSG = new ObfuscatedString(
		new long[] { -4100705627740830359L, -3679012697565453043L, -7074096110643136229L }).toString();
	public static final String LICENSE_TYPE = "type";

	/**
	 * Do license-related startup work
	 *
	 */
	static {
		// The property holds a comma-separated list with optional spaces around commas; open mode
		// is on only when at least one entry equals a UID from CryptoUtil.getAllUIDS.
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

		String uid = null;
		String expiry = null;
		try {
			// A null result and an SQLException both end in NO_LICENSE, but only a loaded license
			// sets tradingAsList.
			Properties props = LicenseQuery.loadDataBaseLicense();
			if (props != null) {
				log.info(LOADING_LICENSE);

				LicenseState license = LicenseQuery.getTerminalLicense(props, LicenseQuery.LeaseType.TERMINAL, null);

				expiry = props.getProperty("license.expire");
				uid = props.getProperty("license.uid");

				// Because the threshold is negative, the remaining time may fall up to
				// EXPIRY_WARNING below zero before the state becomes EXPIRED.
				if (secondsRemaining() > -EXPIRY_WARNING) {
					log.info(LICENSE_VALIDATED);
					licenseState.set(license);
				} else {
					log.error("{}{}", LICENSE_EXPIRY, expiry);
					licenseState.set(LicenseState.EXPIRED);
				}

				// Copying the properties here lets the later MagicProperties lookups (identity
				// properties, license type, license.leases for renewal) see the license values.
				MagicProperties.setAll(props);

				System.getProperties().putAll(props);

				tradingAsList = buildTradingAsNames(props);
			} else {
				log.error("The license failed to load.");
				licenseState.set(LicenseState.NO_LICENSE);
			}

		} catch (SQLException e) {
			log.error("While loading license", e);

			licenseState.set(LicenseState.NO_LICENSE);
		} finally {
			// A blank final must be assigned on every path, so it is set in finally; on failure
			// both EXPIRY and the UID stay null.
			EXPIRY = expiry;
			LicenseQuery.setUID(uid);
		}

		if (licenseState.get() == LicenseState.LEASED) {
			// The timer thread is not a daemon, so it keeps running until stopTimer cancels it.
			leaseRenewal = new Timer("License Timer", false);
			// Renew the lease after one minute, then every 15 minutes
			leaseRenewal.schedule(getTimerTask(() -> UserManager.get().getCurrentUser().getUsername()), 60000L,
				900000L);
		}
		// Runs on every load path, printing whatever license properties and trading entries exist.
		dump();
	}

	public static final void stopTimer() {
		if (leaseRenewal != null) {
			leaseRenewal.cancel();
		}
	}

	/**
	 * Converts every element except the last; Dates are formatted as ISO dates, and any null
	 * element makes the whole result null.
	 */
	public static String[] toString(Object[] o) {
		String[] s = new String[o.length - 1];
		for (int i = 0; i < s.length; i++) {
			if (o[i] == null) {
				return null;
			} else if (o[i] instanceof Date) {
				s[i] = String.format("%TF", o[i]);
			} else {
				s[i] = o[i].toString();
			}
		}
		return s;
	}

	/**
	 * Gives milliseconds from Date.getTime, not seconds; a missing EXPIRY counts as one year from
	 * today, and an unparseable one gives 0.
	 */
	public static long secondsRemaining() {
		Date date;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			if (EXPIRY != null) {
				date = df.parse(EXPIRY);
			} else {
				date = java.sql.Date.valueOf(LocalDate.now().plusYears(1L));
			}
		} catch (ParseException e) {
			log.error("Expiry Date", e);
			date = null;
		}

		if (date == null) {
			return 0L;
		}
		Date now = new Date();
		// Fixed offset subtracted from the local remaining time
		return date.getTime() - now.getTime() - 24289280L;
	}

	/**
	 * Same as secondsRemaining, but measured against the database clock from SQLUtils.getTime and
	 * with no offset.
	 */
	public static long serverSecondsRemaining() {
		Date date;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			if (EXPIRY != null) {
				date = df.parse(EXPIRY);
			} else {
				date = java.sql.Date.valueOf(LocalDate.now().plusYears(1L));
			}
		} catch (ParseException e) {
			log.error("Expiry Date", e);
			date = null;
		}

		if (date == null) {
			return 0L;
		}
		Date now = SQLUtils.getTime();
		return date.getTime() - now.getTime();
	}

	public static boolean isOpenLicense() {
		return LicenseQuery.OPEN_LICENCE;
	}

	/**
	 * True for every state but NO_LICENSE, including EXPIRED and LOSSED_LEASE.
	 */
	public static boolean good() {
		return licenseState.get() != LicenseState.NO_LICENSE;
	}

	/**
	 * Each run reads license.leases again and calls the supplier again, so changes to either take
	 * effect on the next tick. It acts only while the state is LEASED or LOSSED_LEASE and switches
	 * between those two by the renewal result; any other state makes the run do nothing.
	 */
	public static TimerTask getTimerTask(final Supplier<String> user) {
		return new TimerTask() {

			@Override
			public void run() {
				int leases = MagicProperties.getProperty("license.leases", 0);

				if ((getLicenseState() == LicenseState.LEASED) || (getLicenseState() == LicenseState.LOSSED_LEASE)) {
					boolean result = LicenseQuery.getFloatingLicense(LicenseQuery.getUID(), leases,
						LicenseQuery.LeaseType.TERMINAL, user.get());

					if (result) {
						setLicenseState(LicenseState.LEASED);
					} else {
						setLicenseState(LicenseState.LOSSED_LEASE);
					}
				}
			}
		};
	}

	/**
	 * <p>
	 * Don't allow construction.
	 * </p>
	 *
	 */
	private LicenseManager() {
		// Do nothing.
	}

	/**
	 * Get the current level of the license
	 *
	 */
	public static LicenseState getLicenseState() {
		return licenseState.get();
	}

	public static void setLicenseState(LicenseState licenseState) {
		LicenseManager.licenseState.set(licenseState);
	}

	@Worker
	public static Relation<String, String> getTerminals() {
		Relation<String, String> map = new Relation<>();
		try {
			String query = SQL.format("SELECT DISTINCT name, uid FROM terminal_names;");
			Object[][] list = SQLUtils.getTable(query);
			if (list != null) {
				for (Object[] l : list) {
					map.put((String) l[0], (String) l[1]);
				}
			}
		} catch (SQLException e) {
			log.error("", e);
		}
		return map;
	}

	@Worker
	public static void checkTerminalName() throws SQLException {
		checkTerminalName(LicenseQuery.getUID());
	}

	@Worker
	public static String[] getTerminalGroups() {
		try {
			SQLUtils2 u = new SQLUtils2(LicenseQuery.CONNECTION_NAME, true);
			try {
				String groups = (String) u.getScalar(SQL.format(LicenseQuery.TERMINAL_GROUPS, LicenseQuery.getUID()));
				if ((groups == null) || (groups.length() == 0)) {
					return new String[0];
				}
				return MArrays.parseCommaSeperated(groups);
			} finally {
				u.close();
			}
		} catch (SQLException e) {}
		return new String[0];
	}

	/**
	 * Get an array of the identities (0 is always "main")
	 */
	@Deprecated
	public static String[] getAllIdentities() {
		List<String> names = MagicProperties.getAllPropertyNames("license.\\d+.name");
		if (names.isEmpty()) {
			return new String[] { MagicProperties.getProperty("license.name", "") };
		}
		String[] ids = new String[names.size() + 1];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = getTagName(i);
		}
		return ids;
	}

	@Deprecated
	public static Map<Integer, String> getAllIdentitiesMap() {
		List<String> names = MagicProperties.getAllPropertyNames("license.\\d+.name");
		String mainName = MagicProperties.getProperty("license.name", "");
		if (names.isEmpty()) {
			return Collections.singletonMap(0, mainName);
		}

		TreeMap<Integer, String> map = new TreeMap<>();
		for (String name : names) {
			String[] match = Regexp.match("license.(\\d+).name", name);
			if (match == null) {
				throw new NullPointerException("Cannot match property name '" + name + "' to identity number");
			}
			int id = Integer.parseInt(match[1]);
			map.put(id, getTagName(id));
		}
		map.put(0, mainName);
		return map;
	}

	@Deprecated
	public static String getTagName(int id) {
		String name = getProperty(id, "name");
		if (identityPropertyExists(id, "tag")) {
			String tag = getProperty(id, "tag");
			if (tag == null) {
				return name;
			}
			return tag + ", " + name;
		}
		return name;
	}

	@Deprecated
	// Branch Code
	public static String getBranchCode(int id) {
		return getProperty(id, "branch");
	}

	/**
	 * Gets the primary domain used by this identity. Tries the email address first. If that doesn't
	 * exist then tries to pull the domain out of a www propety.
	 *
	 */
	@Deprecated
	public static String getDomain(int id) {
		String email = getProperty(id, "email");

		if (Strings.isBlank(email)) {
			email = getProperty(id, "blind-email");
		}

		if (!Strings.isBlank(email)) {
			return Strings.after(email, '@');
		}

		String www = getProperty(id, "www");
		if (Strings.isBlank(www)) {
			return "";
		}

		try {
			String regexp = "(?:https?:\\/\\/)?(?:www\\.)?(.*?)(?:\\/|$)";
			String[] match = Regexp.match(regexp, www);
			if (match == null) {
				return "";
			}
			return match[1];
		} catch (Exception e) {
			log.error("While parsing www property in license ({}) {}", id, www, e);
			return "";
		}
	}

	@Deprecated
	public static String getTelephoneNo(final int tradingId) {
		return getProperty(tradingId, "telephone");
	}

	// Replace with getProperty("email")
	@Deprecated
	public static String getEmail(final int tradingId) {
		return getProperty(tradingId, "email");
	}

	@Deprecated
	public static Integer getBranchID(String branchCode) {
		List<String> names = MagicProperties.getAllPropertyNames("license.\\d.name");
		for (int i = 0; i < names.size(); i++) {
			String code = getBranchCode(i);
			if (Strings.equals(code, branchCode)) {
				return i;
			}
		}
		return null;
	}

	@Deprecated
	public static List<String> getAllBranchIDs() {
		List<String> names = MagicProperties.getAllPropertyNames("license.\\d.branch_id");
		return names;
	}

	@Deprecated
	public static boolean identityPropertyExists(int identity, String name) {
		String idPrefix;
		if (identity == 0) {
			idPrefix = LicenseQuery.LICENSE_DOT;
		} else {
			idPrefix = LicenseQuery.LICENSE_DOT + identity + ".";
		}

		return MagicProperties.propertyExists(idPrefix + "name");
	}

	/**
	 * Get property for a specific identity. Will fall back to default if not present
	 */
	@Deprecated
	public static String getProperty(int identity, String name) {
		String value;
		if (identity == 0) {
			value = MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + name, (String) null);
		} else {
			String idName = LicenseQuery.LICENSE_DOT + identity + ".";

			String vTest = MagicProperties.getProperty(idName + name, (String) null);
			if (vTest != null) {
				value = vTest;
			} else {
				value = MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + name, (String) null);
			}
		}
		return value;
	}

	public static LicenseQuery.LicenseType getLicenseType() {
		return MagicProperties.getProperty(LicenseQuery.LICENSE_DOT + LICENSE_TYPE, LicenseQuery.LicenseType.NORMAL);
	}

	/**
	 * True when the type is unset or names a LicenseType constant; an unknown name throws inside
	 * valueOf and gives false.
	 */
	public static boolean isLicenseTypeOK() {
		String t = MagicProperties.getPropertyStr(LicenseQuery.LICENSE_DOT + LICENSE_TYPE);
		try {
			return (t == null) || (LicenseQuery.LicenseType.valueOf(t) != null);
		} catch (IllegalArgumentException e) {}
		return false;
	}

	@Worker
	public static void checkTerminalName(String UID) throws SQLException {
		if ((getLicenseState() == LicenseState.FIXED) || (getLicenseState() == LicenseState.LEASED)) {
			try {
				String hostName;
				if (UID.startsWith("{") && UID.endsWith("}")) {
					hostName = UID.substring(1, UID.length() - 1);
				} else {
					InetAddress myself = InetAddress.getLocalHost();
					hostName = myself.getHostName();
				}

				SQLUtils2 u = new SQLUtils2(LicenseQuery.CONNECTION_NAME, true);
				try {
					if (!u.exists(SQL.format(LicenseQuery.TERMINAL_NAME_EXISTS, UID))) {
						u.execute(LicenseQuery.INSERT_TERMINAL_NAME, UID, hostName);
					} else {
						u.execute(LicenseQuery.UPDATE_TERMINAL_NAME, UID, hostName);
					}
				} finally {
					u.close();
				}
			} catch (UnknownHostException ex) {
				log.error("", ex);
			}
		}
	}

	@Deprecated
	public static String getLicenceCompanyName(int identity) {
		return getProperty(identity, "name");
	}

	public static void dump() {
		// Prints to standard output rather than the logger, with every license.* property followed
		// by the trading entries.
		List<String> names = MagicProperties.getAllPropertyNames("license.*");
		System.out.println("*****************************************************");
		for (String n : names) {
			System.out.println(n + ": " + MagicProperties.getPropertyStr(n));
		}
		System.out.println("*****************************************************");
		if (tradingAsList != null) {
			tradingAsList.stream().forEach(System.out::println);
		}
		System.out.println("*****************************************************");

	}

	@Deprecated
	public static String getLicenceAddress(int identity) {
		String[] addressFields = { "address1", "address2", "address3", "address4", "postcode" };
		StringBuilder addr = new StringBuilder();
		addr.append(getProperty(identity, "name"));

		for (String name : addressFields) {
			String value = getProperty(identity, name);

			System.out.println("******** " + name + " = " + value);
			if (Strings.isNotEmpty(value)) {
				addr.append("\n").append(value);
			}
		}
		return addr.toString();
	}

	public static void skip() {
		// Do nothing
	}

	/**
	 * Works like the MagicProperties variant but on the given Properties, and defaultToMain false
	 * lets a numbered identity avoid inheriting the main value.
	 */
	private static String getProperty(Properties props, int identity, String name, boolean defaultToMain) {
		String value;
		if (identity == 0) {
			value = props.getProperty(LicenseQuery.LICENSE_DOT + name, (String) null);
		} else {
			String idName = LicenseQuery.LICENSE_DOT + identity + ".";

			String vTest = props.getProperty(idName + name, (String) null);
			if (vTest != null) {
				value = vTest;
			} else if (defaultToMain) {
				value = props.getProperty(LicenseQuery.LICENSE_DOT + name, (String) null);
			} else {
				value = null;
			}
		}
		return value;
	}

	private static List<TradingAs> buildTradingAsNames(Properties props) {
		// The highest single digit after license. decides the count; keys without a digit count as
		// 0, so license.name plus license.2.name gives maxId 2 and entries 0, 1 and 2.
		int maxId = props.keySet()
			.stream()
			.map((s) -> (String) s)
			.map((s) -> Regexp.matchOpt("license.(\\d)..*", s, 0).map((m) -> m[1]).orElse("0"))
			.mapToInt(Integer::parseInt)
			.max()
			.orElse(0);

		ArrayList<TradingAs> out = new ArrayList<>(maxId);

		// Every id up to maxId gets an entry, even with no keys of its own; such an entry inherits
		// the main values for every field read with defaultToMain true.
		for (int i = 0; i <= maxId; i++) {
			boolean enabled = true;
			// Enabled is on by default; only a non-blank value that Boolean.parseBoolean does not
			// read as true, such as no, turns it off.
			String enabledStr = getProperty(props, i, "enabled", false);
			if (!Strings.isBlank(enabledStr)) {
				if (!Boolean.parseBoolean(enabledStr)) {
					enabled = false;
				}
			}
			// Branch, tag and banner are read per identity only, so they don't inherit main
			// values; several fields are coalesced with alternative keys, such as address1 with
			// street and vatNo with vat, and address2 with a joined city, county and postcode.
			TradingAs t = new TradingAs(i, enabled, //
				getProperty(props, i, "branch", false), //
				getProperty(props, i, "tag", false), //
				getProperty(props, i, "company", true), //
				getProperty(props, i, "name", true), //
				Strings.coalesce(getProperty(props, i, "address1", true), //
					getProperty(props, i, "street", true)),
				Strings.coalesce(getProperty(props, i, "address2", true), //
					Strings.join(", ", //
						getProperty(props, i, "city", true), //
						getProperty(props, i, "county", true), //
						getProperty(props, i, "postcode", true))),
				getProperty(props, i, "address3", true), //
				getProperty(props, i, "address4", true), //
				getProperty(props, i, "street", true), //
				getProperty(props, i, "city", true), //
				getProperty(props, i, "county", true), //
				getProperty(props, i, "postcode", true), //
				getProperty(props, i, "countryCode", true), //
				getProperty(props, i, "email", true), //
				getProperty(props, i, "www", true), //
				getProperty(props, i, "telephone", true), //
				getProperty(props, i, "telephoneExtra", true), //
				getProperty(props, i, "fax", true), //
				getProperty(props, i, "companyNo", true), //
				Strings.coalesce(getProperty(props, i, "vatNo", true), //
					getProperty(props, i, "vat", true)),
				getProperty(props, i, "eoriNo", true), //
				Strings.coalesce(getProperty(props, i, "leftimage", true), //
					getProperty(props, i, "leftImage", true)),
				Strings.coalesce(getProperty(props, i, "rightimage", true), //
					getProperty(props, i, "rightImage", true)),
				getProperty(props, i, "banner", false), //
				getProperty(props, i, "headerless", true), //
				Tier.fromProperty(getProperty(props, i, "tier", true)));

			out.add(t);
		}
		out.trimToSize();
		// Callers get a list they cannot change, and id 0 is always present since the loop starts
		// at 0.
		return Collections.unmodifiableList(out);
	}

	public static List<TradingAs> list() {
		return tradingAsList;
	}

	/**
	 * Get the main {@link TradingAs}, the one with an id of {@literal 0}.
	 *
	 * @return the main {@link TradingAs}
	 */
	public static TradingAs getMain() {
		// Throws NoSuchElementException only if no entry has id 0.
		return tradingAsList.stream().filter((t) -> t.id() == 0).findFirst().orElseThrow();
	}

	public static TradingAs getOrDefault(int id) {
		// Falls back to the main entry when no entry has the id.
		return get(id).orElseGet(LicenseManager::getMain);
	}

	public static Optional<TradingAs> get(int id) {
		return tradingAsList.stream().filter((t) -> t.id() == id).findFirst();
	}

	/**
	 * Get the first {@link TradingAs} from the config for which the branch matches the given branch id. A
	 * {@code null} branch id gives the main {@link TradingAs}.
	 *
	 * @return either a {@link TradingAs} or {@link Optional#empty()}
	 */
	public static Optional<TradingAs> getFirstByBranchId(String branchId) {
		if (branchId == null) {
			return get(0);
		}
		return tradingAsList.stream().filter((t) -> Strings.equals(t.branchId(), branchId)).findFirst();
	}

	/**
	 * Get all {@link TradingAs}es from the config for which the branch matches the given branch id. A
	 * {@code null} or {@literal @MAIN} branch id selects those without a specific branch.
	 *
	 * @return the matching {@link TradingAs}es
	 */
	public static List<TradingAs> getAllByBranchId(String branchId) {
		// The main selection takes entries whose branch is null or the literal @MAIN; the result
		// of toList cannot be changed.
		if ((branchId == null) || branchId.equals("@MAIN")) {
			return tradingAsList.stream().filter((t) -> (t.branchId() == null) || Strings.equals(t.branchId(), "@MAIN"))
				.toList();
		}
		return tradingAsList.stream().filter((t) -> Strings.equals(t.branchId(), branchId)).toList();
	}

	public static Map<Integer, String> getMap() {
		// toMap would throw on duplicate ids, which buildTradingAsNames doesn't produce; each
		// value is the name and tag joined with a comma.
		Map<Integer, String> map = tradingAsList.stream()
			.collect(Collectors.toMap(TradingAs::id, (t) -> Strings.join(", ", t.name(), t.tag())));
		return map;
	}

	/**
	 * A representation of a trading as name and address.
	 *
	 */
	public record TradingAs(int id, boolean enabled, String branchId, String tag, String companyName, String name,
		String address1, String address2, String address3, String address4, String street, String city, String county,
		String postcode, String countryCode, String email, String www, String telephone, String telephoneExtra,
		String fax, String companyNo, String vatNo, String eoriNo, String leftImage, String rightImage, String banner,
		String headerless, Tier tier) {

		/**
		 * Short form for a single main identity with id 0 and enabled: address1 is the street,
		 * address2 the joined city and county, address3 the postcode, and headerless and tier take
		 * the fixed values STANDARD and CORE.
		 */
		public TradingAs(String name, String street, String city, String county, String postcode, String countryCode,
			String email, String telephone, String companyNo, String vatNo, String eoriNo) {
			this(0, true, null, null, null, name, street, Strings.join(", ", city, county), postcode, null, street, city,
				county, postcode, countryCode, email, null, telephone, null, null, companyNo, vatNo, eoriNo, null, null,
				null, "STANDARD", Tier.CORE);
		}

		public String fullAddress() {
			// Joins the name, the four address lines and the postcode with newlines.
			return Strings.join("\n", name(), address1(), address2(), address3(), address4(), postcode());
		}

		/**
		 * Keeps only the non-blank lines of address1 to address4, in order.
		 */
		public List<String> addressLines() {
			return Stream.of(this.address1, this.address2, this.address3, this.address4) //
				.filter((s) -> !Strings.isBlank(s))
				.toList();
		}

		public String countryCode() {
			// A blank value falls back to the country of the default locale.
			return Strings.isBlank(this.countryCode) ? Locale.getDefault().getCountry() : this.countryCode;
		}

		/**
		 * Same rules as getDomain, except that blind-email is not tried.
		 */
		public String domain() {
			// Try to get the domain from the email
			if (!Strings.isBlank(email)) {
				return Strings.after(email, '@');
			}
			// OK, it seems that we don't have an email. Let's try to get it from the www property
			if (Strings.isBlank(www)) {
				return "";
			}

			try {
				String regexp = "(?:https?:\\/\\/)?(?:www\\.)?(.*?)(?:\\/|$)";
				String[] match = Regexp.match(regexp, www);
				if (match == null) {
					return "";
				}
				return match[1];
			} catch (Exception e) {
				log.error("While parsing www property in license ({}) {}", id, www, e);
				return "";
			}
		}

		public String logo() {
			// The right image wins unless it is blank; then the left one is used, which may itself
			// be null.
			if (Strings.isBlank(rightImage)) {
				return leftImage;
			} else {
				return rightImage;
			}
		}

		public String tierLabel() {
			// A null tier is labelled Core.
			return tier != null ? tier.label() : "Core";
		}
	}

}
