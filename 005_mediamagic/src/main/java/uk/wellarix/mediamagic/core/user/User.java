/*
 * Holds one user's account data. Every field is final except the permission list, which is derived
 * from the groups on first request and then cached. The properties arrive as text in
 * java.util.Properties format and are parsed once, in the constructor. The shared EMPTY instance
 * stands for no user. isEmpty tests the name, not identity.
 */
package uk.wellarix.mediamagic.core.user;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import uk.wellarix.mediamagic.core.crypto.PasswordService;

/**
 * A user of the system as read from the users table: login settings, groups and permissions.
 */
public class User {

	public enum AuthType {
		OFF, PASSWORD, OTP_ONLY, PASSWORD_AND_OTP
	}

	/**
	 * Built with a null name, so isEmpty is true, and with no groups, so it has no permissions.
	 */
	private static final User EMPTY = new User(null, null, false, Level.OFF, Locale.getDefault(), "", AuthType.OFF, null, Collections.emptySet());

	private final String username;
	private final String passwordHash;
	private final boolean enabled;
	private final Level logLevel;
	private final Locale locale;
	private final Properties properties = new Properties();
	private final AuthType authType;
	private final PasswordService.OTPConfig otpConfig;
	private final Set<String> groups;
	private List<Permission> permissions;

	/**
	 * @param properties the user's properties as "key=value" lines, may be empty
	 */
	public User(String username, String passwordHash, boolean enabled, Level logLevel, Locale locale, String properties,
			AuthType authType, PasswordService.OTPConfig otpConfig, Set<String> groups) {
		this.username = username;
		this.passwordHash = passwordHash;
		this.enabled = enabled;
		this.logLevel = logLevel;
		this.locale = locale;
		this.authType = authType;
		this.otpConfig = otpConfig;
		// unmodifiableSet wraps the caller's set as a view. Later changes the caller makes to that
		// set show through getGroups.
		this.groups = Collections.unmodifiableSet(groups);
		// A null text leaves the properties empty. A load failure surfaces as an
		// IllegalArgumentException.
		if (properties != null) {
			try {
				this.properties.load(new StringReader(properties));
			} catch (IOException e) {
				throw new IllegalArgumentException("Bad user properties", e);
			}
		}
	}

	/**
	 * The user that stands for "nobody": no name, no groups, not enabled.
	 */
	public static User empty() {
		return EMPTY;
	}

	public boolean isEmpty() {
		return username == null || username.isEmpty();
	}

	public String getUsername() {
		return username;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Locale getLocale() {
		return locale;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public PasswordService.OTPConfig getOTPConfig() {
		return otpConfig;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public Object getProperty(String name) {
		return properties.getProperty(name);
	}

	/**
	 * The user's groups that name a declared permission; "-NAME" denies it.
	 */
	public synchronized List<Permission> getPermissions() {
		// Built once, under the object lock. Groups that name no declared permission are skipped.
		if (permissions == null) {
			Set<String> declared = Permissions.getDeclaredPermissions().stream()
					.map(Permission::getName)
					.collect(Collectors.toSet());
			List<Permission> list = new ArrayList<>();
			for (String group : groups) {
				// The '-' is stripped only for the lookup. The full group text, '-' included, goes
				// to Permissions.valueOf.
				String name = group.startsWith("-") ? group.substring(1) : group;
				if (declared.contains(name.trim())) {
					list.add(Permissions.valueOf(group));
				}
			}
			permissions = Collections.unmodifiableList(list);
		}
		return permissions;
	}
}
