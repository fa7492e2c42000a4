/*
 * Builds small JavaFX controls on the FX thread through FxToolkit.call, drives each with synthetic
 * events, property changes or real time, and reads its state back as plain values for the test
 * thread to assert on. Some controls finish their work later, on timers or other threads. That
 * work is waited for by polling: await and awaitLogged re-read a probe every 100 ms for up to
 * about 5 s, and FxToolkit.flush lets queued FX work run before a check. Drag boards are built
 * over a reflective TKClipboard proxy, and drag events are fired straight at the target node.
 */
package uk.wellarix.mediamagic.fx.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import uk.wellarix.mediamagic.fx.ApplicationPane;
import uk.wellarix.mediamagic.fx.ApplicationService;
import uk.wellarix.mediamagic.fx.FxToolkit;
import uk.wellarix.mediamagic.fx.flow.ApplicationContext;

class OtherControlsTest {

    /**
     * Runs probe on the FX thread and re-runs it every 100 ms until done accepts the value, giving
     * up after 50 retries (about 5 s). The last value is returned either way, so the caller's
     * assertion is what reports a timeout.
     */
    private static <T> T await(java.util.concurrent.Callable<T> probe, java.util.function.Predicate<T> done) throws Exception {
        T v = FxToolkit.call(probe);
        for (int i = 0; i < 50 && !done.test(v); i++) {
            Thread.sleep(100);
            v = FxToolkit.call(probe);
        }
        return v;
    }

    /**
     * Wraps n in a StackPane in a new 400 by 300 window so it is skinned and can be laid out and
     * looked up; the stage is returned so a test can close it.
     */
    private static Stage show(Node n) {
        Stage stage = new Stage();
        stage.setScene(new Scene(new StackPane(n), 400, 300));
        stage.show();
        return stage;
    }

    @Test
    void dropFileReceiverTakesDroppedFiles() throws Exception {
        // Filled by the receiver's callback on the FX thread and read only after FxToolkit.call
        // has returned.
        List<File> received = new ArrayList<>();
        List<Object> seen = FxToolkit.call(() -> {
            DropFileReceiver r = new DropFileReceiver(received::addAll);
            Dragboard text = board(DataFormat.PLAIN_TEXT, "not a file");
            Dragboard files = board(DataFormat.FILES, List.of(new File("/tmp/f2a.csv")));
            // Text content must not be accepted: with no mode set, getAcceptedTransferMode is
            // null, which String.valueOf turns into the "null" expected below.
            DragEvent overText = drag(DragEvent.DRAG_OVER, text, r);
            DragEvent overFiles = drag(DragEvent.DRAG_OVER, files, r);
            // The drop reuses the files board; the receiver is expected to hand its file list to
            // the callback and mark the drop completed.
            DragEvent dropped = drag(DragEvent.DRAG_DROPPED, files, r);
            return List.of(String.valueOf(overText.getAcceptedTransferMode()), overFiles.getAcceptedTransferMode(),
                    dropped.isDropCompleted(), r.getText());
        });
        assertEquals(List.of("null", TransferMode.LINK, true, "Drag file here..."), seen);
        assertEquals(List.of(new File("/tmp/f2a.csv")), received);
    }

    /** A drag board as the OS hands it over, holding one kind of content. */
    private static Dragboard board(DataFormat format, Object content) {
        // Answers the clipboard queries from format and content, and every other method returns
        // null. hasContent and getContent compare the requested format with equals, so a board
        // made for PLAIN_TEXT reports no FILES content.
        return DragboardHelper.createDragboard((TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                new Class<?>[] { TKClipboard.class }, (p, m, a) -> switch (m.getName()) {
                    case "getTransferModes" -> EnumSet.allOf(TransferMode.class);
                    case "getContentTypes" -> Set.of(format);
                    case "hasContent" -> format.equals(a[0]);
                    case "getContent" -> format.equals(a[0]) ? content : null;
                    default -> null;
                }));
    }

    private static DragEvent drag(javafx.event.EventType<DragEvent> type, Dragboard board, Node target) {
        // All coordinates are 1 and the offered mode is LINK, which is why LINK is the accepted
        // mode the drop test expects; the node is also the gesture target.
        DragEvent e = new DragEvent(type, board, 1, 1, 1, 1, TransferMode.LINK, null, target, null);
        // Dispatch is synchronous, so acceptance and drop completion are already recorded when the
        // caller reads them back from this event.
        Event.fireEvent(target, e);
        return e;
    }

