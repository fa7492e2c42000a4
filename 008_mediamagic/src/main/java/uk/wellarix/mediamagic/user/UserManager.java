package uk.wellarix.mediamagic.user;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.UIDispatcher;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Transaction;
import uk.wellarix.mediamagic.common.util.mail.MailSettings;
import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.Permission;
import uk.wellarix.mediamagic.core.user.PermissionPredicate;
import uk.wellarix.mediamagic.core.user.Permissions;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.core.user.UserManagerBase;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.SQLUtils;

/**
 * One process-wide instance: set() must run before any static helper that calls get().
 */
public abstract class UserManager extends UserManagerBase {

	final public static Logger log = MLogger.log(UserManager.class);

	protected volatile static UserManager INSTANCE;

	/**
	 * Throws until set() has been called.
	 */
	public synchronized static UserManager get() {
		if (INSTANCE == null)
			throw new IllegalStateException("User manager has not need set yet.");
		return INSTANCE;
	}

	public synchronized static void set(UserManager instance) {
		INSTANCE = instance;
	}

	protected UserManager() {
	}

	public abstract void init(User user, String[] users);

	public abstract User getLoginUser();

	public abstract void setLoginUser(User user);

	public abstract int getLoginId();

	public abstract void setLoginId(int id);

	public abstract User getCurrentUser();

	public abstract void setCurrentUser(User user);

	/**
	 * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
	 * pruned on add and on dispatch.
	 */
	protected final List<WeakReference<UserChangedListener>> listenerList = new LinkedList<>();

	public synchronized boolean isCurrentUser() {
		User u = getCurrentUser();
		return u != null && !u.isEmpty();
	}

	public synchronized boolean isLoggedIn() {
		User u = getLoginUser();
		return u != null && !u.isEmpty();
	}

	public synchronized boolean isLoginUser() {
		return getLoginUser() != null && getLoginUser().equals(getCurrentUser());
	}

	/**
	 * The login row is written first. State changes only if that succeeds, so an SQLException
	 * leaves the current session untouched.
	 */
	public synchronized void login(User defaultUser) throws SQLException {

		// Example: "<app> Vendor(<java.vendor> <java.version>) OS (<os.name> <os.arch>
		// <os.version>)".
		String agent = MagicConnectionPool.getApplicationName() + " " //
				+ "Vendor(" + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + ") " //
				+ "OS (" + System.getProperty("os.name") + " " //
				+ System.getProperty("os.arch") + " " //
				+ System.getProperty("os.version") + ")";
		int id = logUserLogin(defaultUser, "DESKTOP", agent);

		setLoginUser(defaultUser);
		setLoginId(id);
		setCurrentUser(defaultUser);

	}

	public static int logUserLogin(User defaultUser, String type, String agent) throws SQLException {
		int id;
		try (Transaction t = SQLBuilder.transaction()) {
			// The id comes from the sequence in the same transaction as the insert, so the
			// returned id names this row. end_time stays null until logout writes it.
			id = t.nextval("user_log", "id");
			t.insert("user_log")
				.value("id", id)
				.value("type", type)
				.value("username", defaultUser.getUsername())
				.valueExpression("start_time", "timeofday()::TIMESTAMP")
				.value("end_time", null)
				.value("agent", agent)
				.value("terminal", LicenseQuery.getUID())
				.execute();
			t.commit();
		}

		return id;
	}

	/**
	 * Database errors are logged, never thrown. The finally block always resets in-memory state.
	 */
	public synchronized void logout() throws SQLException {
		try {
			// Log out of the DB
			int loginId = getLoginId();
			if (loginId > 0) {
				try (Transaction t = SQLBuilder.transaction()) {
					// Update the user_log with the end_time
					t.update("user_log")
						.valueExpression("end_time", "timeofday()::TIMESTAMP")
						.where("id = %s", loginId)
						.execute(1);
					t.commit();
				}
			} else if (isLoggedIn()) {
				// A login user with no recorded id is reported through the catch below rather than
				// to the caller.
				throw new SQLException("Unable to logout, bad login ID. (" + getUser() + ")");
			}

		} catch (SQLException e) {
			log.error("While logging out", e);
		} finally {
			// With no login user, or when the current user is the login user, everything is
			// cleared. Otherwise only a switched-to user is dropped back to the login user.
			if (getLoginUser() == null || getLoginUser().equals(getCurrentUser())) {
				log.warn("Current user is the same as th default loggin out.");
				setLoginUser(User.empty());
				setLoginId(0);
				setCurrentUser(User.empty());
			} else {
				switchToDefaultUser();
			}
		}
	}

