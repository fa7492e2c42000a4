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
        SQLBuilder.create().insert("users").value("username", "T2B_TOK").onConflictDoNothing().execute();
    }

    @Test
    void createUpdateDelete() throws Exception {
        AuthTokenQuery.create("T2B_TOK", "tok1", "t2b-s1", TokenType.USER, LocalDateTime.now().plusHours(1));
        AuthTokenQuery.create("T2B_TOK", "tokA", "t2b-sA", TokenType.API, LocalDateTime.now().plusHours(1));
        AuthToken a = AuthTokenQuery.getAuthorized("t2b-s1").get();
        assertEquals("tok1", a.getToken());
        assertEquals(TokenType.USER, a.getType());
        assertEquals("T2B_TOK", a.getUser().getUsername());

        AuthTokenQuery.create("T2B_TOK", "tok2", "t2b-s2", TokenType.USER, LocalDateTime.now().plusHours(1));
        assertFalse(AuthTokenQuery.get("t2b-s1").isPresent());
        AuthTokenQuery.update("t2b-s2", "tok3", LocalDateTime.now());
        assertEquals("tok3", AuthTokenQuery.get("t2b-s2").get().getToken());

        AuthTokenQuery.deleteByUsername("T2B_TOK", TokenType.USER);
        assertFalse(AuthTokenQuery.get("t2b-s2").isPresent());
        assertEquals("tokA", AuthTokenQuery.get("t2b-sA").get().getToken());
    }

    @Test
    void timeToLiveAndExpiry() throws Exception {
        AuthTokenQuery.create("T2B_TOK", "tok1", "t2b-t1", TokenType.DASHBOARD, 3600);
        assertFalse(AuthTokenQuery.create("T2B_TOK", "tok2", "t2b-t2", TokenType.DASHBOARD, 3600).isExpired());
        assertFalse(AuthTokenQuery.get("t2b-t1").isPresent());
        AuthToken t = AuthTokenQuery.getAuthorized("t2b-t2").get();
        long ttl = Duration.between(LocalDateTime.now(), t.getExpires()).toSeconds();
        assertTrue(ttl > 3500 && ttl <= 3600, "ttl " + ttl);

        AuthTokenQuery.updateWithExpiry("t2b-t2", "tok3", LocalDateTime.now(), -60);
        assertEquals("tok3", AuthTokenQuery.get("t2b-t2").get().getToken());
        assertFalse(AuthTokenQuery.getAuthorized("t2b-t2").isPresent());

        AuthTokenQuery.create("T2B_TOK_GONE", "tok4", "t2b-t4", TokenType.DASHBOARD, 3600);
        assertTrue(AuthTokenQuery.get("t2b-t4").isPresent());
        assertFalse(AuthTokenQuery.getAuthorized("t2b-t4").isPresent());
    }

    @Test
    void newTokenKeepsOtherUsersTokens() throws Exception {
        AuthTokenQuery.create("T2B_TOK_OTHER", "tokO", "t2b-o1", TokenType.USER, LocalDateTime.now().plusDays(30));
        AuthTokenQuery.create("T2B_TOK", "tok5", "t2b-t5", TokenType.DASHBOARD, 3600);
        assertTrue(AuthTokenQuery.get("t2b-o1").isPresent());
    }
}