    @Test
    void countDownButtonWaitsBeforeItCanBePressed() throws Exception {
        // A count of 1: the button starts disabled, with the remaining count appended to its text.
        CountDownButton b = FxToolkit.call(() -> new CountDownButton(1, "Go"));
        assertEquals("Go...1 true", FxToolkit.call(() -> b.getText() + " " + b.isDisabled()));
        List<Throwable> uncaught = new ArrayList<>();
        // Exceptions thrown on the FX thread while the count runs go to this handler; the previous
        // handler is returned so it can be put back.
        Thread.UncaughtExceptionHandler old = FxToolkit.call(() -> {
            Thread.UncaughtExceptionHandler h = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
            b.runDownProperty().set(true);
            return h;
        });
        try {
            // The count is over when the suffix is gone and the button is enabled.
            assertEquals("Go false", await(() -> b.getText() + " " + b.isDisabled(), "Go false"::equals));
            // The extra wait plus a flush lets any tick still queued after the count ends run, so
            // an exception it throws is caught before the check below.
            Thread.sleep(300);
            FxToolkit.flush();
        } finally {
            // Restored in finally, on the FX thread where it was set, so the capturing handler is
            // removed even if the wait fails.
            FxToolkit.call(() -> { Thread.currentThread().setUncaughtExceptionHandler(old); return null; });
        }
        assertEquals(List.of(), uncaught);
    }

    @Test
    void delayedChangeListenerFiresAfterItsOwnDelay() throws Exception {
        // Thread-safe list, because the listener appends on the FX thread after its delay while
        // the test thread reads it.
        List<String> fired = new java.util.concurrent.CopyOnWriteArrayList<>();
        FxToolkit.call(() -> { new DelayedChangeListener<String>(Duration.millis(50), fired::add).updateValue("x"); return null; });
        // 350 ms is well past the 50 ms delay; exactly one call with the updated value is
        // expected.
        Thread.sleep(350);
        assertEquals(List.of("x"), fired);
    }

    @Test
    void fieldCellShowsItsLabelAboveTheField() throws Exception {
        double[] ys = FxToolkit.call(() -> {
            TextField field = new TextField();
            FieldCell cell = new FieldCell("Surname", field);
            Stage stage = show(cell);
            cell.layout();
            // The first node inside the cell with style class text, taken as the label's text.
            Node text = cell.lookup(".text");
            double[] r = { text.getBoundsInParent().getMaxY(), field.getBoundsInParent().getMinY() };
            stage.close();
            return r;
        });
        // A positive bottom edge shows the label was laid out, and it must end at or above the
        // field's top.
        assertTrue(ys[0] > 0 && ys[0] <= ys[1], "label above the field");
    }

    @Test
    void tabAndAccordionGeneratorsBuildLazilyAndRefreshOnChange() throws Exception {
        StringProperty client = new SimpleStringProperty("Ann");
        List<String> log = new ArrayList<>();
        List<Object> seen = FxToolkit.call(() -> {
            TabPane tabs = new TabPane();
            // Each tab gets a Label factory and an update callback that logs the tab name with the
            // current client; the log order checked below records every build and refresh.
            TabGenerator g = TabGenerator.create(tabs, client)
                    .tab("Client", Label::new, (Label l, String tab) -> log.add(tab + ":" + client.get()))
                    .tab("Orders", Label::new, (Label l, String tab) -> log.add(tab + ":" + client.get()));
            // Only the selected first tab is built at creation (Client:Ann), so the second tab's
            // content is still null.
            List<Object> r = new ArrayList<>(List.of(tabs.getTabs().get(1).getContent() == null, g.contains("Orders")));
            tabs.getSelectionModel().select(1);
            // Changing the client while Orders is selected refreshes only Orders (Orders:Bob);
            // reselecting Client then logs Client:Bob.
            client.set("Bob");
            tabs.getSelectionModel().select(0);
            r.add(tabs.getTabs().get(1).getContent() instanceof Label);

            Accordion acc = new Accordion();
            // Panes start collapsed and unbuilt; Notes is logged only after it is expanded, as
            // Notes:Cy.
            AccordionGenerator.create(acc, client)
                    .tab("Notes", Label::new, (Label l, String pane) -> log.add(pane + ":" + client.get()))
                    .tab("Files", Label::new, (Label l, String pane) -> log.add(pane + ":" + client.get()));
            Stage stage = show(acc);
            TitledPane files = acc.getPanes().get(1);
            r.add(files.getContent() == null);
            files.setExpanded(true);
            // The selected Client tab and the expanded Files pane both refresh, in that order:
            // Client:Cy, then Files:Cy.
            client.set("Cy");
            acc.getPanes().get(0).setExpanded(true);
            stage.close();
            return r;
        });
        assertEquals(List.of(true, true, true, true), seen);
        assertEquals(List.of("Client:Ann", "Orders:Ann", "Orders:Bob", "Client:Bob", "Files:Bob", "Client:Cy", "Files:Cy", "Notes:Cy"), log);
    }

