/*
 * Tests the application shell on the FX thread. It covers ApplicationPane's tabs (titles, close
 * requests, Ctrl+W, splitting and deleting panes), a Flow screen shown in a tab whose commands
 * become toolbar buttons and keyboard shortcuts, and MenuUtils building a menu bar from FxMenu
 * plugins. Screen supplies its commands through CommandProvider, and Plugin records each opened
 * item into a list shared with the test. fxUserManager runs before the tests so that the fx
 * classes find a UserManagerFx or no manager at all.
 */
package uk.wellarix.mediamagic.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.action.RootCommand;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.Flow;
import uk.wellarix.mediamagic.fx.flow.FlowContext;
import uk.wellarix.mediamagic.fx.flow.actions.CommandProvider;
import uk.wellarix.mediamagic.fx.plugins.FxMenu;
import uk.wellarix.mediamagic.fx.user.UserManagerFx;
import uk.wellarix.mediamagic.user.UserManager;

class ApplicationShellTest {

    enum Mode { DAY, WEEK }

    /**
     * A flow screen whose commands the toolbar test looks for. The text field gives the shortcut
     * test a focus target inside the tab.
     */
    public static class Screen extends VBox implements CommandProvider {
        final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.DAY);
        /**
         * The test expects this chain to yield a refresh button plus Day and Week toggle buttons,
         * with the selected toggle kept in step with mode in both directions.
         */
        final RootCommand commands = new RootCommand().refresh().toggleGroup("mode", mode)
                .add("Day", Mode.DAY).add("Week", Mode.WEEK).end();
        final TextField field = new TextField();

        public Screen() {
            super(new Label("screen"));
            getChildren().add(field);
        }

