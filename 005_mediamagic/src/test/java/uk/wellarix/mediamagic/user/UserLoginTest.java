/*
 * Tests UserManager login: password, OTP and combined checks through isLoginOk, password changes,
 * barcode lookup, and the user_log row that login opens and logout closes. Four users with
 * different auth types and active flags are created once, after earlier demo users are deleted.
 * Each has the password pw1 and the barcode BC- plus the username.
 */
package uk.wellarix.mediamagic.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.crypto.OTPService;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.sql.SQLUtils;

class UserLoginTest {

    /**
     * One OTP config (generated secret, 6 digits, SHA1, 30-second step) is stored for the OTP
     * users and also used to generate valid codes.
     */
    static final PasswordService.OTPConfig OTP = new PasswordService.OTPConfig(OTPService.generateSecret(), 6, "SHA1", 30);

    @BeforeAll
    static void users() throws Exception {
        TestDatabase.start();
        SQLBuilder.create().delete("users").where("username LIKE 'DEMO_LOGIN_%'").execute();
        addUser("DEMO_LOGIN_PW", "PASSWORD", true, null);
        addUser("DEMO_LOGIN_OFF", "PASSWORD", false, null);
        addUser("DEMO_LOGIN_OTP", "OTP_ONLY", true, OTP);
        addUser("DEMO_LOGIN_BOTH", "PASSWORD_AND_OTP", true, OTP);
    }

    static void addUser(String name, String authType, boolean active, PasswordService.OTPConfig otp) throws Exception {
        // The password is stored as a hash with salt. otp_json holds the serialised config, or
        // null for password-only users.
        SQLBuilder.create().insert("users").value("username", name).value("auth_type", authType).value("active", active)
                .value("password", PasswordService.createHashSalt("pw1".toCharArray()))
                .value("otp_json", otp == null ? null : JsonQ.serialise(otp)).value("barcode", "BC-" + name).execute();
    }

    /**
     * True when isLoginOk returns a user.
     */
    static boolean ok(String user, String password, String otp) throws Exception {
        return UserManager.isLoginOk(user, password, otp).isPresent();
    }

    @Test
    void passwordLoginAndChange() throws Exception {
        // A lower-case username still matches, and the stored upper-case name is returned.
        assertEquals("DEMO_LOGIN_PW", UserManager.isLoginOk("demo_login_pw", "pw1", null).get().getUsername());
        assertFalse(ok("DEMO_LOGIN_PW", "pw2", null));
        // An empty password, an inactive user and an unknown user all fail.
        assertFalse(ok("DEMO_LOGIN_PW", "", null));
        assertFalse(ok("DEMO_LOGIN_OFF", "pw1", null));
        assertFalse(ok("DEMO_LOGIN_NOBODY", "pw1", null));

        // A wrong old password throws SQLException and leaves the password unchanged.
        assertThrows(SQLException.class, () -> UserManager.changeUserPassword("DEMO_LOGIN_PW", "bad".toCharArray(), "pw2".toCharArray()));
        assertTrue(ok("DEMO_LOGIN_PW", "pw1", null));
        UserManager.changeUserPassword("DEMO_LOGIN_PW", "pw1".toCharArray(), "pw2".toCharArray());
        assertTrue(ok("DEMO_LOGIN_PW", "pw2", null));
        assertFalse(ok("DEMO_LOGIN_PW", "pw1", null));
        // The two-argument overload sets the password without checking the old one.
        UserManager.changeUserPassword("DEMO_LOGIN_PW", "pw3".toCharArray());
        assertTrue(ok("DEMO_LOGIN_PW", "pw3", null));
    }

    @Test
    void otpLogin() throws Exception {
        String code = OTPService.create(OTP).getPassword();
        // Adding 500000 modulo 1000000 and padding to six digits always gives a different code:
        // 123456 becomes 623456 and 654321 becomes 154321.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 500000) % 1000000);
        assertTrue(ok("DEMO_LOGIN_OTP", null, code));
        assertFalse(ok("DEMO_LOGIN_OTP", null, wrong));
        // The combined type needs both a correct password and a correct code.
        assertTrue(ok("DEMO_LOGIN_BOTH", "pw1", code));
        assertFalse(ok("DEMO_LOGIN_BOTH", "pw1", wrong));
        assertFalse(ok("DEMO_LOGIN_BOTH", "pw2", code));
    }

    @Test
    void barcodeLoginAndUserLog() throws Exception {
        // A plain name gives null. With the xx/ prefix, the name after the slash comes back in
        // upper case.
        assertNull(UserManager.isBarcodeLogin("DEMO_LOGIN_PW"));
        String name = UserManager.isBarcodeLogin("xx/demo_login_pw");
        assertEquals("DEMO_LOGIN_PW", name);
        User user = UserManager.getUserByBarcode("BC-" + name);
        assertEquals(name, user.getUsername());
        assertTrue(UserManager.getUserByBarcode("BC-NOBODY").isEmpty());

        UserManager m = UserManager.get();
        // login opens a user_log row of type DESKTOP with a start time and no end time, and
        // getLoginId returns that row's id.
        m.login(user);
        int id = m.getLoginId();
        assertEquals("DEMO_LOGIN_PW", UserManager.getUser());
        Map<String, Object> row = SQLUtils.getRowMapf("SELECT * FROM user_log WHERE id = %s", id);
        assertEquals("DESKTOP", row.get("type"));
        assertEquals("DEMO_LOGIN_PW", row.get("username"));
        assertNotNull(row.get("start_time"));
        assertNull(row.get("end_time"));

        // logout fills end_time, clears the current user and resets the login id to 0.
        m.logout();
        assertNotNull(SQLUtils.getRowMapf("SELECT * FROM user_log WHERE id = %s", id).get("end_time"));
        assertFalse(m.isCurrentUser());
        assertEquals(0, m.getLoginId());
    }
}