	public synchronized void switchToDefaultUser() {
		setCurrentUser(getLoginUser());
	}

	public void addAccessListener(UserChangedListener l) {
		listenerList.add(new WeakReference<>(l));

		// Keep the list clean.
		Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
		while (iter.hasNext()) {
			WeakReference<UserChangedListener> wr = iter.next();

			if (wr.get() == null)
				iter.remove();
		}
	}

	public void removeAccessListener(UserChangedListener bl) {
		Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
		while (iter.hasNext()) {
			WeakReference<UserChangedListener> wr = iter.next();
			// Matches by identity, not equals().
			if (wr.get() == bl)
				iter.remove();
		}
	}

	/**
	 * Each listener gets its own later task. The reference is read again when the task runs
	 * because the listener may have been collected by then.
	 */
	private void dispatchUserChangedEvent(final UserChangedEvent e) {
		Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
		while (iter.hasNext()) {
			WeakReference<UserChangedListener> wr = iter.next();

			if (wr.get() == null) { // Remove bad refs.
				iter.remove();
				continue;
			}

			UIDispatcher.invokeLater(new Runnable() {
				@Override
				public void run() {
					UserChangedListener l = wr.get();
					if (l != null)
						l.userChanged(e);
				}
			});
		}
	}

	protected synchronized Object getCurrentUserProperty(String name) {
		User u = getCurrentUser();
		if (u == null)
			return null;
		return u.getProperty(name);
	}

	public synchronized String getSMTPUser() {
		return (String) getCurrentUserProperty("mediamagic.smtp_user");
	}

	public synchronized String getSMTPHost() {
		return (String) getCurrentUserProperty("mediamagic.smtp_host");
	}

	/**
	 * @return SMTP Port or null
	 */
	public synchronized Integer getSMTPPort() {
		Integer port = (Integer) getCurrentUserProperty("mediamagic.smtp_port");
		return port;
	}

	public synchronized String getTelephoneExt() {
		return (String) getCurrentUserProperty("mediamagic.telephone_ext");
	}

	public synchronized String getSMTPPass() {
		return (String) getCurrentUserProperty("mediamagic.smtp_pass");
	}

	public synchronized String getReplyAddress() {
		return (String) getCurrentUserProperty("mediamagic.reply_address");
	}

	public synchronized String getMailSigniture() {
		return (String) getCurrentUserProperty("mediamagic.signiture");
	}

