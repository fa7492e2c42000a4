/*
 * Reads and writes outgoing-mail settings from two sources: rows of the outgoing_mail table, and
 * the global.email.* keys held by MagicProperties. In the table, a row with a null username is a
 * global default for the domain its reply_address ends in, and a row with a username belongs to
 * that user. The row-based lookups merge a global row with a user row by calling override on the
 * global row with the user row. The property getters check the current UserManager user first, but
 * only when isUserSetting finds a non-empty reply address; otherwise they fall back to the global
 * property. getDefaultPreferences and getUserPreferences assemble a MailSettings from those
 * getters, and saveToPreferences writes the same keys back.
 */
package uk.wellarix.mediamagic.common.util.mail;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Transaction;
import uk.wellarix.mediamagic.common.test.FrameWork;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;
import uk.wellarix.mediamagic.user.UserManager;

public class MailSettingsFactory {

    private static final Logger log = MLogger.log(MailSettingsFactory.class);
    /**
     * Table name used by every SQL statement in this class.
     */
    public static final String TABLE = "outgoing_mail";

    /**
     * Inserts a row inside one transaction, taking its id from nextval on the table's id column,
     * and then reads the row back so the caller gets every column as stored, not just the three
     * set here. The commit happens before the read-back, which runs on the same transaction. If
     * the row is not found, RecordNotFoundException is thrown.
     */
    public static MailSettings create(String username) throws SQLException {
        try (Transaction t = SQLBuilder.transaction()) {
            int id = t.nextval(TABLE, "id");

            t.insert(TABLE)
                    .value("id", id)
                    .value("username", username)
                    .value("reply_address", "reply@mail.com")
                    .execute();

            t.commit();

            return t.selectAll()
                    .from(TABLE)
                    .where("id=?")
                    .values(id)
                    .as(MailSettings.class)
                    .orElseThrow(() -> new RecordNotFoundException("id " + id));
        }
    }

    /**
     * Updates the row whose id equals data's id from data's fields, passing 1 to execute as the
     * expected row count. It then re-reads the row on a separate SQLBuilder, so the result
     * reflects what the table holds rather than the object passed in.
     */
    public static MailSettings save(MailSettings data) throws SQLException {

        SQLBuilder.create()
                .update(TABLE)
                .value(data)
                .where("id=?")
                .values(data.getId())
                .execute(1);

        return SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .where("id=?")
                .values(data.getId())
                .as(MailSettings.class)
                .orElseThrow(() -> new RecordNotFoundException("id " + data.getId()));
    }

    /**
     * Deletes the rows whose ids are in the list, binding the whole list to the single IN
     * placeholder and passing ids.size() as the expected count, so each id is meant to match one
     * row. Always returns null.
     */
    public static Void delete(List<Integer> ids) throws SQLException {
        SQLBuilder.create()
                .delete(TABLE)
                .where("id IN (?)")
                .values(ids)
                .execute(ids.size());
        return null;
    }

    /**
     * Returns every row, sorted by username descending and then by id ascending.
     */
    public static List<MailSettings> getAllSettings() throws SQLException {

        List<MailSettings> us = SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .orderBy("username DESC", "id")
                .asList(MailSettings.class);

        return us;
    }