        @Override
        public RootCommand getCommands() {
            return commands;
        }
    }

    static class Plugin extends FxMainMenuPlugin {
        final String path;
        final boolean enabled;
        final List<String> opened;

        Plugin(String path, boolean enabled, List<String> opened) {
            this.path = path;
            this.enabled = enabled;
            this.opened = opened;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void handle(ApplicationContext context, Parent root, Function<Node, Runnable> showNode) {
            opened.add(getName(path) + (root instanceof MenuBar ? "@bar" : ""));
            showNode.apply(new Label(path));
        }
    }

    /**
     * Keeps a UserManagerFx that is already installed. It calls UserManager.set(null) both when
     * another kind is installed and when UserManager.get throws IllegalStateException.
     */
    @BeforeAll
    static void fxUserManager() {
        // TestDatabase (the library's FrameWork) installs UserManagerImpl; the fx code works with UserManagerFx
        try {
            if (UserManager.get() instanceof UserManagerFx) {
                return;
            }
        } catch (IllegalStateException none) {
            // none set yet
        }
        UserManager.set(null);
    }

    @Test
    void tabsOpenCloseAndSplit() throws Exception {
        FxToolkit.call(() -> {
            ApplicationPane app = new ApplicationPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(app, 600, 400));
            stage.show();
            Label a = new Label("a");
            Label b = new Label("b");
            ApplicationPane.setTitle(a, "First");
            ApplicationPane.setOnCloseRequestHandler(a, Event::consume);
            // The returned Runnable requests closing a's tab. The handler set above consumes that
            // request, so the tab stays.
            Runnable closeA = app.getOnAddNode().apply(a);
            app.getOnAddNode().apply(b);
            TabPane tabs = ApplicationPane.getFirstTabPane(app);
            // Titles are read from each tab's graphic label. b has no title, so String.valueOf
            // gives "null", which is mapped to the empty string.
            assertEquals(List.of("First", ""), tabs.getTabs().stream()
                    .map(t -> String.valueOf(((Label) t.getGraphic()).getText()).replace("null", "")).toList());
            // The tab added last is selected, and its content is a pane whose first child is the
            // added node.
            assertEquals(b, ((Pane) tabs.getSelectionModel().getSelectedItem().getContent()).getChildren().get(0));

            closeA.run();
            assertEquals(2, tabs.getTabs().size(), "a consumed close request keeps the tab");

            // The arguments mark Control as held. Released on b, the event closes b's tab, which
            // has no handler to refuse.
            Event.fireEvent(b, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.W, false, true, false, false));
            assertEquals(1, tabs.getTabs().size(), "Ctrl+W closes the tab");

            // Splitting right at 0.5 is expected to put the existing tab pane first and a new,
            // empty tab pane second in a SplitPane.
            app.splitMain(Side.RIGHT, 0.5);
            app.applyCss();
            SplitPane split = (SplitPane) app.getChildren().get(0).lookup(".split-pane");
            assertEquals(2, split.getItems().size());
            assertEquals(tabs, split.getItems().get(0));
            TabPane right = (TabPane) split.getItems().get(1);
            assertTrue(right.getTabs().isEmpty());
            // With a's tab still open, and its handler consuming close requests, closeAllTabs
            // returns false. Once the tabs are cleared it returns true.
            assertFalse(app.closeAllTabs());
            // The first item of the empty pane's context menu deletes that pane, which leaves only
            // the original tab pane in the split.
            right.getContextMenu().getItems().get(0).fire();
            assertEquals(List.of(tabs), split.getItems(), "Delete pane removes the empty pane");
            tabs.getTabs().clear();
            assertTrue(app.closeAllTabs());
            stage.close();
            return null;
        });
    }

    /**
     * Starts a Flow in a root pane inside a tab, with a global refresh action that records into
     * done. The test then drives the toolbar button, the Ctrl+R shortcut and the mode toggle
     * buttons.
     */
    @Test
    void flowToolbarCommandsAndShortcutsWorkInsideATab() throws Exception {
        List<String> done = new ArrayList<>();
        FxToolkit.call(() -> {
            ApplicationPane app = new ApplicationPane();
            TextField outside = new TextField();
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(outside, app), 600, 400));
            stage.show();
            Pane root = Flow.createRootPane();
            app.getOnAddNode().apply(root);
            Flow flow = new Flow(new FlowContext(new ApplicationContext()));
            // The global action is registered under the name refresh, and the test expects the
            // Screen's refresh command to reach it.
            flow.global().put("refresh", (source, f, c) -> done.add("refresh")).end();
            flow.start(Screen.class, root, c -> new Screen());
            flow.executeStartAction();
            Screen screen = (Screen) flow.getRootContext().current().getActiveBean();
            stage.getScene().getRoot().applyCss();

            ToolBar bar = (ToolBar) root.lookup(".tool-bar");
            // Buttons sit either directly in the toolbar or inside HBox groups, so both levels are
            // searched for the node whose Flow command is refresh.
            Button refresh = (Button) bar.getItems().stream().flatMap(n -> n instanceof HBox
                    ? ((HBox) n).getChildren().stream() : java.util.stream.Stream.of(n))
                    .filter(n -> "refresh".equals(Flow.getCommand(n))).findFirst().orElseThrow();
            refresh.fire();
            assertEquals(List.of("refresh"), done);

            // The same Ctrl+R release is fired at the field twice: first with the focus on the
            // field inside the tab, then with the focus on the outside field. Only the first is
            // expected to run refresh.
            KeyEvent ctrlR = new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.R, false, true, false, false);
            screen.field.requestFocus();
            Event.fireEvent(screen.field, ctrlR.copyFor(screen.field, screen.field));
            assertEquals(List.of("refresh", "refresh"), done, "the shortcut fires while the focus is in the tab");
            outside.requestFocus();
            Event.fireEvent(screen.field, ctrlR.copyFor(screen.field, screen.field));
            assertEquals(2, done.size(), "not while the focus is elsewhere");

            // The toggle group is expected as ToggleButtons inside an HBox of the toolbar, in the
            // order they were added.
            List<ToggleButton> modes = bar.getItems().stream().filter(n -> n instanceof HBox)
                    .flatMap(n -> ((HBox) n).getChildren().stream()).filter(n -> n instanceof ToggleButton)
                    .map(n -> (ToggleButton) n).toList();
            assertEquals(List.of("Day", "Week"), modes.stream().map(ToggleButton::getText).toList());
            assertTrue(modes.get(0).isSelected());
            // Firing Week sets mode, and setting mode back to DAY reselects the Day button, which
            // shows the binding works in both directions.
            modes.get(1).fire();
            assertEquals(Mode.WEEK, screen.mode.get());
            screen.mode.set(Mode.DAY);
            assertTrue(modes.get(0).isSelected());
            stage.close();
            return null;
        });
    }

    /**
     * Menus and items are expected in the order of the number before each name, not the order of
     * the plugins. File comes before Reports, and a separator divides File's group 1 from group 2.
     * _Open precedes _Save even though the Save plugin is listed first. The disabled plugin still
     * gets an item, shown disabled.
     */
    @Test
    void menuBarIsBuiltFromPlugins() throws Exception {
        List<String> opened = new ArrayList<>();
        List<Node> shown = new ArrayList<>();
        List<FxMenu> plugins = new ArrayList<>(List.of(
                new Plugin("{2,_Reports}->{ZZZZ,_More Reports}", true, opened),
                new Plugin("{1,_File}->{2,_Export}->{1,_PDF}", true, opened),
                new Plugin("{1,_File}->{1,_Save}", false, opened),
                new Plugin("{1,_File}->{1,_Open}", true, opened)));
        MenuBar bar = FxToolkit.call(() -> {
            MenuBar m = new MenuBar();
            // Records each node the plugins show and returns null, because no close Runnable is
            // used here.
            MenuUtils.buildMenu(new ApplicationContext(), m, plugins, n -> {
                shown.add(n);
                return null;
            });
            return m;
        });
        assertEquals(List.of("_File", "_Reports"), bar.getMenus().stream().map(Menu::getText).toList());
        List<MenuItem> file = bar.getMenus().get(0).getItems();
        assertEquals(List.of("_Open", "_Save", "-", "_Export"), file.stream()
                .map(i -> i instanceof SeparatorMenuItem ? "-" : i.getText()).toList());
        assertTrue(file.get(1).isDisable());
        Menu export = (Menu) file.get(3);
        assertEquals("_PDF", export.getItems().get(0).getText());
        // Items are fired on the FX thread. Each plugin receives the MenuBar as its root, which
        // gives the @bar suffix, and the first shown label carries Open's full path.
        FxToolkit.call(() -> {
            file.get(0).fire();
            export.getItems().get(0).fire();
            return null;
        });
        assertEquals(List.of("_Open@bar", "_PDF@bar"), opened);
        assertEquals("{1,_File}->{1,_Open}", ((Label) shown.get(0)).getText());
        // The item under Reports gets an action handler too.
        assertNotNull(bar.getMenus().get(1).getItems().get(0).getOnAction());
    }
}
