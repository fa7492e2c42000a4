/*
 * Reads and writes rows of the outgoing_mail table as MailSettings and chooses which row applies
 * to a user and mail domain. forUser, resolve and getMailSettings all lay a user's row over the
 * global (null-username) row for the same reply-address domain through MailSettings.override. When
 * no domain is given, the domain comes from LicenseManager.getDomain(0). A second, static set of
 * getters takes SMTP values from the current UserManager user when that user has a reply address,
 * and otherwise from MagicProperties keys under global.email. getSigniture rewrites image sources
 * in the signature HTML to absolute URLs.
 */
package uk.wellarix.mediamagic.common.util.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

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

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseManager;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Transaction;
import uk.wellarix.mediamagic.common.test.FrameWork;
import uk.wellarix.mediamagic.common.util.mail.MailSettings.SecureConnection;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;
import uk.wellarix.mediamagic.user.UserManager;

public class MailSettingsFactory {

	private static final Logger log = MLogger.log(MailSettingsFactory.class);

	public static final String TABLE = "outgoing_mail";

	/**
	 * Inserts and commits a new row inside one transaction, then reads it back by the id taken
	 * from nextval. A null username makes a global row set to TLS; any other username gets INHERIT
	 * so that it follows the global row. The read-back throws RecordNotFoundException if the row
	 * is absent.
	 */
	public static MailSettings create(String username) throws SQLException {
		try (Transaction t = SQLBuilder.transaction()) {
			int id = t.nextval(TABLE, "id");
			t.insert(TABLE)
					.value("id", id)
					.value("username", username)
					.value("smtp_security", username == null ? SecureConnection.TLS : SecureConnection.INHERIT)
					.value("reply_address", "reply@mail.test")
					.execute();

			t.commit();
			return t.selectAll().from(TABLE).where("id=?").values(id).as(MailSettings.class).orElseThrow(() -> new RecordNotFoundException("id " + id));
		}
	}
	/**
	 * value(data) writes the fields of data into the row whose id matches data.getId(). The row is
	 * then read back, and RecordNotFoundException is thrown if no row has that id.
	 */
	public static MailSettings save(MailSettings data) throws SQLException {
		SQLBuilder.create()
			.update(TABLE)
			.value(data)
			.where("id=?")
			.values(data.getId())
			.execute(1);

		return SQLBuilder.create()
				.selectAll().from(TABLE).where("id=?").values(data.getId()).as(MailSettings.class).orElseThrow(() -> new RecordNotFoundException("id " + data.getId()));
	}

	/**
	 * Deletes every listed id in one statement and passes ids.size() to execute.
	 */
	public static Void delete(List<Integer> ids) throws SQLException {
		SQLBuilder.create()
				.delete(TABLE)
				.where("id IN (?)").values(ids)
				.execute(ids.size());
		return null;
	}


	/**
	 * NULLS LAST puts user rows before global rows; within each group, rows sort by priority and
	 * then by id.
	 */
	public static List<MailSettings> getAllSettings() throws SQLException {

		return SQLBuilder.create().selectAll().from(TABLE)
				.orderBy("username ASC NULLS LAST", "priority", "id")
				.asList(MailSettings.class);
	}

	/**
	 * Rows qualify when their username matches or is null, and their reply address ends with the
	 * domain; ILIKE matches without regard to case.
	 */
	public static Optional<MailSettings> forUser(String username, String domain) throws SQLException {
		String myDomain;
		if(domain == null) {
			myDomain = LicenseManager.getDomain(0);
		} else {
			myDomain = domain;
		}
		List<MailSettings> us = SQLBuilder.create().selectAll().from(TABLE)
				.where("(username=? OR username IS NULL) AND (reply_address ILIKE ?)").values(username, "%" + myDomain)
				.orderBy("username", "priority", "id")
				.asList(MailSettings.class);
		// When an explicit domain finds nothing, the lookup is retried once with a null domain,
		// which uses the license domain. The retry cannot recurse again because its domain is
		// null.
		if (us.isEmpty()) {
			if(domain != null) 
				return forUser(username, null);
			return Optional.empty();
		}
		if (us.size() == 1)
			return Optional.of(us.get(0));
		// g is the first global row and u is the first row for this user, both in query order.
		// When both exist, the result is g overridden by u; otherwise whichever one exists is
		// returned.
		MailSettings g = us.stream().filter(m -> m.getUsername() == null).findFirst().orElse(null);
		MailSettings u = us.stream().filter(m -> Strings.equals(m.getUsername(), username)).findFirst().orElse(null);
		if (u != null && g != null)
			return Optional.of(g.override(u));
		if (u != null) {
			return Optional.of(u);
		}
		return Optional.ofNullable(g);
	}

