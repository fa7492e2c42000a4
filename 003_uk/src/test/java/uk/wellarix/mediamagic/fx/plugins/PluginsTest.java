/*
 * Checks that registered plugins attach to the user interface. File open and save plugins are
 * keyed in PluginRegistry by controller class. They join the controller's command groups and open
 * dropped files, while report plugins build a Reports menu and a browse pane filtered by the
 * current user's groups. The user plugins switch user, return to the default user and log out
 * against the users table of the test database. Work that raises a modal dialog is queued with
 * Platform.runLater, and the test thread polls for that dialog by title before pressing its
 * buttons.
 */
package uk.wellarix.mediamagic.fx.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;
import uk.wellarix.mediamagic.core.crypto.PasswordService;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.fx.ApplicationPane;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.MenuUtils;
import uk.wellarix.mediamagic.fx.action.ACGroup;
import uk.wellarix.mediamagic.fx.controller.ControllerCommandBase;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.Bean;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowContext;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;
import uk.wellarix.mediamagic.fx.user.UserManagerFxTest;
import uk.wellarix.mediamagic.user.UserManager;

class PluginsTest {

    /**
     * Plugins append here from the FX thread while the test thread reads it afterwards, so the
     * list is synchronized.
     */
    static final List<String> done = Collections.synchronizedList(new ArrayList<>());

    /**
     * save() gives the controller the "save" command group that PdfSave joins.
     */
    @Bean
    public static class Sheet extends ControllerCommandBase {
        public Sheet() {
            setView(new Label("sheet"));
            getCommands().save();
        }
    }

    /**
     * Offers *.csv files and records the file name it is asked to open.
     */
    public static class CsvOpen extends OpenFilePlugin<Sheet> {
        @Override
        public List<FileChooser.ExtensionFilter> getExtensionFilters() {
            return List.of(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        }

        @Override
        public String getName() {
            return "CSV";
        }

        @Override
        public Node getIcon() {
            return null;
        }

        @Override
        public void openDataFile(Sheet source, File file) {
            done.add("open " + file.getName());
        }
    }

    public static class PdfSave extends SaveFilePlugin<Sheet> {
        @Override
        public Node getIcon() {
            return null;
        }

        @Override
        public String getName() {
            return "PDF";
        }

        @Override
        public void run(Sheet source) {
            done.add("save pdf");
        }
    }

    @Test
    void fileSavePluginsJoinTheMenusAndDroppedFilesOpenThroughTheMatchingPlugin() throws Exception {
        // Both plugins are registered against the Sheet class, so any Sheet built afterwards picks
        // them up.
        PluginRegistry.put(Sheet.class, CsvOpen.class);
        PluginRegistry.put(Sheet.class, PdfSave.class);
        Sheet sheet = FxToolkit.call(() -> {
            Pane root = Flow.createRootPane();
            show(root);
            Flow flow = new Flow(new FlowContext(new ApplicationContext()));
            flow.start(Sheet.class, root);
            flow.executeStartAction();
            // The controller the flow created and activated, with plugin commands already
            // attached.
            return (Sheet) flow.getRootContext().current().getActiveBean();
        });
        boolean[] accepted = FxToolkit.call(() -> {
            // The open plugin appears in the controller's "Open..." group under its name.
            ACGroup<?, ?, ?> open = sheet.getCommands().findGroup("Open...");
            assertNotNull(open.find("CSV"), "the open plugin joins Menu > Open...");
            // Firing the PDF button runs PdfSave at once, which is why "save pdf" comes first in
            // the final list.
            sheet.getCommands().findGroup("save").find("PDF").asButton().fire();
            // A drag over is accepted only when some open plugin's filter matches the file's
            // extension.
            return new boolean[] { drag(sheet.getView(), DragEvent.DRAG_OVER, "data.csv"), drag(sheet.getView(), DragEvent.DRAG_OVER, "notes.txt") };
        });
        assertTrue(accepted[0]);
        assertFalse(accepted[1], "no plugin opens .txt files");
        // The drop raises an "Open file using" dialog, so it is queued on the FX thread while the
        // test thread looks for the dialog and presses OK.
        Platform.runLater(() -> drag(sheet.getView(), DragEvent.DRAG_DROPPED, "data.csv"));
        press(dialog("Open file using"), ButtonType.OK);
        // Lets queued FX work finish before the recorded list is read.
        FxToolkit.flush();
        assertEquals(List.of("save pdf", "open data.csv"), done);
    }