    /**
     * Finds the settings for a user at a domain. The domain is matched case-insensitively as a
     * suffix of reply_address, and a null domain means licence domain 0. Candidates are the user's
     * own rows plus global rows. For example, with a global row 3 and a user row 5 for "bob", both
     * ending in "acme.test", forUser("bob", "acme.test") returns row3.override(row5). A single
     * match is returned as it is.
     */
    public static Optional<MailSettings> forUser(String username, String domain) throws SQLException {

        String myDomain;
        if (domain == null) {
            myDomain = LicenseManager.getDomain(0);
        } else {
            myDomain = domain;
        }

        List<MailSettings> us = SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .where("(username=? OR username IS NULL) AND (reply_address ILIKE ?)")
                .values(username, "%" + myDomain)
                .orderBy("username", "id")
                .asList(MailSettings.class);

        // An empty result for an explicit domain retries once with a null domain, which means
        // licence domain 0. That second call cannot recurse again, because its domain is null, so
        // it ends in Optional.empty().
        if (us.isEmpty()) {

            if (domain != null) {
                return forUser(username, null);
            }

            return Optional.empty();

        } else if (us.size() == 1) {

            return Optional.of(us.get(0));

        } else {

            // With several rows, only the first global row and the first row for this user are
            // used, in username-then-id order. Any other rows for the same user or any other
            // global rows are ignored.
            MailSettings g = us.stream()
                    .filter(m -> m.getUsername() == null)
                    .findFirst()
                    .orElse(null);

            MailSettings u = us.stream()
                    .filter(m -> Strings.equals(m.getUsername(), username))
                    .findFirst()
                    .orElse(null);

            // Both kinds present gives the merge. Only a user row gives that row. Otherwise the
            // global row is returned, and ofNullable yields empty if that is null too.
            if (u != null && g != null) {
                return Optional.of(g.override(u));
            } else if (u != null) {
                return Optional.of(u);
            } else {
                return Optional.ofNullable(g);
            }
        }
    }

    /**
     * Looks up a global row whose reply_address ends with m's domain and returns it merged with m
     * through override. If no row matches, m is returned unchanged. A null domain turns into the
     * pattern "%null" through string concatenation.
     */
    public static MailSettings resolve(MailSettings m) throws SQLException {

        String domain = m.getDomain();

        return SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .where("username IS NULL AND reply_address ILIKE ?")
                .values("%" + domain)
                .as(MailSettings.class)
                .map(s -> s.override(m))
                .orElse(m);

    }

    /**
     * Builds the list of settings a user can pick from: each of the user's rows merged onto the
     * global row of the same domain, followed by every global row unmerged. When licence domain 0
     * is not blank, both lists are first sorted so that rows for that domain come first.
     */
    public static List<MailSettings> getMailSettings(String username) throws SQLException {

        log.info("Fetching email settings for {}", username);

        String domain = LicenseManager.getDomain(0);

        // Puts rows that match the licence domain before rows that don't, and treats two rows with
        // the same match state as equal. List.sort is stable, so rows keep their id order within
        // each group; for example, ids [2(no), 4(yes), 7(yes)] sort to [4, 7, 2].
        Comparator<MailSettings> domainComparator = (MailSettings a, MailSettings b) -> {
            boolean amatch = a.isDomain(domain);
            boolean bmatch = b.isDomain(domain);

            if (amatch == bmatch) {
                return 0;
            }

            if (amatch && !bmatch) {
                return -1;
            }

            return 1;
        };

        List<MailSettings> global = SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .where("username IS NULL")
                .orderBy("id")
                .asList(MailSettings.class);

        if (!Strings.isBlank(domain)) {
            global.sort(domainComparator);
        }

        Map<String, MailSettings> domainMap = new HashMap<>();

        // Only the first global row per domain is kept, which after the sort is the lowest id for
        // that domain. A null domain is a valid HashMap key, so global rows without a domain share
        // one entry.
        for (MailSettings m : global) {
            if (!domainMap.containsKey(m.getDomain())) {
                domainMap.put(m.getDomain(), m);
            }
        }

        List<MailSettings> user = SQLBuilder.create()
                .selectAll()
                .from(TABLE)
                .where("username=?")
                .values(username)
                .orderBy("id")
                .asList(MailSettings.class);

        if (!Strings.isBlank(domain)) {
            user.sort(domainComparator);
        }

        // compute also stores its result back into domainMap. A second user row for the same
        // domain is therefore merged onto the first merged result, not onto the plain global row.
        // If no global row exists for a domain, the user row itself is stored and returned.
        List<MailSettings> userFinal = user.stream()
                .map(u -> domainMap.compute(u.getDomain(), (d, g) -> (g == null) ? u : g.override(u)))
                .collect(Collectors.toList());

        // Merged user entries come first and the raw global rows follow, so a global row can
        // appear both inside a merged entry and on its own.
        ArrayList<MailSettings> settings = new ArrayList<>();
        settings.addAll(userFinal);
        settings.addAll(global);

        return settings;
    }

