/*
 * Tests AuthTokenQuery, which stores a token per session id for a user and a token type. Tokens
 * are created with either an expiry time or a number of seconds to live, found with get (any
 * stored token) or getAuthorized (unexpired and for a user the lookup accepts), updated, and
 * deleted by user and type. A new USER or DASHBOARD token for a user removes that user's earlier
 * token of the same type, while other types and other users keep theirs.
 */
package uk.wellarix.mediamagic.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.user.AuthTokenQuery.AuthToken;
import uk.wellarix.mediamagic.user.AuthTokenQuery.TokenType;

class AuthTokenQueryTest {

    @BeforeAll
    static void users() throws Exception {
        TestDatabase.start();
        // onConflictDoNothing lets reruns insert the user without failing on the existing row.
        SQLBuilder.create().insert("users").value("username", "DEMO_TOK").onConflictDoNothing().execute();
    }

    @Test
    void createUpdateDelete() throws Exception {
        AuthTokenQuery.create("DEMO_TOK", "tok1", "demo-s1", TokenType.USER, LocalDateTime.now().plusHours(1));
        AuthTokenQuery.create("DEMO_TOK", "tokA", "demo-sA", TokenType.API, LocalDateTime.now().plusHours(1));
        // getAuthorized returns the token together with its user.
        AuthToken a = AuthTokenQuery.getAuthorized("demo-s1").get();
        assertEquals("tok1", a.getToken());
        assertEquals(TokenType.USER, a.getType());
        assertEquals("DEMO_TOK", a.getUser().getUsername());

        AuthTokenQuery.create("DEMO_TOK", "tok2", "demo-s2", TokenType.USER, LocalDateTime.now().plusHours(1));
        // The second USER token for the same user removes the first session's token.
        assertFalse(AuthTokenQuery.get("demo-s1").isPresent());
        AuthTokenQuery.update("demo-s2", "tok3", LocalDateTime.now());
        assertEquals("tok3", AuthTokenQuery.get("demo-s2").get().getToken());

        // Deleting by user and type USER removes only USER tokens, so the API token survives.
        AuthTokenQuery.deleteByUsername("DEMO_TOK", TokenType.USER);
        assertFalse(AuthTokenQuery.get("demo-s2").isPresent());
        assertEquals("tokA", AuthTokenQuery.get("demo-sA").get().getToken());
    }

    @Test
    void timeToLiveAndExpiry() throws Exception {
        // This overload takes the time to live in seconds.
        AuthTokenQuery.create("DEMO_TOK", "tok1", "demo-t1", TokenType.DASHBOARD, 3600);
        assertFalse(AuthTokenQuery.create("DEMO_TOK", "tok2", "demo-t2", TokenType.DASHBOARD, 3600).isExpired());
        assertFalse(AuthTokenQuery.get("demo-t1").isPresent());
        AuthToken t = AuthTokenQuery.getAuthorized("demo-t2").get();
        // The seconds left until expiry must lie between 3500 and 3600, which allows for time
        // spent in the test.
        long ttl = Duration.between(LocalDateTime.now(), t.getExpires()).toSeconds();
        assertTrue(ttl > 3500 && ttl <= 3600, "ttl " + ttl);

        // A negative number of seconds puts the expiry in the past. get still finds the token but
        // getAuthorized does not.
        AuthTokenQuery.updateWithExpiry("demo-t2", "tok3", LocalDateTime.now(), -60);
        assertEquals("tok3", AuthTokenQuery.get("demo-t2").get().getToken());
        assertFalse(AuthTokenQuery.getAuthorized("demo-t2").isPresent());

        // The user DEMO_TOK_GONE is not inserted by this class. Its token is stored, but
        // getAuthorized rejects it.
        AuthTokenQuery.create("DEMO_TOK_GONE", "tok4", "demo-t4", TokenType.DASHBOARD, 3600);
        assertTrue(AuthTokenQuery.get("demo-t4").isPresent());
        assertFalse(AuthTokenQuery.getAuthorized("demo-t4").isPresent());
    }

    @Test
    void newTokenKeepsOtherUsersTokens() throws Exception {
        AuthTokenQuery.create("DEMO_TOK_OTHER", "tokO", "demo-o1", TokenType.USER, LocalDateTime.now().plusDays(30));
        AuthTokenQuery.create("DEMO_TOK", "tok5", "demo-t5", TokenType.DASHBOARD, 3600);
        assertTrue(AuthTokenQuery.get("demo-o1").isPresent());
    }
}