    @Test
    void statusBarShowsUserMemoryAndOpensTheLog() throws Exception {
        List<Node> opened = new ArrayList<>();
        StringProperty user = new SimpleStringProperty("ANN");
        MStatusBar bar = FxToolkit.call(() -> {
            MStatusBar b = new MStatusBar(user);
            b.context = new ApplicationContext();
            // Every method of the stub service records its first argument as the opened node and
            // returns a no-op Runnable.
            b.context.register(ApplicationService.class, (ApplicationService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { ApplicationService.class }, (proxy, m, args) -> {
                        opened.add((Node) args[0]);
                        return (Runnable) () -> { };
                    }));
            b.setText("Ready");
            return b;
        });
        // The memory label is filled in after construction, so it is polled until it starts with
        // Free:.
        String memory = await(() -> ((Label) bar.getRightItems().get(0)).getText(), s -> s.startsWith("Free:"));
        assertTrue(memory.matches("Free:[\\d.]+M / Max: [\\d.]+M"), memory);
        List<String> texts = FxToolkit.call(() -> {
            user.set("BOB");
            ((Button) bar.getRightItems().get(2)).fire();
            // Only direct Label children are collected, so the status text Ready is the only one
            // expected.
            return bar.getChildren().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).collect(Collectors.toList());
        });
        assertEquals(List.of("Ready"), texts);
        assertEquals("BOB", FxToolkit.call(() -> ((Label) bar.getRightItems().get(4)).getText()));
        assertEquals(1, opened.size());
        assertTrue(opened.get(0) instanceof LogPane);
        assertEquals("Log Viewer", FxToolkit.call(() -> ApplicationPane.getTitle(opened.get(0))));
    }

    @Test
    void progressBarLabelsThePercentage() throws Exception {
        // 0.25 shows as 25%, 0.333 as 33.3% with one decimal, and -1 clears the label.
        assertEquals(List.of("25%", "33.3%", ""), FxToolkit.call(() -> {
            ProgressIndicatorBar bar = new ProgressIndicatorBar();
            Label label = (Label) bar.getChildren().get(1);
            bar.setProgress(0.25);
            String quarter = label.getText();
            bar.setProgress(0.333);
            String third = label.getText();
            bar.setProgress(-1);
            return List.of(quarter, third, label.getText());
        }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void logPaneListsJulRecordsAtTheDisplayLevel() throws Exception {
        Logger jul = Logger.getLogger("f2a.logpane");
        LogPane pane = FxToolkit.call(LogPane::new);
        ListView<LogRecord> list = (ListView<LogRecord>) pane.getCenter();
        HBox top = (HBox) pane.getTop();
        // In the top bar, child 6 is the level filter and child 1 the clear button.
        ComboBox<Level> display = (ComboBox<Level>) top.getChildren().get(6);
        try {
            jul.warning("F2a first warning");
            awaitLogged(list, "F2a first warning");
            assertEquals("F2a first warning", FxToolkit.call(() -> list.getItems().get(0).getMessage()));
            // At display level SEVERE the next WARNING must be hidden, while the SEVERE record is
            // listed first, newest at index 0.
            FxToolkit.call(() -> { display.setValue(Level.SEVERE); return null; });
            jul.warning("F2a hidden warning");
            jul.severe("F2a severe");
            awaitLogged(list, "F2a severe");
            List<String> shown = FxToolkit.call(() -> list.getItems().stream().map(LogRecord::getMessage).collect(Collectors.toList()));
            assertEquals("F2a severe", shown.get(0));
            assertFalse(shown.contains("F2a hidden warning"));
            FxToolkit.call(() -> { ((Button) top.getChildren().get(1)).fire(); return null; });
            // The flush lets queued FX work from the clear run before the list is checked empty.
            FxToolkit.flush();
            assertTrue(FxToolkit.call(() -> list.getItems().isEmpty()));
        } finally {
            // Puts the display level back to ALL even when a check fails.
            FxToolkit.call(() -> { display.setValue(Level.ALL); return null; });
        }
    }

    /** LogPane hands records to the FX thread from a thread of its own: wait (5 s at most) until one is listed. */
    private static void awaitLogged(ListView<LogRecord> list, String message) throws Exception {
        // Returns quietly after 50 tries, so the assertion that follows is what reports a missing
        // record.
        for (int i = 0; i < 50 && !FxToolkit.call(() -> list.getItems().stream().anyMatch(r -> message.equals(r.getMessage()))); i++) {
            Thread.sleep(100);
        }
    }
}