    /**
     * Builds settings only from the global.email.* properties and never consults the current user.
     * Each missing key takes the default shown here, for example port 25 and security NO.
     */
    public static MailSettings getGlobalInstance() {

        String smtpHost = MagicProperties.getProperty("global.email.smtp_host", "");
        String smtpUser = MagicProperties.getProperty("global.email.smtp_username", "");
        String smtpPass = MagicProperties.getProperty("global.email.smtp_password", "");
        Integer smtpPort = MagicProperties.getProperty("global.email.smtp_port", 25);
        MailSettings.SecureConnection transport = MagicProperties.getProperty("global.email.smtp_security", MailSettings.SecureConnection.NO);
        String signature = MagicProperties.getProperty("global.email.signature", "");
        String reply = MagicProperties.getProperty("global.email.reply_to_address", "");
        Boolean copy = MagicProperties.getProperty("global.email.copy_outgoing", false);

        return new MailSettings(transport, smtpHost, smtpUser, smtpPass, smtpPort,
                reply, signature, copy);
    }

    /**
     * Each value except copy_outgoing comes from the getter of the same name, so it follows that
     * getter's user-then-global fallback. copy_outgoing is always read from the global property.
     */
    public static MailSettings getDefaultPreferences() {

        String smtpHost = MailSettingsFactory.getSMTPHost();
        String smtpUser = MailSettingsFactory.getSMTPUser();
        String smtpPass = MailSettingsFactory.getSMTPPassword();
        Integer smtpPort = MailSettingsFactory.getSMTPPort();
        MailSettings.SecureConnection transport = MailSettingsFactory.getMailTransport();
        String signature = MailSettingsFactory.getSigniture();
        String reply = MailSettingsFactory.getReplyToAddressStr();
        Boolean copy = MagicProperties.getProperty("global.email.copy_outgoing", false);

        return new MailSettings(transport, smtpHost, smtpUser, smtpPass, smtpPort,
                reply, signature, copy);
    }

    /**
     * Assembled in exactly the same way as getDefaultPreferences, through the same fallback
     * getters.
     */
    public static MailSettings getUserPreferences(String user) {

        String smtpHost = MailSettingsFactory.getSMTPHost();
        String smtpUser = MailSettingsFactory.getSMTPUser();
        String smtpPass = MailSettingsFactory.getSMTPPassword();
        Integer smtpPort = MailSettingsFactory.getSMTPPort();
        MailSettings.SecureConnection transport = MailSettingsFactory.getMailTransport();
        String signature = MailSettingsFactory.getSigniture();
        String reply = MailSettingsFactory.getReplyToAddressStr();
        Boolean copy = MagicProperties.getProperty("global.email.copy_outgoing", false);

        return new MailSettings(transport, smtpHost, smtpUser, smtpPass, smtpPort,
                reply, signature, copy);
    }

    /**
     * Sets each global.email.* key, then passes the same nine keys to MagicProperties.save to
     * persist them together. The password is stored as CryptoObject JSON, and a null transport is
     * written as NO.
     */
    public static void saveToPreferences(MailSettings settings, boolean enable) throws SQLException {
        MagicProperties.setProperty("global.email.smtp_enable", enable ? "true" : "false");
        MagicProperties.setProperty("global.email.smtp_host", settings.getSmtpHost());
        MagicProperties.setProperty("global.email.smtp_username", settings.getSmtpUser());

        String pass = CryptoObject.encryptToJson(settings.getSmtpPass());
        MagicProperties.setProperty("global.email.smtp_password", pass);
        MagicProperties.setProperty("global.email.smtp_port", Integer.toString(settings.getSmtpPort()));
        MagicProperties.setProperty("global.email.smtp_security", settings.getTransport() == null
                ? MailSettings.SecureConnection.NO.name() : settings.getTransport().name());
        MagicProperties.setProperty("global.email.signature", settings.getSignature());
        MagicProperties.setProperty("global.email.reply_to_address", settings.getReplyTo());
        MagicProperties.setProperty("global.email.copy_outgoing", Boolean.toString(settings.isCcMail()));
        MagicProperties.save(Arrays.asList(
                "global.email.smtp_enable",
                "global.email.smtp_host",
                "global.email.smtp_username",
                "global.email.smtp_password",
                "global.email.smtp_port",
                "global.email.smtp_security",
                "global.email.signature",
                "global.email.reply_to_address",
                "global.email.copy_outgoing"
        ));
    }