    /**
     * Fakes a file drag without a real drag source and returns whether the target accepted the
     * event.
     */
    private static boolean drag(Node target, javafx.event.EventType<DragEvent> type, String file) {
        List<File> files = List.of(new File(file));
        // A dynamic proxy for the toolkit clipboard that holds a single-file list under
        // DataFormat.FILES and offers COPY as the only transfer mode.
        TKClipboard dragged = (TKClipboard) Proxy.newProxyInstance(PluginsTest.class.getClassLoader(), new Class<?>[] { TKClipboard.class },
                (proxy, m, args) -> switch (m.getName()) {
                    case "getContent" -> DataFormat.FILES.equals(args[0]) ? files : null;
                    case "hasContent" -> DataFormat.FILES.equals(args[0]);
                    case "getContentTypes" -> Set.of(DataFormat.FILES);
                    case "getTransferModes" -> Set.of(TransferMode.COPY);
                    // Any other clipboard method returns null.
                    default -> null;
                });
        // DragboardHelper is a JavaFX internal class used to wrap the fake clipboard in a
        // Dragboard.
        Dragboard db = DragboardHelper.createDragboard(dragged);
        // The event targets the given node with COPY as the mode and no gesture source.
        DragEvent e = new DragEvent(type, db, 1, 1, 1, 1, TransferMode.COPY, null, target, null);
        Event.fireEvent(target, e);
        return e.isAccepted();
    }

    public static class DailyTakings extends AbstractReportPlugin {
        public DailyTakings() {
            // The first argument gives the report's path, which places it under the "Sales" menu
            // and tree node.
            super("Sales", "Daily takings", Type.Sales);
        }

        @Override
        public String getDescription() {
            return "Takings by till";
        }

        @Override
        public String getLongDescription() {
            return "All tills, one line per day";
        }

        @Override
        public CompletableFuture<Node> runReport(ApplicationContext context, Parent source) {
            return CompletableFuture.completedFuture(new Label("takings"));
        }
    }

    public static class AgedDebtors extends DailyTakings {
        @Override
        public String getName() {
            return "Aged debtors";
        }

        @Override
        public String getPath() {
            return "SalesLedger";
        }
    }

    public static class StockValue extends DailyTakings {
        @Override
        public String getPath() {
            return "Stock";
        }

        /**
         * Limits this report to users in the STOCK group, so the reporter below never sees it in
         * the list.
         */
        @Override
        protected String[] getVisibleGroups() {
            return new String[] { "STOCK" };
        }
    }