	/**
	 * A null value, or one that is not exactly an enum constant name, yields null instead of an
	 * exception.
	 */
	public synchronized MailSettings.SecureConnection getSMTPSecurity() {
		String value = (String) getCurrentUserProperty("mediamagic.smtp_security");

		if (value == null)
			return null;

		try {
			return Enum.valueOf(MailSettings.SecureConnection.class, value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String getUser() {
		return get().getCurrentUser().getUsername();
	}

	public static boolean isLoginClockin() {
		return MagicProperties.getProperty("global.login_clock_in", false);
	}

	protected static void fireUserChangedEvent(final UserChangedEvent e) {
		// The dispatch itself is deferred. INSTANCE is read when the task runs, not when the event
		// is fired.
		UIDispatcher.invokeLater(() -> {
			INSTANCE.dispatchUserChangedEvent(e);
		});
	}

	/**
	 * Checks if a the current user has the specified permission. More expressive
	 * OR and such may be used. i.e.
	 * <CODE>UserManager.has(Permissions.PRICE_EDIT.or(Permissions.PROD_EDIT))</CODE>
	 * 
	 * @param p
	 *            {@link PermissionPredicate}
	 * @return <CODE>True</CODE> if current user granted this permission
	 */
	public static synchronized boolean has(PermissionPredicate p) {
		return p.isGrantedTo(get().getCurrentUser().getPermissions());
	}

	/**
	 * Root passes every group check. A user with null groups belongs to none.
	 */
	protected synchronized boolean _isGroupMember(boolean allowGlobal, String... requiredGroups) {
		if (isRoot())
			return true;

		Set<String> userGroups = getCurrentUser().getGroups();
		if (userGroups == null)
			return false;

		return isGroupMember(allowGlobal, userGroups, requiredGroups);
	}

	protected static String terminal2Group(String term) {
		if ("back".equals(term)) {
			return "BACK_TERMINAL";
		} else if ("front".equals(term)) {
			return "FRONT_TERMINAL";
		} else if ("office".equals(term)) {
			return "OFFICE_TERMINAL";
		} else {
			return null;
		}
	}

	/**
	 * An unknown terminal name maps to a predicate that is never granted.
	 */
	protected static Permission terminal2Permission(String term) {
		if ("back".equals(term)) {
			return Permissions.BACK_TERMINAL;
		} else if ("front".equals(term)) {
			return Permissions.FRONT_TERMINAL;
		} else if ("office".equals(term)) {
			return Permissions.OFFICE_TERMINAL;
		} else {
			// Always false predicate.
			return Permissions.FALSE;
		}
	}

	protected synchronized boolean _isTerminal(String... groups) {
		if (groups == null)
			throw new NullPointerException();
		// A user holding any terminal permission is matched by permissions only. Otherwise the
		// groups are compared with the local.default_terminal property.
		if (has(Permissions.BACK_TERMINAL.or(Permissions.FRONT_TERMINAL).or(Permissions.OFFICE_TERMINAL))) {
			for (String group : groups) {
				if (UserManager.get().getCurrentUser().getPermissions().contains(terminal2Permission(group))) {
					return true;
				}
			}
		} else {
			for (String group : groups) {
				String terminal = MagicProperties.getProperty("local.default_terminal", "");
				if (group.equals(terminal))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the user is a strict member of the beta group.
	 * 
	 * @return <code>boolean</code> true if member of the beta group.
	 */
	public static boolean isBetaTesting() {
		return isStrictGroupMember("BETA");
	}

	/**
	 * Returns <code>true</code> if the user is a member for the specified group.
	 * This routine will return <code>true</code> spontaneously if the user is a root
	 * user.
	 * 
	 * @param group
	 *            <code>String</code> the name of the group to check for.
	 * @return <code>boolean</code> true if member for the specified group or a root
	 *         user.
	 */
	public static boolean isGroupMember(String... group) {
		return get()._isGroupMember(true, group);
	}

	public static boolean isStrictGroupMember(String... group) {
		return get()._isGroupMember(false, group);
	}

	public static boolean isTerminal(String... group) {
		return get()._isTerminal(group);
	}

	public static boolean isRoot() {
		return "ROOT".equals(get().getCurrentUser().getUsername());
	}

	/**
	 * Checks the password of the given user. A stored hash without a salt
	 * separator is replaced by a salted one on success.
	 * 
	 * @param user
	 *            <code>String</code>
	 * @param password
	 *            <code>char[]</code>
	 * @return <code>boolean</code>
	 * @throws java.sql.SQLException
	 *             on failure to check.
	 */
	public static boolean isLoginOk(String user, char[] password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException, SQLException {

		// A null or empty password is rejected before any database lookup.
		if (password == null || password.length == 0)
			return false;

		String hashSalt = getPasswordCheckSum(user);

		if (hashSalt == null)
			return false;

		boolean passwordCorrect = isPasswordCorrect(password, hashSalt);

		// A stored value without ":" is rehashed with the same password after a successful check.
		// A failure there propagates even though the password was correct.
		if (passwordCorrect && !hashSalt.contains(":"))
			changeUserPassword(user, password);

		return passwordCorrect;
	}

	/**
	 * Takes a <code>String</code> that may be a barcode login and infers that
	 * intent. A barcode login has the format 'XX/' + code.
	 * 
	 * @param barcode
	 *            <code>String</code> the barcode to check.
	 * @return <code>String</code> is the login string if a barcode login, otherwise
	 *         <code>null</code>.
	 */
	public static String isBarcodeLogin(String barcode) {
		// Case-insensitive prefix, e.g. "xx/ab12" gives "AB12".
		if (barcode != null && barcode.toUpperCase().startsWith("XX/"))
			return barcode.substring(3).toUpperCase();
		return null;
	}

	public static String getPasswordCheckSum(String user) throws SQLException {
		// The connection is closed even when the lookup throws.
		Connection con = MagicConnectionPool.getConnection(false);
		try {

			return getPasswordCheckSum(con, user);

		} finally {
			con.close();
		}
	}

	/**
	 * @param groupsStr
	 *            where each group name is separated by a comma
	 * @return <code>Set{String}</code> of the parsed groups, empty on a database error.
	 */
	public static Set<String> parseUserGroups(String groupsStr) {
		// A connection error gives the user no groups rather than an exception.
		try (Connection con = MagicConnectionPool.getConnection()) {
			return parseUserGroups(con, groupsStr);
		} catch (SQLException e) {
			return Collections.emptySet();
		}
	}

	/**
	 * Returns a <code>User</code> entity for the given <code>String username</code>.
	 * If the username is invalid a empty <code>User</code> is returned.
	 * <code>null</code> is never returned.
	 */
	public static User getUserByUsername(String user) throws SQLException {
		Set<String> groups;

		// The query uses the upper-cased name, but the User keeps the name as passed.
		Map<String, Object> row = SQLUtils.getRowMapf("SELECT * FROM users WHERE username = %s", user.toUpperCase());

		if (row == null) {
			log.error("Cannot find user name '{}'", user);
			return User.empty();
		}

		// ROOT gets only the ROOT group, whatever the row stores. The comparison is case-sensitive
		// on the name as passed.
		if ("ROOT".equals(user)) {
			groups = Collections.singleton("ROOT");
		} else {
			groups = parseUserGroups((String) row.get("groups"));
		}
		User userObj = new User(user, groups);

		userObj.setProperty("mediamagic.telephone_ext", row.get("telephone_ext"));
		userObj.setProperty("mediamagic.smtp_host", row.get("smtp_host"));
		userObj.setProperty("mediamagic.smtp_port", row.get("smtp_port"));
		userObj.setProperty("mediamagic.smtp_user", row.get("smtp_user"));
		userObj.setProperty("mediamagic.smtp_pass", row.get("smtp_pass"));
		userObj.setProperty("mediamagic.smtp_security", row.get("smtp_security"));
		userObj.setProperty("mediamagic.reply_address", row.get("reply_address"));
		userObj.setProperty("mediamagic.signiture", row.get("mail_signiture"));

		return userObj;
	}

	/**
	 * An unknown barcode gives an empty user, never null.
	 */
	public static User getUserByBarcode(String barcode) throws SQLException {
		String username = SQLBuilder.create()
				.select("username")
				.from("users")
				.where("barcode = %s", barcode)
				.asString()
				.orElse(null);
		
		if (username == null)
			return User.empty();
		
		return getUserByUsername(username);
	}

	/**
	 * Changes the password for the given <code>String</code> username.
	 * 
	 * @param user
	 *            <code>String</code>
	 * @param newPassword
	 *            <code>char[]</code>
	 */
	public static void changeUserPassword(String user, char[] newPassword)
			throws SQLException, NoSuchAlgorithmException, UnsupportedEncodingException {
		try (Transaction t = SQLBuilder.transaction()) {

			String newHashSalt = PasswordService.createHashSalt(newPassword);
			int i = t.update("users")
				.value("password", newHashSalt)
				.where("username = %s", user)
				.execute();
			
			// Exactly one row must change. Otherwise the exception skips the commit.
			if (i != 1)
				throw new SQLException("Password was not changed.");

			t.commit();
		}
	}

	/**
	 * Changes the password for the given <code>String</code> username after
	 * checking the old password.
	 * 
	 * @param user
	 *            <code>String</code>
	 * @param oldPassword
	 *            <code>char[]</code>
	 * @param newPassword
	 *            <code>char[]</code>
	 */
	public static void changeUserPassword(String user, char[] oldPassword, char[] newPassword)
			throws SQLException, NoSuchAlgorithmException, UnsupportedEncodingException {
		
		// The read and the update share a transaction. The update also requires the hash to still
		// equal the one just checked, so a concurrent change leaves 0 rows and throws.
		try (Transaction t = SQLBuilder.transaction()) {
			String oldHashSalt = (String) t.select("password")
					.from("users")
					.where("username = %s", user)
					.asString()
					.orElse(null);
	
			if (!PasswordService.checkSaltedHash(oldHashSalt, oldPassword))
				throw new SQLException("Password was not changed");
	
			String newHashSalt = PasswordService.createHashSalt(newPassword);
			int i = t.update("users")
				.value("password", newHashSalt)
				.where("username = %s AND password = %s", user, oldHashSalt)
				.execute();
	
			if (i != 1)
				throw new SQLException("Password was not changed.");

			t.commit();
		}
	}

	/**
	 * Returns <code>true</code> if the user is active.
	 * 
	 * @param username
	 *            <code>String</code>
	 */
	public static boolean isUserActive(String username) throws SQLException {
		try (Connection con = MagicConnectionPool.getConnection()) {
			return isActiveUser(con, username);
		}
	}

	/**
	 * Returns <code>true</code> if this <code>UserManager</code> requires strict
	 * management of a <code>User</code>'s login
	 * 
	 * @return <code>boolean</code> <code>true</code> if strict.
	 */
	@Deprecated
	public static boolean isStrict() {
		return MagicProperties.getProperty("global.strict_user_management", false);
	}

	/**
	 * Returns a list of all active users.
	 */
	public static List<Pair<String, String>> getListOfUsers() throws SQLException {
		// Only active users with grade below 100000, as (username, name) pairs ordered by
		// username.
		return SQLBuilder.create()
				.select("username", "name")
				.from("users")
				.where("active AND grade < 100000")
				.orderBy("username")
				.asList(r -> new Pair.Str(r.getString(1), r.getString(2)));
	}

}