    /**
     * Uses the current user's signature, or the global property when the user has none. It then
     * rewrites the src of every img tag found by IMG_REGEXP. Each src is tried first as an
     * absolute URL and, if that fails, as a classpath resource relative to MailSettings. For
     * example, src="images/logo.png" fails as a URL and resolves through getResource to a jar: or
     * file: URL, whose full external form replaces the src. Other protocols such as http, and
     * values that cannot be resolved, are logged and left unchanged.
     */
    public static String getSigniture() {
        String sig = UserManager.get().getMailSigniture();

        if (sig == null) {
            sig = MagicProperties.getProperty("global.email.signature", "");
        }

        // check for image paths 
        String[][] imgs = Regexp.matchAll(MailUtils.IMG_REGEXP, sig);
        System.out.println(Arrays.deepToString(imgs));
        if (imgs.length > 0) {

            for (String[] img : imgs) {

                // The quoted form is tried first so the quotes are not captured. The unquoted \S*
                // form is the fallback. m[0] is the whole src=... text and m[1] is its value.
                String[] m = Regexp.matchAny("src\\s*=\\s*\"([^\"]*?)\"", img[0]);

                if (m == null) {
                    m = Regexp.matchAny("src\\s*=\\s*(\\S*)", img[0]);
                }

                if (m != null) {

                    URL url;

                    try {
                        url = new URL(m[1]);
                    } catch (Exception e1) {
                        url = MailSettings.class.getResource(m[1]);
                    }

                    if (url == null) {
                        log.warn("Unable to find Image {}", m[1]);
                    } else {

                        if ("file".equals(url.getProtocol())) {
                            // String.replace changes every occurrence of this exact tag, so
                            // identical img tags are rewritten in one pass.
                            String newImage = img[0].replace(m[0], "src=\"" + url.toExternalForm() + "\"");
                            sig = sig.replace(img[0], newImage);

                        } else if ("jar".equals(url.getProtocol())) {

                            String newImage = img[0].replace(m[0], "src=\"" + url.toExternalForm() + "\"");
                            sig = sig.replace(img[0], newImage);

                        } else {
                            log.warn("Unknown protocol " + url.getProtocol());
                        }
                    }
                } else {
                    log.warn("Unable to find Image {}", img[0]);
                }
            }
        }

        return sig;
    }

    /**
     * Parses the fallback reply address. An address that InternetAddress rejects is logged and
     * gives null.
     */
    static InternetAddress getReplyToAddress() {
        String address = MailSettingsFactory.getReplyToAddressStr();
        try {
            return new InternetAddress(address);
        } catch (AddressException e) {
            log.error(MLogger.formatException(e));

            return null;
        }
    }

    /**
     * Returns the user's reply address when isUserSetting is true. Otherwise it returns the global
     * property, which is null when that key is unset.
     */
    static String getReplyToAddressStr() {

        if (MailSettingsFactory.isUserSetting()) {
            String address = UserManager.get().getReplyAddress();

            if (address != null) {
                return address;
            }
        }

        return MagicProperties.getProperty("global.email.reply_to_address", (String) null);
    }

    /**
     * Resolves in order: the user's port, then the global property, then 25.
     */
    static Integer getSMTPPort() {
        if (MailSettingsFactory.isUserSetting()) {
            Integer out = UserManager.get().getSMTPPort();

            if (out != null) {
                return out;
            }
        }

        Integer out = MagicProperties.getProperty("global.email.smtp_port", (Integer) null);

        if (out == null) {
            return 25;
        }

        return out;
    }

    static String getSMTPPassword() {

        if (MailSettingsFactory.isUserSetting()) {
            String out = UserManager.get().getSMTPPass();

            if (out != null) {
                return out;
            }
        }

        return MagicProperties.getProperty("global.email.smtp_password", (String) null);
    }

    static String getSMTPUser() {

        if (MailSettingsFactory.isUserSetting()) {
            String out = UserManager.get().getSMTPUser();

            if (out != null) {
                return out;
            }
        }

        return MagicProperties.getProperty("global.email.smtp_username", (String) null);
    }