    @Test
    void reportsMenuAndListFollowTheUsersGroups() throws Exception {
        PluginRegistry.put(ReportPlugin.class, DailyTakings.class);
        PluginRegistry.put(ReportPlugin.class, AgedDebtors.class);
        PluginRegistry.put(ReportPlugin.class, StockValue.class);
        // The user manager comes from UserManagerFxTest, and setting its current user is what the
        // menu and list visibility follow.
        UserManagerFx users = UserManagerFxTest.fxUsers();
        List<Node> shown = new ArrayList<>();
        // Collects each node the menu asks to show and returns a no-op closer.
        Function<Node, Runnable> showNode = n -> {
            shown.add(n);
            return () -> { };
        };
        List<String> seen = FxToolkit.call(() -> {
            users.setCurrentUser(user("F2B_PL_REPORTER", "REPORTS"));
            MenuBar bar = new MenuBar();
            StackPane root = new StackPane(bar);
            show(root);
            // Builds the menu bar from the FxPluginReports entry and one direct report action.
            MenuUtils.buildMenu(new ApplicationContext(), bar,
                    new ArrayList<>(List.of(new FxPluginReports(), new ReportPlugin.Action(new DailyTakings()))), showNode);
            Menu reports = bar.getMenus().get(0);
            MenuItem more = reports.getItems().stream().filter(i -> "_More Reports".equals(i.getText())).findFirst().get();
            Menu sales = (Menu) reports.getItems().stream().filter(i -> "Sales".equals(i.getText())).findFirst().get();
            List<String> r = new ArrayList<>();
            r.add(reports.getText() + ">" + sales.getItems().get(0).getText());
            // Switching to a clerk in only the SALES group hides "More Reports" on the already
            // built menu, so visibility tracks the current user.
            users.setCurrentUser(user("F2B_PL_CLERK", "SALES"));
            r.add("clerk sees more reports: " + more.isVisible());
            users.setCurrentUser(user("F2B_PL_REPORTER", "REPORTS"));
            // Switching back to the reporter first, then firing the item, shows the report browser
            // through showNode.
            more.fire();
            Parent pane = (Parent) shown.get(0);
            r.add(ApplicationPane.getTitle(pane));
            show(pane);
            pane.applyCss();
            TreeView<String> tree = (TreeView<String>) pane.lookup(".tree-view");
            ListView<ReportPlugin> list = (ListView<ReportPlugin>) pane.lookup(".list-view");
            // The tree lists all three report paths as leaves.
            r.add(tree.getRoot().getChildren().stream().map(t -> t.getValue() + t.getChildren()).toList().toString());
            // The list holds only the reports this user may see, so StockValue, restricted to
            // STOCK, is missing.
            r.add(names(list));
            TreeItem<String> salesNode = tree.getRoot().getChildren().get(0);
            // Selecting the Sales node narrows the list to that exact path, leaving out the
            // SalesLedger report.
            tree.getSelectionModel().select(salesNode);
            r.add(names(list));
            tree.getSelectionModel().clearSelection();
            ((TextField) pane.lookup(".text-field")).setText("AGED");
            r.add(names(list));
            list.getSelectionModel().select(0);
            // A primary-button click with a click count of 2 runs the selected report, and its
            // result is shown as a second node.
            Event.fireEvent(list, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
            return r;
        });
        // The report's future may finish after the click, so queued FX work is flushed before
        // shown is checked.
        FxToolkit.flush();
        assertEquals(List.of("_Reports>Daily takings", "clerk sees more reports: false", "Reports",
                "[Sales[], SalesLedger[], Stock[]]", "[Daily takings, Aged debtors]", "[Daily takings]", "[Aged debtors]"), seen);
        assertEquals(2, shown.size());
        // The shown node is the Label from runReport, titled with the report's name.
        assertEquals("Aged debtors", ApplicationPane.getTitle(shown.get(1)));
        assertEquals("takings", ((Label) shown.get(1)).getText());
    }

    private static String names(ListView<ReportPlugin> list) {
        return list.getItems().stream().map(ReportPlugin::getName).toList().toString();
    }

    /**
     * Builds an in-memory user with the given name and groups; nothing is read from the database.
     */
    private static User user(String name, String... groups) {
        return new User(name, null, true, Level.OFF, Locale.UK, "", User.AuthType.OFF, null, Set.of(groups));
    }

    @Test
    void switchUserLogoutAndDefaultUserPluginsWorkAgainstTheUsersTable() throws Exception {
        // Removes leftover rows with the test prefix from earlier runs, then inserts two users
        // whose passwords are stored as salted hashes.
        TestDatabase.start();
        UserManagerFxTest.sql("DELETE FROM users WHERE username LIKE 'F2B_PL_%'",
                "DELETE FROM user_log WHERE username LIKE 'F2B_PL_%'",
                "INSERT INTO users (username, password, auth_type, groups) VALUES ('F2B_PL_MAIN', '"
                        + PasswordService.createHashSalt("main-pass".toCharArray()) + "', 'PASSWORD', 'SALES')",
                "INSERT INTO users (username, password, auth_type, groups) VALUES ('F2B_PL_TEMP', '"
                        + PasswordService.createHashSalt("temp-pass".toCharArray()) + "', 'PASSWORD', 'STOCK')");
        UserManagerFx users = UserManagerFxTest.fxUsers();
        User main = UserManager.getUserByUsername("F2B_PL_MAIN");
        // The main user is set as default and logged in, which opens the first user_log row.
        users.init(main, new String[] { "F2B_PL_MAIN", "F2B_PL_TEMP" });
        users.login(main);
        ApplicationContext context = new ApplicationContext();
        Parent root = FxToolkit.call(() -> {
            StackPane p = new StackPane(new Label("app"));
            show(p);
            return p;
        });

        // The switch plugin opens a Login dialog, so it is queued on the FX thread while this
        // thread fills in the dialog.
        Platform.runLater(() -> new SwitchUserPlugin().handle(context, root, n -> null));
        // A lowercase name with a wrong password fails, and the failure dialog must be dismissed
        // before the Login dialog is offered again.
        login(dialog("Login"), "f2b_pl_temp", "wrong");
        press(dialog("Login Failed"), ButtonType.OK);
        login(dialog("Login"), "F2B_PL_TEMP", "temp-pass");
        await(() -> "F2B_PL_TEMP".equals(UserManager.getUser()));

        FxToolkit.call(() -> {
            // Returns to the default user set by init.
            new DefaultUserPlugin().handle(context, root, n -> null);
            return null;
        });
        assertEquals("F2B_PL_MAIN", UserManager.getUser());

        FxToolkit.call(() -> {
            // Logout raises a "Ready" dialog whose Login button leads to a fresh Login dialog.
            new LogoutPlugin().handle(context, root, n -> null);
            return null;
        });
        press(dialog("Ready"), MDialogs.Login);
        login(dialog("Login"), "F2B_PL_MAIN", "main-pass");
        await(() -> "F2B_PL_MAIN".equals(UserManager.getUser()));
        FxToolkit.flush();
        List<String> log = new ArrayList<>();
        // Reads the log rows for the test users in insertion order, each marked as ended or still
        // open.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.NAME, "magic", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT username, end_time IS NOT NULL FROM user_log WHERE username LIKE 'F2B_PL_%' ORDER BY id")) {
            while (rs.next()) {
                log.add(rs.getString(1) + (rs.getBoolean(2) ? " ended" : " open"));
            }
        }
        // The expected log is two rows for the main user, the first ended by logout and the second
        // still open, and no rows for the temporary user.
        assertEquals(List.of("F2B_PL_MAIN ended", "F2B_PL_MAIN open"), log);
        assertTrue(users.getLoginId() > 0);
    }

