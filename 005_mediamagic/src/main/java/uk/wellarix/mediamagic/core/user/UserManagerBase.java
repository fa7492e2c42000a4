/*
 * Static helpers for authorisation and login. Predicates can be adapted with iff or enforced with
 * ensure, which throws PermissionDeniedException. Group membership is tested with explicit "-"
 * denials checked before any grant. Passwords and one-time codes are verified according to the
 * user's auth type. The users table is read for password hashes, group lists and the active flag.
 * A group token written as <name> is nested: it is replaced by the groups stored for user name,
 * recursively.
 */
package uk.wellarix.mediamagic.core.user;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public abstract class UserManagerBase {

	/**
	 * The text between the brackets, taken as match[1], is looked up as a username.
	 */
	private static final String NESTED_GROUP_PATTERN = "<([^>]+)>";
	private static final Logger log = MLogger.log(UserManagerBase.class);

	protected static final String GROUPS_KEY 			= "mediamagic.usergroups";
	protected static final String TELEPHONE_EXT 		= "mediamagic.telephone_ext";
	protected static final String SMTP_HOST_KEY 		= "mediamagic.smtp_host";
	protected static final String SMTP_PORT_KEY			= "mediamagic.smtp_port";
	protected static final String SMTP_USER_KEY			= "mediamagic.smtp_user";
	protected static final String SMTP_PASS_KEY			= "mediamagic.smtp_pass";
	protected static final String SMTP_SECURITY_KEY 	= "mediamagic.smtp_security";
	protected static final String REPLY_ADDRESS_KEY 	= "mediamagic.reply_address";
	protected static final String SIGNITURE_KEY 		= "mediamagic.signiture";

	public static final String FRONT_TERMINAL 		  = "front";
	public static final String BACK_TERMINAL 		  = "back";
	public static final String OFFICE_TERMINAL 		  = "office";
	public static final String OVERIDE_FRONT_TERMINAL = "FRONT_TERMINAL";
	public static final String OVERIDE_BACK_TERMINAL  = "BACK_TERMINAL";
	public static final String OVERIDE_OFFICE_TERMINAL = "OFFICE_TERMINAL";

	public static final String BETA_USER 	= "BETA";
	public static final String ADMIN_USER 	= "ADMIN_USER";
	public static final String ADMIN_GROUP 	= "ADMIN";
	public static final String ALL_GROUPS 	= "ALL_GROUPS";
	public static final String EVERYONE = "EVERYONE";

	/**
	 * In or, this check runs first, and the given permission is consulted only when this check
	 * fails.
	 */
	@FunctionalInterface
	public interface IsGrantedTo {
		boolean grantedTo(List<Permission> user);

		public default IsGrantedTo or(Permission permission) {
			return (user)-> this.grantedTo(user) || permission.isGrantedTo(user);
		}
	}

	/**
	 * Works because a List is a Collection, which is what PermissionPredicate expects.
	 */
	public static IsGrantedTo iff(PermissionPredicate predicate) {
		return (user)-> predicate.isGrantedTo(user);
	}


	/**
	 * Returns quietly when granted. Otherwise the exception message is built from the predicate's
	 * description.
	 */
	public static void ensure(PermissionPredicate predicate, List<Permission> user) {
		if (!predicate.isGrantedTo(user))
			throw new PermissionDeniedException(predicate);
	}

	/**
	 * Denials win over everything. For example, with userGroups {"SALES_ADMIN", "-SALES_USER"} and
	 * SALES_USERS required, the first loop returns false before SALES_ADMIN is considered. A null
	 * set fails even when EVERYONE is required.
	 */
	protected static boolean isGroupMember(boolean allowGlobal, Set<String> userGroups, String[] requiredGroups) {
		if (userGroups==null) return false;

		for (String group : requiredGroups) {
			boolean result = userGroups.contains("-" + group);
			if (result) return false;
		}

		for (String group : requiredGroups) {
			if (EVERYONE.equals(group))
				return true;

			if (userGroups.contains(group))
				return true;
		}

		// ALL_GROUPS counts only when the caller allows it, and only after no listed group
		// matched.
		if (allowGlobal && userGroups.contains(ALL_GROUPS)) {
			return true;
		}

		return false;
	}

	/**
	 * A disabled user fails before any credential is examined. OTP_ONLY ignores the password and
	 * fails when no OTP config exists. PASSWORD ignores otp. The password cases call toCharArray,
	 * so password must be non-null there.
	 */
	public static boolean isPasswordCorrect(User user, String password, String otp, BiPredicate<PasswordService.OTPConfig, String> otpTest) throws NoSuchAlgorithmException, SQLException {
		if (!user.isEnabled())
			return false;

		switch (user.getAuthType()) {
		case OTP_ONLY:
			if (user.getOTPConfig()==null) return false;
			return otpTest.test(user.getOTPConfig(), otp);
		case PASSWORD:
			return isPasswordCorrect(password.toCharArray(), user.getPasswordHash());
		case PASSWORD_AND_OTP: {
			// Both tests run before their results are combined, so the password is checked even
			// when the code fails.
			boolean otpPassed = otpTest.test(user.getOTPConfig(), otp);
			boolean passwordPassed = isPasswordCorrect(password.toCharArray(), user.getPasswordHash());
			return otpPassed && passwordPassed;
		}
		// Any other auth type is refused.
		default:
			return false;
		}
	}


	/**
	 * @param password Checked for null or empty
	 * @param hashSalt Either [hash]:[salt] or an unsalted hash
	 * @throws NoSuchAlgorithmException
	 * @throws SQLException
	 */
	private static boolean isPasswordCorrect(char[] password, String hashSalt) throws NoSuchAlgorithmException, SQLException {
		// An empty password is rejected whatever hash is stored.
		if (password==null || password.length==0)
			return false; // Forbid empty password

		// A missing stored hash throws rather than returning false.
		if (hashSalt == null) {
			throw new NullPointerException("Bad hash value");
		}
		// A colon marks the hash:salt form, which PasswordService checks. Otherwise the stored
		// value is compared in constant time with an unsalted one-way hash.
		if (hashSalt.contains(":")) {
			log.debug("Check with random salt");
			return PasswordService.checkSaltedHash(hashSalt, password);
		} else {
			log.debug("Check with out salt");
			String hash = PasswordService.encryptOneWay(new String(password));
			if (PasswordService.areEqualConstantTime(hash, hashSalt)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Get the stored password value of an active user.
	 * @param user User to check
	 * @return The password field of the user, or null if not found
	 */
	@Worker
	public static String getPasswordCheckSum(Connection con, String user) throws SQLException {
		SQLUtils u = new SQLUtils(con);
		// The name is upper-cased to match stored usernames, and only active rows match. The call
		// fails on a null user.
		return (String)u.getScalar(SQL.format("SELECT password FROM users WHERE username = %s AND active", user.toUpperCase()));
	}

	/**
	 * Splitting on commas drops spaces after them. Only <name> tokens are kept, keyed with their
	 * brackets, and each maps to its expanded permissions. An empty input returns an immutable
	 * empty map.
	 */
	public static Map<String, Set<Permission>> getNestedGroups(Connection con, String groups) throws SQLException {
		if (Strings.isEmpty(groups)) return Collections.emptyMap();
		Map<String, Set<Permission>> nested = new HashMap<>();
		for (String grp : groups.split(",\\s*")) {
			if (isNested(grp))
				nested.put(grp,  expand(con, grp));
		}
		return nested;
	}

	public static boolean isNested(String group) {
		return Regexp.match(NESTED_GROUP_PATTERN, group)!= null;
	}

	/**
	 * A nested token unions the recursive expansions of the named user's groups, and a missing or
	 * empty list gives an empty set. A plain token becomes one permission found by
	 * Permissions.valueOf.
	 */
	public static Set<Permission> expand(Connection con, String group) {
		String[] match = Regexp.match(NESTED_GROUP_PATTERN, group);
		if (match != null) {
			String subGroupsStr = getUserGroups(con, match[1]);
			if (Strings.isEmpty(subGroupsStr))
				return Collections.emptySet();
			Set<Permission> permissions = new HashSet<>();
			for (String grp : subGroupsStr.split(",\\s*")) {
				Set<Permission> subGroups = expand(con, grp);
				permissions.addAll(subGroups);
			}
			return permissions;
		}
		return Collections.singleton(Permissions.valueOf(group));
	}

	/**
	 * Given a comma separated list of groups parse the list for nested groups and build a complete set of group names for a user.
	 *
	 * @param con Database connection
	 * @param groupsStr A comma separated list of groups.
	 * @return A set of both individual and nested groups
	 * @throws SQLException
	 */
	@Worker
	public static Set<String> parseUserGroups(Connection con, String groupsStr) throws SQLException {
		// getUserGroups returns null when its query fails, and this check turns that into no
		// groups, which also ends the recursion.
		if (groupsStr == null)
			return Collections.emptySet();
		HashSet<String>  groupsList = new HashSet<>();
		String[] gArray = groupsStr.split(",");
		if (gArray != null) {
			// Logs the first token on every call, whether or not it is nested.
			MLogger.log(UserManagerBase.class).trace("Found nested pattern for {0}", gArray[0]);
			for (String grp : gArray) {
				grp = grp.trim();
				String[] match = Regexp.match(NESTED_GROUP_PATTERN, grp);
				// For example, "SALES_USER, <TEMPLATE>" yields SALES_USER plus every group name
				// stored for user TEMPLATE, flattened. Tokens are trimmed first.
				if (match != null) {
					String subGroupsStr = getUserGroups(con, match[1]);
					Set<String> subGroups = parseUserGroups(con, subGroupsStr);
					groupsList.addAll(subGroups);
				} else {
					groupsList.add(grp);
				}
			}
		}
		return groupsList;
	}

	@Worker
	public static String getUserGroups(Connection con, String user) {
		SQLUtils u = new SQLUtils(con);
		try {
			return (String)u.getScalar(SQL.format("SELECT groups FROM users WHERE username = %s", Strings.toUpperCase(user)));
		} catch (SQLException e) {
			return null;
		}
	}

	@Worker
	public static boolean isActiveUser(Connection con, String user) throws SQLException {
		SQLUtils u = new SQLUtils(con);
		// True only when an active row exists for the upper-cased name.
		return u.exists("SELECT user FROM users WHERE username = %s AND active", Strings.toUpperCase(user));
	}

}
