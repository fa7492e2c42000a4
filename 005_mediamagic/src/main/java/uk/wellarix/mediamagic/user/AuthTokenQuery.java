/*
 * Static helpers over the auth_tokens table, built with SQLBuilder, with AuthToken as the row
 * object. getAuthorized chains a lookup by series, an expiry check against the JVM clock and a
 * user lookup, and attaches the user before returning the token. The create variants replace the
 * user's tokens of the same type inside one transaction, so each user is left with one token per
 * type. update and updateWithExpiry change an existing series in place.
 */
package uk.wellarix.mediamagic.user;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Optional;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.CryptoUtil;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Transaction;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.User;

public class AuthTokenQuery {
	private static final Logger	log				= MLogger.log(AuthTokenQuery.class);

	public static final String	TABLE_NAME		= "auth_tokens";

	/**
	 * Stored in the type column; together with username it picks which tokens a create or
	 * deleteByUsername replaces.
	 */
	public static enum TokenType {
		API, DASHBOARD, USER
	};

	/**
	 * Check that the token for the series is valid and not expired, and return
	 * it with its user set if it is
	 * 
	 * @param series
	 * @return
	 * @throws SQLException
	 */
	public static Optional<AuthToken> getAuthorized(String series) throws SQLException {
		Optional<AuthToken> auth = get(series);
		if (auth.isPresent()) {
			// An expired row is only rejected here, not deleted.
			if (auth.get().isExpired()) {
				log.info("Token expired {}", series);
				return Optional.empty();
			}

			String username = auth.get().username;

			User user = UserManager.getUserByUsername(auth.get().getUsername());

			// A User that reports isEmpty is treated the same as one that was not found.
			if (user.isEmpty()) {
				log.info("User {} not found", username);
				return Optional.empty();
			}

			// The user is set on the same instance the Optional holds, so the returned Optional
			// carries it.
			auth.get().setUser(user);

			return auth;

		} else {
			log.info("Unable to find token for series {}", series);
			return Optional.empty();
		}
	}

	/**
	 * Removes every token of this type for the user and leaves tokens of other types alone.
	 */
	public static void deleteByUsername(String username, TokenType type) throws SQLException {
		SQLBuilder.create().delete(TABLE_NAME).where("username=? and type=?").values(username, type).execute();
	}

	public static Optional<AuthToken> get(String series) throws SQLException {
		return SQLBuilder.create()
				.select(AuthToken.class)
				.from(TABLE_NAME)
				.where("series=?")
				.values(series)
				.as(AuthToken.class);
	}

	/**
	 * The expiry is the caller's value, and lastUsed comes from the JVM clock. Delete and insert
	 * run immediately, one after the other, within the transaction.
	 */
	public static AuthToken create(String username, String token, String series, TokenType type,
			java.time.LocalDateTime expires)
					throws SQLException {

		AuthToken authToken = new AuthToken();
		authToken.setUsername(username);
		authToken.setType(type);
		authToken.setToken(token);
		authToken.setExpires(expires);
		authToken.setSeries(series);
		authToken.setLastUsed(java.time.LocalDateTime.now());

		// commit is reached only if both statements succeed, so an exception leaves the
		// transaction closed without a commit.
		try (Transaction t = SQLBuilder.transaction()) {

			t.delete(TABLE_NAME)
					.where("username=? AND type=?").values(username, type).execute();

			t.insert(TABLE_NAME).value(authToken).execute();
			t.commit();

		}
		return authToken;
	}

	/**
	 * The delete also clears any row that already uses this series and every expired row, so the
	 * insert cannot meet a stale row. The update must come after the insert so that it finds the
	 * new row. In the database, expires and last_used end up on the database clock (ttl 3600 gives
	 * now() plus 3600 seconds). The returned object keeps the JVM-computed values, which can
	 * differ slightly.
	 */
	public static AuthToken create(String username, String token, String series, TokenType type,
			int timeToLiveInSeconds)
					throws SQLException {

		AuthToken authToken = new AuthToken();
		authToken.setUsername(username);
		authToken.setType(type);
		authToken.setToken(token);
		authToken.setExpires(java.time.LocalDateTime.now().plusSeconds(timeToLiveInSeconds));
		authToken.setSeries(series);
		authToken.setLastUsed(java.time.LocalDateTime.now());

		try (Transaction t = SQLBuilder.transaction()) {

			// delete other tokens
			t.delete(TABLE_NAME)
					.where("(username=? AND type=?) OR (series=?) OR (expires < now())")
					.values(username, type, series)
					.batch();

			// create the new one with an short expiry
			t.insert(TABLE_NAME).value(authToken).batch();

			// update the short expiry to the correct one.
			t.update(TABLE_NAME)
					.valueExpression("expires", "now() + '? seconds'::INTERVAL", timeToLiveInSeconds)
					.valueExpression("last_used", "now()")
					.where("series=?")
					.values(series)
					.batch();
			// Sends the three queued statements in the order they were added, then commits.
			t.executeBatch();
			t.commit();

		}
		return authToken;
	}

