package uk.wellarix.mediamagic.common.user;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import uk.wellarix.mediamagic.common.crypto.PasswordService;
import uk.wellarix.mediamagic.common.sql.SQL;
import uk.wellarix.mediamagic.common.sql.SQLUtils;
import uk.wellarix.mediamagic.common.utils.Regexp;
import uk.wellarix.mediamagic.debug.MLogger;

public abstract class UserManagerBase {
	protected static final String GROUPS_KEY = "mediamagic.usergroups";
	protected static final String TELEPHONE_EXT = "mediamagic.telephone_ext";
	protected static final String SMTP_HOST_KEY = "mediamagic.smtp_host";
	protected static final String SMTP_PORT_KEY = "mediamagic.smtp_port";
	protected static final String SMTP_USER_KEY = "mediamagic.smtp_user";
	protected static final String SMTP_PASS_KEY = "mediamagic.smtp_pass";
	protected static final String SMTP_SECURITY_KEY = "mediamagic.smtp_security";
	protected static final String REPLY_ADDRESS_KEY = "mediamagic.reply_address";
	protected static final String SIGNITURE_KEY = "mediamagic.signiture";

	public static final String FRONT_TERMINAL = "front";
	public static final String BACK_TERMINAL = "back";
	public static final String OFFICE_TERMINAL = "office";

	public static final String OVERIDE_FRONT_TERMINAL = "FRONT_TERMINAL";
	public static final String OVERIDE_BACK_TERMINAL = "BACK_TERMINAL";
	public static final String OVERIDE_OFFICE_TERMINAL = "OFFICE_TERMINAL";

	public static final String BETA_USER = "BETA";
	public static final String ADMIN_USER = "ADMIN_USER";
	public static final String ADMIN_GROUP = "ADMIN";
	public static final String ALL_GROUPS = "ALL_GROUPS";

	/**
	 * Check if the user is in the required groups.
	 * The user can be explicitly excluded from a group by prefixing the group name with '-'
	 * User is denied access if any group has the '-' prefix.
	 * User is granted access if they have one matching required group.
	 * If they do not match any required group AND allowGlobal is TRUE, user is granted access.
	 * @param allowGlobal should the ALL_GROUPS flag be respected.
	 * @param userGroups the user's groups
	 * @param requiredGroups the required groups
	 * @return true of the user has access
	 */
	protected static boolean isGroupMember(boolean allowGlobal, Set<String> userGroups, String[] requiredGroups) {
		// A user with no groups at all gets no access, whatever is required.
		if (userGroups == null) {
			return false;
		}

		// Reject excluded
		for (String group : requiredGroups) {
			// Every exclusion is checked before any grant, so "-X" wins over "X" and over
			// ALL_GROUPS. An empty requiredGroups grants access only through ALL_GROUPS.
			boolean result = userGroups.contains("-" + group);
			if (result) {
				return false;
			}
		}

		// Grant included
		for (String group : requiredGroups) {
			if (userGroups.contains(group)) {
				return true;
			}
		}

		// Check for ALL_GROUPS flag
		if (allowGlobal && userGroups.contains(UserManagerBase.ALL_GROUPS)) {
			return true;
		}

		return false;
	}

	public static boolean isPasswordCorrect(char[] password, String hashSalt) throws NoSuchAlgorithmException, SQLException {
		// A null or empty password fails before the stored value is looked at.
		if ((password == null) || (password.length == 0)) {
			return false;
		}
		if (hashSalt == null) {
			throw new NullPointerException("Bad hash value");
		}
		// A ':' in the stored value selects the salted check. Otherwise the value is compared with
		// the unsalted one-way hash of the password.
		if (hashSalt.contains(":")) { //assume random salt
			MLogger.log(UserManagerBase.class).log(Level.FINE, "Check with random salt");
			return PasswordService.checkSaltedHash(hashSalt, password);
		} else { //assume old simple salt
			MLogger.log(UserManagerBase.class).log(Level.FINE, "Check with out salt");
			String hash;
			hash = PasswordService.encryptOneWay(new String(password));
			if ((password != null) && (hash.equals(hashSalt))) {
				return true;
			} else {
				return false;
			}

		}
	}

	public static String getPasswordCheckSum(Connection con, String user) throws SQLException {
		SQLUtils u = new SQLUtils(con);
		// The username is upper-cased and only active users match.
		return (String) u.getScalar(SQL.format("SELECT password FROM users WHERE username = %s AND active", user.toUpperCase()));
	}

	/**
	 * groupsStr is comma separated. An entry "<name>" is replaced by that user's groups, read and
	 * expanded the same way. Example: "A, <bob>" where bob has "B,C" gives {A, B, C}. A null
	 * groupsStr gives an immutable empty set.
	 */
	public static Set<String> parseUserGroups(Connection con, String groupsStr) throws SQLException {
		if (groupsStr == null) {
			return Collections.emptySet();
		}
		String nestedPattern = "<([^>]+)>";
		HashSet<String> groupsList = new HashSet<>();
		String[] gArray = groupsStr.split(",");
		if (gArray != null) {
			MLogger.log(UserManagerBase.class).log(Level.FINER, "Found nested pattern for {0}", gArray[0]);
			for (String grp : gArray) {
				// Trimmed so that spaces after commas do not become part of a name. An empty
				// groupsStr still yields one empty group name.
				grp = grp.trim();
				String[] match = Regexp.match(nestedPattern, grp);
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

	public static String getUserGroups(Connection con, String user) {
		SQLUtils u = new SQLUtils(con);
		try {
			// Unlike getPasswordCheckSum, the name is used as given and inactive users still
			// match.
			return (String) u.getScalar(SQL.format("SELECT groups FROM users WHERE username = %s", user));
		} catch (SQLException e) {
			// parseUserGroups turns this null into no groups.
			return null;
		}
	}

}