	/**
	 * Finds the global row whose reply address ends in m's domain and lays m over it. When no such
	 * row exists, m is returned unchanged.
	 */
	public static MailSettings resolve(MailSettings m) throws SQLException {
		String domain = m.getDomain();
		return SQLBuilder.create().selectAll().from(TABLE).where("username IS NULL AND reply_address ILIKE ?").values("%"+domain).as(MailSettings.class).map(s -> s.override(m)).orElse(m);

	}

	/**
	 * Returns this user's rows, each merged over its domain's global row, followed by all global
	 * rows unmerged. Both lists are ordered before merging.
	 */
	public static List<MailSettings> getMailSettings(String username) throws SQLException {
		log.info("Fetching email settings for {}", username);
		String domain = LicenseManager.getDomain(0);

		// Orders rows whose domain is contained in the license domain ahead of the others; two
		// matches or two non-matches compare equal, so the sort leaves their prior order.
		Comparator<MailSettings> domainComparator = (a,b) -> {
			boolean amatch = a.isDomain(domain);
			boolean bmatch = b.isDomain(domain);
			if(amatch == bmatch)
				return 0;
			if(amatch && !bmatch)
				return -1;
			return 1;
		};
		//Get all Global settings
		List<MailSettings> global = SQLBuilder.create()
				.selectAll().from(TABLE)
				.where("username IS NULL")
				.orderBy("priority", "id")
				.asList(MailSettings.class);
		if(!Strings.isBlank(domain)) {
			global.sort(domainComparator);
		}
		
		//Map each domain to its first global setting
		Map<String, MailSettings> domainMap = new HashMap<>(); 
		// Only the first global row seen for a domain is kept, so after sorting, the lowest
		// priority and then id wins for that domain.
		for(MailSettings m : global) {
			if(!domainMap.containsKey(m.getDomain())) {
				domainMap.put(m.getDomain(), m);
			}
		}
		
		List<MailSettings> user = SQLBuilder.create()
				.selectAll().from(TABLE)
				.where("username=?")
				.values(username)
				.orderBy("id")
				.asList(MailSettings.class);
		if(!Strings.isBlank(domain)) {
			user.sort(domainComparator);
		}
		
		//Merge each user setting over the global setting for its domain
		List<MailSettings> userFinal = user.stream()
		.map(u -> { MailSettings g = domainMap.get(u.getDomain()); return g == null ? u : g.override(u); })
		.collect(Collectors.toList());
		
		ArrayList<MailSettings> settings = new ArrayList<>();
		settings.addAll(userFinal);
		settings.addAll(global);
		return settings;
	}

	/**
	 * Runs getMailSettings with a null username, so the global rows make up the tail of the
	 * result.
	 */
	public static List<MailSettings> getGlobalInstance() throws SQLException {
		return getMailSettings(null);
	}

