/*
 * Tests the MDialogs, TaskDialog, TaskMonitor and FxExceptions dialogs, driving them from the test
 * thread. later opens a dialog on the FX thread and completes a future with its result.
 * awaitDialog polls the showing windows until a DialogPane matches, and press fires one of its
 * buttons on the FX thread. A dialog that returns the user's choice returns only after it is
 * closed, so each future is read only after its button has been pressed.
 */
package uk.wellarix.mediamagic.fx;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.concurrent.MTask;

class DialogsTest {

    @Test
    void builderDialogsReturnTheUsersChoice() throws Exception {
        // The yes/no dialog is found by its header text, and its message is expected in the first
        // label of its content.
        CompletableFuture<Boolean> yes = later(() -> MDialogs.create(null, "F1").masthead("Delete it?")
                .message("It cannot be undone").showYesNo());
        DialogPane d = awaitDialog(p -> "Delete it?".equals(p.getHeaderText()));
        assertEquals("It cannot be undone", FxToolkit.call(() -> ((Label) d.getContent().lookup(".label")).getText()));
        press(d, ButtonType.YES);
        assertTrue(yes.get(10, SECONDS));

        // With MDialogs.Yes3, the node for that button type is a parent whose first child is the
        // real button. It starts disabled and labelled Yes...3. Firing a disabled button does
        // nothing, so No closes the dialog and the result is false.
        CompletableFuture<Boolean> delayed = later(() -> MDialogs.create(null, "F1").masthead("Force?").showYesNo(MDialogs.Yes3));
        DialogPane f = awaitDialog(p -> "Force?".equals(p.getHeaderText()));
        Button force = FxToolkit.call(() -> (Button) ((Parent) f.lookupButton(MDialogs.Yes3)).getChildrenUnmodifiable().get(0));
        assertTrue(force.isDisabled());
        assertEquals("Yes...3", force.getText());
        FxToolkit.call(() -> { force.fire(); return null; });
        press(f, ButtonType.NO);
        assertFalse(delayed.get(10, SECONDS), "the count-down button cannot be pressed before its time");

        // Empty input yields the default anonymous, and Cancel yields an empty Optional.
        assertEquals(Optional.of("Bob"), textInput("Bob", ButtonType.OK));
        assertEquals(Optional.of("anonymous"), textInput("", ButtonType.OK));
        assertEquals(Optional.empty(), textInput("Bob", ButtonType.CANCEL));
    }

    /**
     * Opens a name dialog with the default anonymous, types into its text field, presses the
     * button and returns the dialog's result.
     */
    private static Optional<String> textInput(String typed, ButtonType button) throws Exception {
        CompletableFuture<Optional<String>> result = later(() -> MDialogs.showTextInput(null, "F1", "Name", "anonymous"));
        DialogPane d = awaitDialog(p -> p.lookup(".text-field") != null);
        FxToolkit.call(() -> { ((TextField) d.lookup(".text-field")).setText(typed); return null; });
        press(d, button);
        return result.get(10, SECONDS);
    }

