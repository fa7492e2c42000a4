/*
 * Checks group-based permissions for users stored in a test database. users() runs once: it starts
 * the database, deletes any DEMO_PERM_ users left from earlier runs, inserts fresh ones, and adds
 * ROOT unless that row already exists. Each test picks the current user with as(), and nobody()
 * resets to an empty user after every test so one test's permissions never carry into the next.
 */
package uk.wellarix.mediamagic.core.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.user.UserManager;

class PermissionsTest {

    @BeforeAll
    static void users() throws Exception {
        Permissions.init();
        TestDatabase.start();
        SQLBuilder.create().delete("users").where("username LIKE 'DEMO_PERM_%'").execute();
        // The group string mixes a plain group, a denied group written with a leading minus, and
        // another user's name in angle brackets, whose groups are pulled in as the expected set
        // below shows.
        addUser("DEMO_PERM_A", "SALES_SUPER, -NET_PRICE_CHANGE, <DEMO_PERM_B>");
        addUser("DEMO_PERM_B", "EXPORT_STOCK,BETA");
        addUser("DEMO_PERM_ALL", "ALL_GROUPS");
        SQLBuilder.create().insert("users").value("username", "ROOT").onConflictDoNothing().execute();
    }

    static void addUser(String name, String groups) throws Exception {
        SQLBuilder.create().insert("users").value("username", name).value("groups", groups).execute();
    }

    static void as(String username) throws Exception {
        UserManager.get().setCurrentUser(UserManager.getUserByUsername(username));
    }

    @AfterEach
    void nobody() {
        UserManager.get().setCurrentUser(User.empty());
    }

    @Test
    void nestedAndDeniedGroups() throws Exception {
        as("DEMO_PERM_A");
        // The nested DEMO_PERM_B contributes EXPORT_STOCK and BETA, and the denial is kept as the
        // entry -NET_PRICE_CHANGE.
        assertEquals(Set.of("SALES_SUPER", "-NET_PRICE_CHANGE", "EXPORT_STOCK", "BETA"), UserManager.get().getCurrentUser().getGroups());
        assertTrue(UserManager.has(Permissions.Sales.Sales.UPDATE));
        assertTrue(UserManager.has(Permissions.Export.STOCK));
        // The minus entry leaves NET_PRICE_CHANGE not granted.
        assertFalse(UserManager.has(Permissions.Sales.NET_PRICE_CHANGE));
        assertFalse(UserManager.has(Permissions.Sales.DELETE_ANY_SALE));
        // or() needs one side held and and() needs both. EXPORT_STOCK satisfies the or, while the
        // denied net price change fails the and.
        assertTrue(UserManager.has(Permissions.Sales.DELETE_ANY_SALE.or(Permissions.Export.STOCK)));
        assertFalse(UserManager.has(Permissions.Sales.Sales.READ.and(Permissions.Sales.NET_PRICE_CHANGE)));
        // Beta testing follows from the BETA group brought in through the nested user.
        assertTrue(UserManager.isBetaTesting());
        assertTrue(UserManager.isGroupMember("SALES_ADMIN", "SALES_SUPER"));
        assertFalse(UserManager.isGroupMember("NET_PRICE_CHANGE", "SALES_SUPER"));
        assertFalse(UserManager.isRoot());

        // ensure returns quietly when the permission is held. Otherwise it throws
        // PermissionDeniedException, which carries the permission and has its readable name in the
        // message.
        UserManagerBase.ensure(Permissions.Sales.Sales.CREATE, UserManager.get().getCurrentUser().getPermissions());
        PermissionDeniedException e = assertThrows(PermissionDeniedException.class,
                () -> UserManagerBase.ensure(Permissions.Sales.NET_PRICE_CHANGE, UserManager.get().getCurrentUser().getPermissions()));
        assertEquals(Permissions.Sales.NET_PRICE_CHANGE, e.getPermission());
        assertTrue(e.getMessage().contains("Change net price"), e.getMessage());
    }

    @Test
    void rootAndAllGroups() throws Exception {
        // ROOT passes every check, including DATA_UNSAFE and strict membership of an arbitrary
        // group name.
        as("ROOT");
        assertTrue(UserManager.isRoot());
        assertTrue(UserManager.has(Permissions.Import.DATA_UNSAFE));
        assertTrue(UserManager.isStrictGroupMember("ANYTHING"));

        // ALL_GROUPS grants ordinary permissions and loose group membership, but not root,
        // DATA_UNSAFE, ROOT itself, or strict membership.
        as("DEMO_PERM_ALL");
        assertFalse(UserManager.isRoot());
        assertTrue(UserManager.has(Permissions.Sales.DELETE_ANY_SALE));
        assertFalse(UserManager.has(Permissions.Import.DATA_UNSAFE));
        assertFalse(UserManager.has(Permissions.ROOT));
        assertTrue(UserManager.isGroupMember("ANYTHING"));
        assertFalse(UserManager.isStrictGroupMember("ANYTHING"));
    }
}
