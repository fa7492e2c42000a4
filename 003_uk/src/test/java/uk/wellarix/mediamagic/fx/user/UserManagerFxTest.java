/*
 * Checks that the JavaFX user manager's group and terminal bindings recompute whenever the current
 * user changes, including through barcode logins. Three seeded users cover a single-group clerk, a
 * boss with two groups and a barcode, and an ALL_GROUPS user with STOCK negated. Each observation
 * is recorded as a compact string of the username followed by letters for the enabled bindings.
 */
package uk.wellarix.mediamagic.fx.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.user.UserManager;

public class UserManagerFxTest {

    /** The fx manager, as FxFrameWork installs it, in place of the library's test harness manager. */
    public static UserManagerFx fxUsers() {
        // UserManager.get throws IllegalStateException when no manager is set; that case falls
        // through to the install below.
        try {
            if (UserManager.get() instanceof UserManagerFx) {
                return UserManagerFx.get();
            }
        } catch (IllegalStateException e) {
            // none set yet
        }
        // Clears the installed manager before asking UserManagerFx for its instance, which is what
        // gets returned.
        UserManager.set(null);
        return UserManagerFx.get();
    }

    /**
     * Runs the statements in order on one connection to the test database; a failing statement
     * stops the rest.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.NAME, "magic", "");
             Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    @Test
    void groupAndTerminalBindingsFollowTheCurrentUser() throws Exception {
        TestDatabase.start();
        // Deleting every F2B_UM_ user first makes the inserts repeatable across runs.
        sql("DELETE FROM users WHERE username LIKE 'F2B_UM_%'",
                "INSERT INTO users (username, groups, barcode, active) VALUES ('F2B_UM_BOSS', 'REPORTS, OFFICE_TERMINAL', 'F2BUMBOSS', true)",
                "INSERT INTO users (username, groups, active) VALUES ('F2B_UM_CLERK', 'SALES', true)",
                "INSERT INTO users (username, groups, active) VALUES ('F2B_UM_ALL', 'ALL_GROUPS, -STOCK', true)");
        // With the default terminal set to back, the clerk shows b, while the boss, whose groups
        // name OFFICE_TERMINAL, shows o instead.
        MagicProperties.setProperty("local.default_terminal", "back");
        UserManagerFx users = fxUsers();
        List<String> seen = FxToolkit.call(() -> {
            // Starts as the clerk, listing the boss and the clerk as users, which getUsers reports
            // unchanged at the end.
            users.init(UserManager.getUserByUsername("F2B_UM_CLERK"), new String[] { "F2B_UM_BOSS", "F2B_UM_CLERK" });
            Button reports = new Button();
            reports.disableProperty().bind(UserManagerFx.createGroupProperty("REPORTS").not());
            UserGroups g = new UserGroups();
            BooleanBinding sales = UserManagerFx.createStrictGroupProperty("SALES");
            BooleanBinding stock = UserManagerFx.createGroupProperty("STOCK", "REPORTS");
            List<String> r = new ArrayList<>();
            // One snapshot per call. For example, the clerk gives F2B_UM_CLERK:-bs: reports
            // disabled, back terminal, strict SALES, and neither STOCK nor REPORTS.
            Runnable note = () -> r.add(users.userProperty().get() + ":" + (reports.isDisabled() ? "-" : "R")
                    + (g.backTerminalProperty().get() ? "b" : "") + (g.officeTerminalProperty().get() ? "o" : "")
                    + (g.frontTerminalProperty().get() ? "f" : "") + (sales.get() ? "s" : "") + (stock.get() ? "k" : ""));
            note.run();
            users.setCurrentUser(UserManager.getUserByUsername("F2B_UM_BOSS"));
            note.run();
            users.setCurrentUser(UserManager.getUserByUsername("F2B_UM_ALL"));
            // For the ALL_GROUPS user, the expected line shows reports enabled and all three
            // terminals true. Both the strict SALES binding and the STOCK-or-REPORTS binding are
            // false.
            r.add("all groups:" + !reports.isDisabled() + " strict:" + sales.get() + " denied:" + stock.get()
                    + " terminals:" + g.backTerminalProperty().get() + g.officeTerminalProperty().get() + g.frontTerminalProperty().get());
            users.setCurrentUser(UserManager.getUserByUsername("F2B_UM_CLERK"));
            // Scanning the boss's card while the clerk is current logs the boss in. Scanning it
            // again returns to the clerk, and an unknown card leaves the clerk in place, as the
            // expected list shows.
            assertTrue(UserManagerFx.barcodeLogin("F2BUMBOSS"));
            note.run();
            UserManagerFx.barcodeLogin("F2BUMBOSS");
            note.run();
            UserManagerFx.barcodeLogin("NO-SUCH-CARD");
            note.run();
            return r;
        });
        assertEquals(List.of("F2B_UM_CLERK:-bs", "F2B_UM_BOSS:Rok", "all groups:true strict:false denied:false terminals:truetruetrue", "F2B_UM_BOSS:Rok", "F2B_UM_CLERK:-bs",
                "F2B_UM_CLERK:-bs"), seen);
        assertEquals(List.of("F2B_UM_BOSS", "F2B_UM_CLERK"), List.of(users.getUsers()));
        assertFalse(UserManager.isRoot());
    }
}
