/*
 * Looks up, checks and issues authentication tokens kept in the auth_tokens table. getAuthorized
 * fetches a row through get, turns down expired tokens and tokens whose username no longer matches
 * a user, and attaches the loaded User to the returned AuthToken. create makes a fresh random
 * token and, in one transaction, deletes any earlier token for the same username and type before
 * inserting the new one.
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
	private static final Logger log = MLogger.log(AuthTokenQuery.class);
	public static final String TABLE_NAME = "auth_tokens";
	
	public enum TokenType {
		API,
		DASHBOARD,
		USER
	}
	
	/**
	 * Returns empty in three logged cases: no row matches, the token has expired, or its user
	 * cannot be found.
	 */
	public static Optional<AuthToken> getAuthorized(String token) throws SQLException {
		Optional<AuthToken> auth = get(token);
		
		if (auth.isPresent()) {
			if (auth.get().isExpired()) {
				log.info("Token expired {}", token);
				return Optional.empty();
			}
			
			String username = auth.get().username;
			
			User user = UserManager.getUserByUsername(auth.get().getUsername());
			
			// getUserByUsername returns an empty User rather than null when no users row matches,
			// so emptiness is the not-found test.
			if (user.isEmpty()) {
				log.info("User {} not found", username);
				return Optional.empty();	
			}

			auth.get().setUser(user);
			return auth;
		} else {
			log.info("Unable to find Auth token {}", token);
			return Optional.empty();
		}
	
	}
	
	public static Optional<AuthToken> get(String token) throws SQLException {
		return SQLBuilder.create()
				.select(AuthToken.class)
				.from(TABLE_NAME)
				.where("token=?")
				.values(token)
				.as(AuthToken.class);
	}
	
	public static AuthToken create(String username, TokenType type, LocalDateTime expires) throws SQLException {
		String token = CryptoUtil.generateNewToken();
		
		AuthToken authToken = new AuthToken();
		authToken.setUsername(username);
		authToken.setType(type);
		authToken.setExpires(expires);
		authToken.setToken(token);
		
		// The delete and the insert are committed together by t.commit, so the old and new tokens
		// for a username and type are replaced as one step.
		try (Transaction t = SQLBuilder.transaction()) {
			t.delete(TABLE_NAME)
				.where("username=? AND type=?")
				.values(username, type)
				.execute();
			
			t.insert(TABLE_NAME)
				.value(authToken)
				.execute();
			
			t.commit();
		}
		
		return authToken;
	}
	
	private AuthTokenQuery() {}

	public static final class AuthToken {
		@Column("token")
		String token;

		@Column("username")
		String username;
		
		@Column("type")
		TokenType type;
		
		@Column("expires")
		LocalDateTime expires;
		
		private User user;
		
		public String getToken() {
			return token;
		}
		void setToken(String token) {
			this.token = token;
		}
		public String getUsername() {
			return username;
		}
		void setUsername(String username) {
			this.username = username;
		}
		public TokenType getType() {
			return type;
		}
		void setType(TokenType type) {
			this.type = type;
		}
		public LocalDateTime getExpires() {
			return expires;
		}
		void setExpires(LocalDateTime expires) {
			this.expires = expires;
		}
		
		/**
		 * A null expiry never expires. With expires at 10:00, a check at 10:01 is expired, but a
		 * check at exactly 10:00 is not, because isAfter is strict.
		 */
		public boolean isExpired() {
			if (expires == null)
				return false;
			
			return LocalDateTime.now().isAfter(expires);
		}
		
		public User getUser() {
			return user;
		}
		void setUser(User user) {
			this.user = user;
		}
	}
}