    /**
     * The user's host is only considered when the user has a reply address, because isUserSetting
     * checks that field rather than the host. A user with a host but no reply address therefore
     * gets the global host.
     */
    static String getSMTPHost() {

        if (MailSettingsFactory.isUserSetting()) {
            String out = UserManager.get().getSMTPHost();

            if (out != null) {
                return out;
            }
        }

        return MagicProperties.getProperty("global.email.smtp_host", (String) null);
    }

    /**
     * Both null and INHERIT fall through to the global setting, which defaults to NO.
     */
    static MailSettings.SecureConnection getMailTransport() {

        MailSettings.SecureConnection smtpSecure = null;

        if (MailSettingsFactory.isUserSetting()) {
            smtpSecure = UserManager.get().getSMTPSecurity();
        }

        if (smtpSecure == null || smtpSecure == MailSettings.SecureConnection.INHERIT) {
            smtpSecure = MagicProperties.getProperty("global.email.smtp_security", MailSettings.SecureConnection.NO);
        }

        return smtpSecure;
    }

    /**
     * Resolved the same way as getMailTransport, and true only when the result is SSL.
     */
    static boolean isSSLRequired() {

        MailSettings.SecureConnection smtpSecure = null;

        if (MailSettingsFactory.isUserSetting()) {
            smtpSecure = UserManager.get().getSMTPSecurity();
        }

        if (smtpSecure == null || smtpSecure == MailSettings.SecureConnection.INHERIT) {
            smtpSecure = MagicProperties.getProperty("global.email.smtp_security", MailSettings.SecureConnection.NO);
        }

        return (smtpSecure == MailSettings.SecureConnection.SSL);
    }

    /**
     * Resolved the same way as getMailTransport, and true only when the result is TLS.
     */
    static boolean isTLSRequired() {

        MailSettings.SecureConnection smtpSecure = null;

        if (MailSettingsFactory.isUserSetting()) {
            smtpSecure = UserManager.get().getSMTPSecurity();
        }

        if (smtpSecure == null || smtpSecure == MailSettings.SecureConnection.INHERIT) {
            smtpSecure = MagicProperties.getProperty("global.email.smtp_security", MailSettings.SecureConnection.NO);
        }

        return (smtpSecure == MailSettings.SecureConnection.TLS);
    }

    /**
     * Defaults to false when the key is absent. saveToPreferences sets it from its enable
     * argument.
     */
    public static boolean isSMTPEnabled() {
        boolean smtpEnabled = MagicProperties.getProperty("global.email.smtp_enable", false);

        return smtpEnabled;
    }

    /**
     * User-level values are used only when the current user has a non-empty reply address; an
     * empty string counts the same as null.
     */
    static boolean isUserSetting() {
        String out = UserManager.get().getReplyAddress();

        return (out != null && out.length() > 0);
    }

    /**
     * True only for a non-empty SMTP host on the current user.
     */
    static boolean isUserHostSetting() {
        String out = UserManager.get().getSMTPHost();

        return (out != null && out.length() > 0);
    }

    /**
     * Manual run: starts the framework without a frame, then prints the forUser results for
     * several user and domain pairs. After that it prints the resolved result of the last lookup
     * and the getMailSettings list for one user, then exits the JVM.
     */
    public static final void main(String... args) throws Exception {

        FrameWork.startNoFrame("automagic_abm");

        MailSettings m;

        m = forUser("USR_A", "customer-mail.example").orElse(null);
        System.out.println("\n*********************\n\n" + m);

        m = forUser("USR_B", "customer-mail.example").orElse(null);
        System.out.println("\n*********************\n\n" + m);

        m = forUser("USR_C", "customer-mail.example").orElse(null);
        System.out.println("\n*********************\n\n" + m);

        m = forUser("USR_C", "sjklf").orElse(null);
        System.out.println("\n*********************\n\n" + m);

        m = forUser("ROOT", LicenseManager.getDomain(1)).orElse(null);
        System.out.println("\n*********************\n\n" + m);

        m = resolve(m);
        System.out.println("\n*********************\n\n" + m);

        List<MailSettings> lm = getMailSettings("USR_A");
        System.out.println("\n*********************\n\n" + lm.toString());

        System.exit(0);
    }
}