    /**
     * PasswordField is a TextField, so the ".text-field" lookup finds both fields; the password
     * field gets the password and the other gets the name.
     */
    private static void login(DialogPane d, String user, String password) throws Exception {
        FxToolkit.call(() -> {
            for (Node n : d.lookupAll(".text-field")) {
                ((TextField) n).setText(n instanceof PasswordField ? password : user);
            }
            ((Button) d.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    private static void show(Parent p) {
        Stage s = new Stage();
        s.setScene(new Scene(p, 400, 300));
        s.show();
    }

    /**
     * Checks up to 100 times at 100 ms intervals, about ten seconds, then asserts once more so a
     * timeout fails with an assertion.
     */
    private static void await(Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 100 && !test.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(test.call());
    }

    /**
     * Polls about ten seconds for a showing stage with this title that holds an enabled
     * DialogPane, and fails with an AssertionError if none appears.
     */
    private static DialogPane dialog(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            DialogPane d = FxToolkit.call(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(n -> n instanceof DialogPane)
                    .map(n -> (DialogPane) n).filter(p -> !p.isDisabled()).findFirst().orElse(null));
            if (d != null) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void press(DialogPane d, ButtonType type) throws Exception {
        FxToolkit.call(() -> {
            ((Button) d.lookupButton(type)).fire();
            return null;
        });
    }
}