	/**
	 * Updates, the token and last used date for a series
	 * 
	 * @param series
	 * @param token
	 * @param lastUsed
	 * @throws SQLException
	 */
	public static void update(String series, String token, java.time.LocalDateTime lastUsed) throws SQLException {
		// Expiry is left unchanged; lastUsed is whatever the caller passes.
		SQLBuilder.create()
				.update(TABLE_NAME)
				.value("token", token)
				.value("last_used", lastUsed)
				.where("series=?")
				.values(series)
				.execute(1);

	}

	/**
	 * Updates, the token, expiry and last used date for a series
	 * 
	 * @param series
	 * @param token
	 * @param lastUsed
	 * @param timeToLiveInSeconds
	 * @throws SQLException
	 */
	public static void updateWithExpiry(String series, String token, java.time.LocalDateTime lastUsed,
			int timeToLiveInSeconds) throws SQLException {
		// The new expiry counts from the database's now(), while last_used takes the caller's
		// value.
		SQLBuilder.create()
				.update(TABLE_NAME)
				.value("token", token)
				.valueExpression("expires", "now() + '? seconds'::INTERVAL", timeToLiveInSeconds)
				.value("last_used", lastUsed)
				.where("series=?")
				.values(series)
				.execute(1);

	}

	/**
	 * Generates the token itself and uses it as the series too, so both are equal. lastUsed is
	 * never set and stays null.
	 */
	@Deprecated
	public static AuthToken create(String username, TokenType type, java.time.LocalDateTime expires)
			throws SQLException {

		String token = CryptoUtil.generateNewToken();

		AuthToken authToken = new AuthToken();
		authToken.setUsername(username);
		authToken.setType(type);
		authToken.setExpires(expires);
		authToken.setToken(token);
		authToken.setSeries(token);

		try (Transaction t = SQLBuilder.transaction()) {

			t.delete(TABLE_NAME)
					.where("username=? AND type=?").values(username, type).execute();

			t.insert(TABLE_NAME).value(authToken).execute();
			t.commit();

		}
		return authToken;
	}

	/**
	 * Only static members, so instances are not needed.
	 */
	private AuthTokenQuery() {

	}

	/**
	 * This is the object returned by the query
	 */
	public static final class AuthToken {

		/**
		 * Series is a unique identifier for a given authentication.
		 */
		@Column("series")
		String							series;

		/**
		 * Fields are package-private so AuthTokenQuery can read them directly, as getAuthorized
		 * does with username.
		 */
		@Column("token")
		String							token;

		@Column("username")
		String							username;

		@Column("type")
		AuthTokenQuery.TokenType		type;

		@Column("expires")
		java.time.LocalDateTime	expires;

		@Column("last_used")
		java.time.LocalDateTime	lastUsed;

		private User					user;

		public AuthToken() {

		}

		public String getToken() {
			return token;
		}

		void setToken(String token) {
			this.token = token;
		}

		public String getSeries() {
			return series;
		}

		public void setSeries(String series) {
			this.series = series;
		}

		public String getUsername() {
			return username;
		}

		void setUsername(String username) {
			this.username = username;
		}

		public AuthTokenQuery.TokenType getType() {
			return type;
		}

		void setType(AuthTokenQuery.TokenType type) {
			this.type = type;
		}

		public java.time.LocalDateTime getExpires() {
			return expires;
		}

		void setExpires(java.time.LocalDateTime expires) {
			this.expires = expires;
		}

		/**
		 * A null expiry never expires. Otherwise the token counts as expired once the JVM clock is
		 * strictly past expires, so a token expiring at 12:00 is still valid at exactly 12:00.
		 */
		public boolean isExpired() {
			if (expires == null) {
				return false;
			}

			return java.time.LocalDateTime.now().isAfter(expires);
		}

		public User getUser() {
			return user;
		}

		void setUser(User user) {
			this.user = user;
		}

		public java.time.LocalDateTime getLastUsed() {
			return lastUsed;
		}

		public void setLastUsed(java.time.LocalDateTime lastUsed) {
			this.lastUsed = lastUsed;
		}

	}

}