    @Test
    void taskDialogAndMonitorFollowATask() throws Exception {
        // Publishes a title, a message, a progress of 1 of 4 and printf output. It then waits in
        // 10 ms steps, up to 2000 times (about 20 s), until cancelled, so the dialog stays open
        // for the checks.
        MTask<String> task = new MTask<>(p -> {
            p.updateTitle("F1 copy");
            p.updateMessage("copying");
            p.updateProgress(1, 4);
            p.printf("file %d", 7);
            for (int i = 0; i < 2000 && !p.isCancelled(); i++) {
                LockSupport.parkNanos(10_000_000);
            }
            return "done";
        });
        TaskMonitor monitor = FxToolkit.call(() -> {
            TaskMonitor m = new TaskMonitor();
            Label anchor = new Label();
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(anchor, m)));
            s.show();
            TaskMonitor.watch(anchor, task);
            TaskDialog.showDialog(anchor, task);
            return m;
        });
        new Thread(task).start();
        Parent dialog = null;
        String state = null;
        // Updates reach the FX thread asynchronously, so this polls up to 100 times at 100 ms.
        // Each pass finds the window titled with the task title and checks its message, progress
        // (1/4 = 0.25), printed text and the monitor's visibility.
        for (int i = 0; i < 100 && !"copying 0.25 file 7 true".equals(state); i++) {
            Thread.sleep(100);
            dialog = FxToolkit.call(() -> Window.getWindows().stream().filter(w -> w instanceof Stage
                    && "F1 copy".equals(((Stage) w).getTitle())).map(w -> w.getScene().getRoot()).findFirst().orElse(null));
            Parent root = dialog;
            state = root == null ? null : FxToolkit.call(() -> ((Label) root.lookup("#messageLabel")).getText() + " "
                    + ((ProgressBar) root.lookup("#progressBar")).getProgress() + " "
                    + ((TextArea) root.lookup("#outputText")).getText().trim() + " " + monitor.isVisible());
        }
        assertEquals("copying 0.25 file 7 true", state);
        // Cancelling ends the task loop, which checks isCancelled. The monitor is then expected to
        // hide within about 5 s (50 checks at 100 ms).
        Node cancel = dialog.lookup("#cancelButton");
        FxToolkit.call(() -> { ((Button) cancel).fire(); return null; });
        for (int i = 0; i < 50 && monitor.isVisible(); i++) {
            Thread.sleep(100);
        }
        assertTrue(task.isCancelled());
        assertFalse(monitor.isVisible());
    }

    /**
     * Fifteen exceptions are reported from a non-FX thread, and the first appears in a dialog.
     */
    @Test
    void exceptionsQueueBehindOneErrorDialog() throws Exception {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 15; i++) {
                FxExceptions.exceptionThrown(new IllegalStateException("F1 failure " + i));
            }
        });
        t.start();
        DialogPane first = awaitDialog(p -> header(p).contains("F1 failure 0"));
        // flush waits for the FX events queued so far, so that any reports the thread posted there
        // are handled before Next is pressed.
        t.join();
        FxToolkit.flush();
        press(first, ButtonType.NEXT);
        DialogPane second = awaitDialog(p -> header(p).contains("F1 failure 1"));
        // Of 15 errors, failure 0 was shown and failure 1 is showing. Eight are queued and five
        // suppressed: 1 + 1 + 8 + 5 = 15.
        assertEquals("There are 8 more errors.\nThere are 5 suppressed errors", second.getContentText());
        press(second, ButtonType.OK);

        // A task that fails while a TaskMonitor watches it is expected to report its exception in
        // the same kind of error dialog.
        MTask<Void> failing = new MTask<>(p -> {
            throw new IllegalStateException("F1 task failed");
        });
        FxToolkit.call(() -> {
            TaskMonitor m = new TaskMonitor();
            Label anchor = new Label();
            new Stage().setScene(new Scene(new StackPane(anchor, m)));
            return TaskMonitor.watch(anchor, failing);
        });
        new Thread(failing).start();
        DialogPane third = awaitDialog(p -> header(p).contains("F1 task failed"));
        assertEquals("", third.getContentText(), "the queue was cleared by OK");
        press(third, ButtonType.OK);
    }

    /**
     * A null header reads as empty, so that contains can be called on it.
     */
    private static String header(DialogPane p) {
        return p.getHeaderText() == null ? "" : p.getHeaderText();
    }

    /**
     * Starts the toolkit, then runs c on the FX thread. The future completes with c's result or
     * its throwable, so get rethrows a failure wrapped in an ExecutionException.
     */
    private static <T> CompletableFuture<T> later(Callable<T> c) {
        FxToolkit.start();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    /**
     * Checks the showing windows every 100 ms, up to 100 times (about 10 s), and fails with an
     * AssertionError if no window root holds a matching dialog pane.
     */
    private static DialogPane awaitDialog(Predicate<DialogPane> match) throws Exception {
        for (int i = 0; i < 100; i++) {
            DialogPane d = FxToolkit.call(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(n -> n instanceof DialogPane)
                    .map(n -> (DialogPane) n).filter(match).findFirst().orElse(null));
            if (d != null) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such dialog is showing");
    }

    /**
     * Fires the button for the given type on the FX thread. The cast expects lookupButton to
     * return a Button.
     */
    private static void press(DialogPane d, ButtonType type) throws Exception {
        FxToolkit.call(() -> {
            ((Button) d.lookupButton(type)).fire();
            return null;
        });
    }
}