	/**
	 * Uses the user's signature, or the global.email.signature property (empty when unset) if the
	 * user has none. img[0] is treated as the whole tag and m[1] as the captured source.
	 */
	public static String getSigniture() {
		String sig = UserManager.get().getMailSigniture();
		if (sig == null) {
			sig = MagicProperties.getProperty("global.email.signature", "");
		}
		String[][] imgs = Regexp.matchAll(
				"</?img(?:(?:\\s+\\w+(?:\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", sig);
		System.out.println(Arrays.deepToString(imgs));
		if (imgs.length > 0) {
			for (String[] img : imgs) {
				// A double-quoted src is tried first, then an unquoted one.
				String[] m = Regexp.matchAny("src\\s*=\\s*\"([^\"]*?)\"", img[0]);
				if (m == null)
					m = Regexp.matchAny("src\\s*=\\s*(\\S*)", img[0]);
				if (m != null) {
					URL url;
					try {
						// A source that is not a URL is looked up as a classpath resource relative
						// to MailSettings. For example, src="logo.png" becomes
						// src="file:/…/logo.png" when the resource lies on disk, or a jar: URL
						// when it lies in an archive.
						url = new URL(m[1]);
					} catch (Exception e1) {
						// not a URL, probably a relative file name
						url = MailSettings.class.getResource(m[1]);
					}
					if (url == null) {
						log.warn("Unable to find Image {}", m[1]);
					} else {
						if ("file".equals(url.getProtocol())) {
							String newImage = img[0].replace(m[0], "src=\"" + url.toExternalForm() + "\"");
							// String.replace swaps every identical copy of the tag in the
							// signature, not only the first.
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
	 * Returns null after logging when the address cannot be parsed.
	 */
	static InternetAddress getReplyToAddress() {
		String address = getReplyToAddressStr();

		try {
			return new InternetAddress(address);
		} catch (AddressException e) {
			log.error(MLogger.formatException(e));
			return null;
		}

	}

	/**
	 * Each static getter below prefers the current user's value when isUserSetting is true and
	 * that value is non-null, and otherwise reads the global.email property.
	 */
	static String getReplyToAddressStr() {
		if (isUserSetting()) {
			String address = UserManager.get().getReplyAddress();
			if (address != null) {
				return address;
			}
		}
		return MagicProperties.getProperty("global.email.reply_to_address", (String) null);
	}

	static Integer getSMTPPort() {
		if (isUserSetting()) {
			Integer out = UserManager.get().getSMTPPort();
			if (out != null) {
				return out;
			}
		}
		Integer out = MagicProperties.getProperty("global.email.smtp_port", (Integer) null);
		if (out == null) {
			// With neither a user port nor a property, the port defaults to 25.
			return 25;
		}
		return out;
	}

	static String getSMTPPassword() {
		if (isUserSetting()) {
			String out = UserManager.get().getSMTPPass();
			if (out != null) {
				return out;
			}
		}

		return MagicProperties.getProperty("global.email.smtp_password", (String) null);
	}

	static String getSMTPUser() {
		if (isUserSetting()) {
			String out = UserManager.get().getSMTPUser();
			if (out != null) {
				return out;
			}
		}
		return MagicProperties.getProperty("global.email.smtp_username", (String) null);
	}

	static String getSMTPHost() {
		if (isUserSetting()) {
			String out = UserManager.get().getSMTPHost();
			if (out != null) {
				return out;
			}
		}

		return MagicProperties.getProperty("global.email.smtp_host", (String) null);
	}

	static SecureConnection getMailTransport() {
		SecureConnection smtpSecure = null;
		if (isUserSetting()) {
			smtpSecure = UserManager.get().getSMTPSecurity();
		}
		// A null or INHERIT user mode falls back to the property, which defaults to NO.
		if ((smtpSecure == null) || (smtpSecure == SecureConnection.INHERIT))
			smtpSecure = MagicProperties.getProperty("global.email.smtp_security", SecureConnection.NO);
		return smtpSecure;
	}

	static boolean isSSLRequired() {
		SecureConnection smtpSecure = null;
		if (isUserSetting()) {
			smtpSecure = UserManager.get().getSMTPSecurity();
		}
		if ((smtpSecure == null) || (smtpSecure == SecureConnection.INHERIT))
			smtpSecure = MagicProperties.getProperty("global.email.smtp_security", SecureConnection.NO);
		// Only SSL counts here; SSL_TLSv1 returns false, just as isTLSRequired below accepts only
		// TLS.
		return (smtpSecure == SecureConnection.SSL);
	}

	static boolean isTLSRequired() {
		SecureConnection smtpSecure = null;
		if (isUserSetting()) {
			smtpSecure = UserManager.get().getSMTPSecurity();
		}
		if ((smtpSecure == null) || (smtpSecure == SecureConnection.INHERIT))
			smtpSecure = MagicProperties.getProperty("global.email.smtp_security", SecureConnection.NO);
		return (smtpSecure == SecureConnection.TLS);
	}

	public static boolean isSMTPEnabled() {
		return MagicProperties.getProperty("global.email.smtp_enable", false);
	}

	/**
	 * A user's own SMTP values apply only when that user has a non-empty reply address.
	 */
	static boolean isUserSetting() {
		String out = UserManager.get().getReplyAddress();
		return out != null && out.length() > 0;
	}

	static boolean isUserHostSetting() {
		String out = UserManager.get().getSMTPHost();
		return out != null && out.length() > 0;
	}

	/**
	 * Starts FrameWork under a named setup, then prints the results of forUser for several users
	 * and domains, of resolve, and of getMailSettings before exiting.
	 */
	public static final void main(String...args) throws Exception {

		FrameWork.startNoFrame("automagic_demo");

		
		MailSettings ms = forUser("USR1", "customer.example").orElse(null);
		System.out.println("\n*********************\n\n" + ms);
		ms = forUser("USR2", "customer.example").orElse(null);
		System.out.println("\n*********************\n\n" + ms);

		ms = forUser("USR3", "customer.example").orElse(null);
		System.out.println("\n*********************\n\n" + ms);

		ms = forUser("USR3", "sjklf").orElse(null);
		System.out.println("\n*********************\n\n" + ms);
		
		ms = forUser("ROOT", LicenseManager.getDomain(1)).orElse(null);
		System.out.println("\n*********************\n\n" + ms);
		ms = resolve(ms);
		System.out.println("\n*********************\n\n" + ms);
		
				List<MailSettings> lms = getMailSettings("USR1");
				System.out.println("\n*********************\n\n" + lms.toString()); 

		System.exit(0);

	}

}
