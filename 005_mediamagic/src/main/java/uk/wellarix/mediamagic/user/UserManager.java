/*
 * Tracks which user is logged in at a terminal and which user is currently acting, records each
 * login and logout in the user_log table, and offers static helpers that read and update user
 * rows, passwords and OTP settings. A single subclass instance is installed through set and
 * fetched through get, and the static shortcuts that read the current user go through that
 * instance, so set must run before any of them. login writes a log row and then stores the login
 * user, its log id and the current user. logout closes that row and either clears all three or
 * falls back to the login user. Listeners are held weakly and notified through the UI dispatcher.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.UIDispatcher;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.crypto.OTPService;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Transaction;
import uk.wellarix.mediamagic.common.util.mail.MailSettings;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.Permission;
import uk.wellarix.mediamagic.core.user.PermissionPredicate;
import uk.wellarix.mediamagic.core.user.Permissions;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.core.user.UserManagerBase;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.SQLUtils;

public abstract class UserManager extends UserManagerBase {

    public static final Logger log = MLogger.log(UserManager.class);

    /**
     * Shared singleton; stays null until set is called, and fireUserChangedEvent reads it directly
     * without the null check done by get.
     */
    static protected volatile UserManager INSTANCE = null;


    /**
     * Fails fast with IllegalStateException until set has run, so every static shortcut below
     * throws rather than working on a missing manager.
     */
    static public synchronized UserManager get() {
        if (INSTANCE == null) {
            throw new IllegalStateException("User manager has not need set yet.");
        }

        return INSTANCE;
    }   

    /**
     * Replaces any earlier instance; passing null makes get throw again.
     */
    public static synchronized void set(UserManager instance) {
        INSTANCE = instance;
    }


    protected UserManager() {
    }

    /**
     * Weak references let a listener be collected once nothing else holds it; dead entries are
     * pruned on add and on dispatch.
     */
    protected final List<WeakReference<UserChangedListener>> listenerList = new LinkedList<>();
    
    /**
     * Reads the locale from the current user, so a current user must be present.
     */
    public Locale getLocale() {
        return getCurrentUser().getLocale();
    }
    
    public abstract void init(User defaultUser);
 
    //----------------------------------------------
    //  Abstract methods for setting and getting users and logins
    
    /**
     * The user who was logged in. The is logged into the terminal.
     * 
     * @return 
     */
    public abstract User getLoginUser();
    public abstract void setLoginUser(User user);
    
    /**
     * The id of the log after the user has logged in. 
     * 
     * @return 
     */
    public abstract int getLoginId();
    public abstract void setLoginId(int id);
    
    /**
     * The current logged in user. The user may have switched using a swipe card.
     * 
     * @return 
     */
    public abstract User getCurrentUser();
    public abstract void setCurrentUser(User user);


    //----------------------------------------------
    //  Default implementations


    /**
     * The current user is no empty?
     *
     * @return
     */
    public synchronized boolean isCurrentUser() {
        // An empty user counts as no user, just like null.
        User u = getCurrentUser();
        return u != null && !u.isEmpty();
    }

    public synchronized boolean isLoggedIn() {
        User u = getLoginUser();
        return u != null && !u.isEmpty();
    }

    public synchronized boolean isLoginUser() {
        // True when no switch has happened, that is, the current user equals the login user; false
        // whenever the login user is null.
        return getLoginUser() != null && getLoginUser().equals(getCurrentUser());
    }

    /**
     * Set user and create logLogin.
     *
     * @param defaultUser
     */
    @Worker
    public synchronized void login(User defaultUser) throws SQLException {

            // Builds the agent text stored in user_log from the application name, JVM vendor and
            // version, and OS name, architecture and version.
            String agent = MagicConnectionPool.getApplicationName()
                    + " Vendor(" + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + ")" 
                    + " OS (" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version") + ")";

            // The log row is written first; if it throws, none of the three user fields below are
            // changed.
            int id = logUserLogin(defaultUser, "DESKTOP", agent);

        // Login user, log id and current user are set together so logout can later find the row to
        // close.
        setLoginUser(defaultUser);
        setLoginId(id);
        setCurrentUser(defaultUser);
    }
    
    
    /**
     * Static so it can record logins of any type string; the value of type is stored as given.
     */
    public static int logUserLogin(User defaultUser, String type, String agent) throws SQLException {
        
        int id;

        try (Transaction t = SQLBuilder.transaction()) {

            // The id is taken before the insert so it can be returned and kept for closing the row
            // at logout.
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

            // The insert is committed only here; any exception above skips the commit.
            t.commit();
        }

        return id;
    }

    
    
    
    /**
     * Closes the open log row if there is one, then resets state in finally, so the user fields
     * change even when the database step fails.
     */
    public synchronized void logout() throws SQLException {
        try {
            int loginId = getLoginId();
            
            // Only a positive id refers to a log row; 0 is the value set after a full logout.
            if (loginId > 0) {
                try (Transaction t = SQLBuilder.transaction()) {
                    t.update("user_log").valueExpression("end_time", "timeofday()::TIMESTAMP").where("id = %s", loginId).execute(1);
                    t.commit();
                }
            } else if (isLoggedIn()) {
                throw new SQLException("Unable to logout, bad login ID. (" + getUser() + ")");
            }
        } catch (SQLException e) {
            // SQL errors are logged and swallowed despite the throws clause; the finally block
            // still runs.
            log.error("While logging out", e);
        } finally {
            // If the current user is the login user, all state is cleared to empty users and id 0.
            // Otherwise only the current user reverts to the login user, and the login user and id
            // stay as they are.
            if (getLoginUser().equals(getCurrentUser())) {
                log.warn("Current user is the same as th default loggin out.");
                setLoginUser(uk.wellarix.mediamagic.core.user.User.empty());
                setLoginId(0);
                setCurrentUser(uk.wellarix.mediamagic.core.user.User.empty());
            } else {
                switchToDefaultUser();
            }
        }
    }

    /**
     * Switch to current user to the default user.
     */
    public synchronized void switchToDefaultUser() {
        setCurrentUser(getLoginUser());
    }

    
    
    
    /**
     * Adds the new entry before pruning, so the list is swept on every registration.
     */
    public void addAccessListener(UserChangedListener l) {
        listenerList.add(new WeakReference<>(l));
        Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
        while (iter.hasNext()) {
            WeakReference<UserChangedListener> wr = iter.next();
            if (wr.get() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Compares by identity and keeps iterating, so every entry for the same listener object is
     * removed.
     */
    public void removeAccessListener(UserChangedListener bl) {
        Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
        while (iter.hasNext()) {
            WeakReference<UserChangedListener> wr = iter.next();
            if (wr.get() == bl) {
                iter.remove();
            }
        }
    }

    /**
     * Posts one UI task per live listener; each task re-reads its weak reference because the
     * listener may be collected before the task runs.
     */
    private void dispatchUserChangedEvent(final UserChangedEvent e) {
        Iterator<WeakReference<UserChangedListener>> iter = listenerList.iterator();
        while (iter.hasNext()) {
            final WeakReference<UserChangedListener> wr = iter.next();

            if (wr.get() == null) {
                iter.remove();

            } else {
                UIDispatcher.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        UserChangedListener l = wr.get();
                        if (l != null) {
                            l.userChanged(e);
                        }
                    }
                });
            }
        }
    }
    
    
    
    
    //----------------------------------------------
    //  User property methods
    
    
    protected synchronized Object getCurrentUserProperty(String name) {
        // A null current user yields null for every property getter below.
        User u = getCurrentUser();

        if(u == null) return null;

        return u.getProperty(name);
    }

    /**
     * Each getter casts the stored property, so a value of another type throws ClassCastException.
     */
    public synchronized String getSMTPUser()  { return (String) getCurrentUserProperty("mediamagic.smtp_user"); }
    public synchronized String getSMTPHost()  { return (String) getCurrentUserProperty("mediamagic.smtp_host"); }

    public synchronized Integer getSMTPPort() {
        return (Integer) getCurrentUserProperty("mediamagic.smtp_port");
    }  

    public synchronized String getTelephoneExt() {
        return (String) getCurrentUserProperty("mediamagic.telephone_ext");
    }

    public synchronized String getSMTPPass()  { return (String) getCurrentUserProperty("mediamagic.smtp_pass"); }
    public synchronized String getReplyAddress()  { return (String) getCurrentUserProperty("mediamagic.reply_address"); }
    public synchronized String getMailSigniture()  { return (String) getCurrentUserProperty("mediamagic.signiture"); }

    /**
     * A missing value, or one that is not an exact constant name, returns null rather than
     * throwing.
     */
    public synchronized MailSettings.SecureConnection getSMTPSecurity() {
        String value = (String) getCurrentUserProperty("mediamagic.smtp_security");
        
        if (value == null) {
            return null;
            
        } else try {
            return Enum.valueOf(MailSettings.SecureConnection.class, value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    
    
    
    //---------------------------------------------
    //  User and properties static shortcuts

    public static String getUser() {
        return get().getCurrentUser().getUsername();
    }

    
    /**
     * Defaults to false when the property is absent.
     */
    public static boolean isLoginClockin() {
        return MagicProperties.getProperty("global.login_clock_in", false);
    }
    
    

    /**
     * Hops to the UI dispatcher before iterating the listener list, and dispatch posts again per
     * listener, so listeners run two dispatcher tasks later.
     */
    protected static void fireUserChangedEvent(final UserChangedEvent e) {
        UIDispatcher.invokeLater(() -> INSTANCE.dispatchUserChangedEvent(e));
    }

    
    
    
    //---------------------------------------------
    //  Group and permission predicates
    

    static public synchronized boolean has(PermissionPredicate p) {
        // Checks the predicate against the current user's permissions; get throws if no manager is
        // set.
        return p.isGrantedTo(get().getCurrentUser().getPermissions());
    }

    
    
    //---------------------------------------------
    //  Group membership testing
    
    /**
     * Is the user members of all these groups?
     *
     Returns true if the user is a cuurent member of all groups listed in the varargs array. If
     the user is ROOT they will match all group.
     *
     If allowGlobal is TRUE then the user with group ALL_GROUPS will allways return TRUE.
     *
     If calling public method is default TRUE, else it is FALSE.
     *
     * @param groups Varargs of groups.
     * @return Is the user a group member?
     */
    @Deprecated
    synchronized protected boolean _isGroupMember(boolean allowGlobal, String... requiredGroups) {

        // ROOT passes before its groups are read, so it matches any list even in strict mode.
        if (isRoot()) {
            return true;
        }

        Set<String> userGroups = getCurrentUser().getGroups();

        // A null group set means no membership.
        if (userGroups == null) {
            return false;
        }

        return isGroupMember(allowGlobal, userGroups, requiredGroups);
    }

    
    /**
     * Maps the three known terminal names to group names; any other name, including null, gives
     * null.
     */
    static protected String terminal2Group(String term) {
        if("back".equals(term)) return "BACK_TERMINAL";
        else if("front".equals(term)) return "FRONT_TERMINAL";
        else if("office".equals(term)) return "OFFICE_TERMINAL";
        else return null;
    }

    /**
     * Unknown names map to Permissions.FALSE rather than null, so the result can always be passed
     * to has.
     */
    static protected Permission terminal2Permission(String term) {
        if("back".equals(term)) return Permissions.BACK_TERMINAL;
        else if("front".equals(term)) return Permissions.FRONT_TERMINAL;
        else if("office".equals(term)) return Permissions.OFFICE_TERMINAL;
        else return Permissions.FALSE;
    }

    /**
     * Given a list of names this returns true if the current user can access a
     * listed terminal. This test is backward compatoble with previous system
     * then groups did not have terminals.
     *
     * @param groups
     * @return
     */
    synchronized protected boolean _isTerminal(String... groups) {

        // Rejects a null array explicitly; a null element would still fail later at group.equals
        // in the fallback branch.
        if(groups == null) throw new NullPointerException();

        // Users holding any terminal permission are checked per name against that permission.
        // Otherwise the names are compared with the local.default_terminal property; for example,
        // names "front" and "office" with the property set to "front" return true.
        if(has(Permissions.BACK_TERMINAL.or(Permissions.FRONT_TERMINAL).or(Permissions.OFFICE_TERMINAL))) {
            for (String group : groups) {
                if(has(terminal2Permission(group))) return true;
            }
        } else { // backward combatable...
            for (String group : groups) {
                String terminal = MagicProperties.getProperty("local.default_terminal", "");

                if(group.equals(terminal)) return true;
            }
        }

        return false;
    }
    
    
    //---------------------------------------------
    //  Group functionality
    
    public static boolean isBetaTesting() {
        // Strict check: a user with ALL_GROUPS does not count as a beta tester, but ROOT still
        // does.
        return isStrictGroupMember("BETA");
    }

    /**
     * Is the user members of all these groups?
     *
     Returns true if the user is a cuurent member of all groups listed in the varargs array. If
     the user is ROOT they will match all group.
     *
     If allowGlobal is TRUE then the user with group ALL_GROUPS will allways return TRUE.
     *
     * @param groups Varargs of groups.
     * @return Is the user a group member?
     */
    @Deprecated
    static public boolean isGroupMember(String... group) {
        // Lenient form: allowGlobal is true.
        return get()._isGroupMember(true, group);
    }

    /**
     * Is the user members of all these groups?
     *
     Returns true if the user is a cuurent member of all groups listed in the varargs array. If
     the user is ROOT they will match all group.
     *
     If allowGlobal is TRUE then the user with group ALL_GROUPS will allways return TRUE.
     *
     * @param groups Varargs of groups.
     * @return Is the user a group member?
     */
    static public boolean isStrictGroupMember(String... group) {
        // allowGlobal is false.
        return get()._isGroupMember(false, group);
    }

    /**
     * Given a list of names this returns true if the current user can access a
     * listed terminal. This test is backward compatoble with previous system
     * then groups did not have terminals.
     *
     * @param groups
     * @return
     */
    public static boolean isTerminal(String... group) {
        return get()._isTerminal(group);
    }

    //---------------------------------------------
    //  DB related stuff.
    
    public static boolean isRoot() {
        // Case-sensitive: only the exact username ROOT counts.
        return "ROOT".equals(get().getCurrentUser().getUsername());
    }
    
    
    
    @Worker
    public static Optional<User> isLoginOk(String username, String password, String otp) throws NoSuchAlgorithmException, UnsupportedEncodingException, SQLException {
        // An unknown username comes back as User.empty(), which is then passed on to the password
        // check.
        User user = getUserByUsername(username);

        // OTPService::checkOTP is handed over as the function that verifies the one-time code.
        if(isPasswordCorrect(user, password, otp, OTPService::checkOTP)) {
        
            return Optional.of(user);
            
        }
        
        return Optional.empty();
    }

    
    public static String isBarcodeLogin(String barcode) {
        
        // The prefix test ignores case, and the rest is returned upper-cased: "xx/ab12" gives
        // "AB12". Null or any other input gives null.
        if(barcode != null && barcode.toUpperCase().startsWith("XX/")) {
            return barcode.substring(3).toUpperCase();
        }
        
        return null;
    }
    
    @Worker
    public static String getPasswordCheckSum(String user) throws SQLException {

        // The pooled connection is closed by try-with-resources after the lookup.
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            return getPasswordCheckSum(con, user);
        }
    }

    @Worker
    public static Set<String> parseUserGroups(String groupsStr) {
        // Any SQLException, including failure to obtain a connection, yields an empty set.
        try (Connection con = MagicConnectionPool.getConnection()) {
            return parseUserGroups(con, groupsStr);
        } catch (SQLException e) {
            return Collections.emptySet();
        }

    }



    
    @Worker
    public static User getUserByUsername(String user) throws SQLException {

        // The username is upper-cased for the lookup.
        Map<String, Object> p = SQLUtils.getRowMapf("SELECT * FROM users WHERE username = %s", user.toUpperCase());
        
        // A missing row is logged and returned as an empty user rather than null.
        if(p == null) {
            log.error("Cannot find user name '{}'", user);
            return User.empty();
        }
        
        
        //---
        
        Set<String> groups;
        
        // The check uses the argument as given, so only the exact string ROOT gets the fixed ROOT
        // and ALL_GROUPS set.
        if ("ROOT".equals(user)) {
            groups = Set.of("ROOT", "ALL_GROUPS");
        } else {
            groups = parseUserGroups((String) p.get("groups"));
        }

        
        Level level;
        
        // Any failure parsing log_level, including a null value, turns logging OFF for this user.
        try {
            level = MLogger.stringToLevel((String) p.get("log_level"));
        } catch(Exception e) {
            level = Level.OFF;
        }
        

        // A null language column falls back to the tag "gb".
        Locale locale = Locale.forLanguageTag(Strings.coalesce((String) p.get("language"), "gb"));
        
        User.AuthType authType;
        
        // valueOf throws on null or unknown names; catching Exception maps both cases to OFF.
        try {
            authType = User.AuthType.valueOf((String) p.get("auth_type"));
        } catch(Exception e) {
            authType = User.AuthType.OFF;
        }

        PasswordService.OTPConfig otpConfig = JsonQ.$((String) p.get("otp_json")).as(PasswordService.OTPConfig.class);

        String username = (String) p.get("username");
        String passwordHash = (String) p.get("password");
        // Unboxing means a null active column throws NullPointerException here.
        boolean enabled = (Boolean) p.get("active");

        return new User(username, passwordHash, enabled, level, locale, "", authType, otpConfig, groups);
    }
    
    
    
    public static User getUserByBarcode(String barcode) throws SQLException {
        
        // Looks up the username by exact barcode match; no row gives an empty Optional.
        String username = SQLBuilder.create()
                            .select("username")
                            .from("users")
                            .where("barcode = %s", barcode)
                            .asString()
                            .orElse(null);
        
        
        // An unknown barcode gives an empty user without a second query.
        if(username == null) return User.empty();
        
        return getUserByUsername(username);
    }
    
    
    
    @Worker
    public static void changeUserPassword(String user, char[] newPassword) throws SQLException, NoSuchAlgorithmException, UnsupportedEncodingException {

        try (Transaction t = SQLBuilder.transaction()) {

            // The new password is hashed with its salt before the update.
            String newHashSalt = PasswordService.createHashSalt(newPassword);

            int i = t.update("users")
                      .value("password", newHashSalt)
                      .where("username=?")
                      .values(user)
                      .execute();
            
            // Exactly one row must change; an unknown user (0 rows) or duplicates throw, and the
            // commit is skipped.
            if(i != 1) {
                throw new SQLException("Password was not changed.");
            }
            
            t.commit();
        }
    }
    
    
    @Worker
    public static void setUserPassword(String user, String hashSalt) throws SQLException {

        try (Transaction t = SQLBuilder.transaction()) {

            int i = t.update("users")
                      .value("password", hashSalt)
                      .where("username=?")
                      .values(user)
                      .execute();
            
            if(i != 1) {
                throw new SQLException("Password was not changed.");
            }
            
            t.commit();
        }
    }

    
    @Worker
    public static void changeOPTConfig(String user, PasswordService.OTPConfig config) throws SQLException, NoSuchAlgorithmException, UnsupportedEncodingException {

        try(Transaction t = SQLBuilder.transaction()) {

            // The OTP config is stored as serialised JSON in otp_json.
            int i = t.update("users")
                      .value("otp_json", JsonQ.serialise(config))
                      .where("username = ?")
                      .values(user)
                      .execute();

            if(i != 1) {
                throw new SQLException("Password was not changed.");
            }
            
            t.commit();
        }
    }

    @Worker
    public static void changeUserPassword(String user, char[] oldPassword, char[] newPassword) throws SQLException, NoSuchAlgorithmException, UnsupportedEncodingException {

        try (Transaction t = SQLBuilder.transaction()) {

            // Reads the stored hash inside the same transaction as the update.
            String oldHashSalt = t.select("password").from("users").where("username = %s", user).asString().orElse(null);

            // A wrong old password fails before any new hash is made.
            if (!PasswordService.checkSaltedHash(oldHashSalt, oldPassword)) { // compare the given old password with the one on the database
                throw new SQLException("Password was not changed");
            }


            String newHashSalt = PasswordService.createHashSalt(newPassword);

            // Matching the old hash as well means a change made between the read and this update
            // leaves 0 rows, which throws.
            int i = t.update("users").value("password", newHashSalt).where("username = %s AND password = %s",user, oldHashSalt).execute();
            if(i != 1) {
                throw new SQLException("Password was not changed.");
            }
            
            t.commit();
        }
    }


    public static boolean isUserActive(String username) throws SQLException {
        
        try (Connection con = MagicConnectionPool.getConnection()) {

            // Delegates to isActiveUser from the base class on a pooled connection that is closed
            // afterwards.
            return isActiveUser(con, username);
        }
    }    
    
    
    @Deprecated
    public static boolean isStrict() {
        // Defaults to false when the property is absent.
        return MagicProperties.getProperty("global.strict_user_management", false);
    }
    

    //-------------------------------------------------------------------------- 
    // List
    
    public static List<Pair<String, String>> getListOfUsers() throws SQLException {
        // Lists active users with grade below 100000, sorted by username, as pairs of username and
        // name.
        return SQLBuilder.create()
                .select("username", "name")
                .from("users")
                .where("active AND grade < 100000")
                .orderBy("username")
                .asList(q -> r -> new Pair.Str(r.getString(1), r.getString(2)));
    }


}
