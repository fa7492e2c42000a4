/*
 * Static helpers that report messages and failures to the user through JavaFX alerts, inline nodes
 * and tooltips. Most alert helpers build an Alert with the shared main style and a utility stage,
 * then either block with showAndWait or return at once with show. The exception overloads all
 * funnel into FxExceptions.exceptionThrown. The CompletableFuture and handleException helpers let
 * asynchronous pipelines report a failure and still pass it on.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.beans.ExceptionListener;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.StageStyle;

import res.R;

import uk.wellarix.mediamagic.common.utils.ErrorUtils;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.AwesomeIcon;
import uk.wellarix.mediamagic.fx.FxExceptions;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.control.CommandLink;
import uk.wellarix.mediamagic.util.mail.MailUtils;

public class FXErrors {

    /**
     * Adapts java.beans exception reporting: each exception is shown with its own message as the
     * title.
     */
    public static final ExceptionListener EXCEPTION_LISTENER = e -> exception(e.getMessage(), e);

    public static void info(Node parent, String message) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(message);
        alert.showAndWait();
    }

    public static void info(Node parent, String title, String message) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public static void warning(String message) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public static void warning(Node parent, String message) {
        Alert alert = new Alert(AlertType.WARNING);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public static void error(Node parent, String message) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public static void error(String title, String message) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Unlike error, this returns as soon as the alert is shown instead of waiting for it to close.
     */
    public static void errorOnStart(String title, String message) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.show();
    }

    /**
     * Returns true only when the user picks Continue; closing the dialog without a choice counts
     * as Abort.
     */
    public static boolean continueAbortWarning(Node parent, String message) {
        CommandLink<ButtonType> abort = new CommandLink<>(ButtonType.CANCEL, "Abort",
                "Do not continue with the current action", new AwesomeIcon('\uf017'));
        CommandLink<ButtonType> cont = new CommandLink<>(MDialogs.Continue, "Continue", "Save the data and continue", new AwesomeIcon('\uf00c'));
        return (MDialogs.create(parent).masthead(message).showLinks(abort, cont).orElse(ButtonType.CANCEL) == MDialogs.Continue);
    }

    public static void selectionError(Node parent) {
        selectionError(parent, "Please select a row.");
    }

    /**
     * Non-blocking, like errorOnStart, and titled instead of carrying a header.
     */
    public static void selectionError(Node parent, String message) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle("Selection Error");
        alert.setContentText(message);
        alert.show();
    }

    public static void exception(Node parent, String title, Throwable e) {
        FxExceptions.exceptionThrown(e);
    }

    /**
     * The title is derived from the exception through ErrorUtils.getTitle.
     */
    public static void exception(Node parent, Throwable e) {
        exception(parent, ErrorUtils.getTitle(e), e);
    }

    public static void exception(String title, Throwable e) {
        exception(null, title, e);
    }

    public static void exception(Throwable e) {
        exception("Error", e);
    }

    /**
     * Builds an inline error view instead of a dialog, after logging the exception at SEVERE. The
     * grid holds the user-facing message in row 0, a caption in row 1 and the full formatted stack
     * trace in row 2, read-only and wrapped. The text area grows in both directions, so it fills
     * whatever space the grid is given.
     */
    public static Parent exceptionNode(Throwable e) {
        MLogger.log(FXErrors.class).log(Level.SEVERE, e.getMessage(), e);
        String exceptionText = MLogger.format(e);
        Label message = new Label(ErrorUtils.getMessage(e));
        GridPane.setMargin(message, new Insets(5d, 0d, 5d, 0d));

        Label label = new Label("The exception stacktrace was:");
        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(message, 0, 0);
        expContent.add(label, 0, 1);
        expContent.add(textArea, 0, 2);
        return expContent;
    }

    /**
     * Shows the exception and returns a future already completed with it, so a composition step
     * can return it and its dependents still see the failure.
     */
    public static <T> CompletableFuture<T> exceptionally(Throwable e) {
        exception(e);
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(e);
        return f;
    }

    public static <T> CompletableFuture<T> exceptionally(Node n, Throwable e) {
        exception(n, e);
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(e);
        return f;
    }

    /**
     * Shaped for CompletableFuture.handle: a failure is logged, shown later on the FX application
     * thread through runLater, and mapped to null. Without a failure, the value passes through.
     * Because the dialog is deferred, this can be called from any thread.
     */
    public static <T> T handleException(T value, Throwable e) {
        if (e != null) {
            MLogger.log(FXErrors.class).log(Level.SEVERE, e.getMessage(), e);
            Platform.runLater(() -> exception(e));
            return null;
        } else {
            return value;
        }
    }

    /**
     * The first item mails the message and the formatted stack trace through MailUtils, and a
     * failure while sending is only logged. The Cancel item has no action attached.
     */
    public static ContextMenu createExceptionContextMenu(Throwable e) {
        MenuItem email = new MenuItem("Send error report");
        email.setOnAction((event) -> {
            try {
                final String to = "bugs@support.example";
                MailUtils.sendEmail(to, "AutoMagicFx Error Report", false,
                        e.getMessage() + "\n" + MLogger.format(e));

            } catch (Exception ex) {
                MLogger.log(FXErrors.class).log(Level.SEVERE, e.getMessage(), e);
            }
        });
        return new ContextMenu(email, new MenuItem("Cancel"));
    }

    /**
     * Returns true only for OK; closing the alert without pressing a button counts as Cancel.
     */
    public static boolean showConfirmDialog(Object owner, String title, String message) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setHeaderText(title);
        MDialogs.setOwner((Dialog) alert, owner);
        alert.setContentText(message);

        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> o = alert.showAndWait();
        return (o.orElse(ButtonType.CANCEL) == ButtonType.OK);
    }

    /**
     * Returns true only for Yes; closing the alert without a choice counts as No.
     */
    public static boolean showYesNoDialog(Object owner, String title, String message) {
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setHeaderText(title);
        MDialogs.setOwner((Dialog) alert, owner);
        alert.setContentText(message);

        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        Optional<ButtonType> o = alert.showAndWait();
        return (o.orElse(ButtonType.NO) == ButtonType.YES);
    }

    /**
     * Places the tooltip at the node's top-left corner in screen coordinates and, for a Region,
     * matches the node's width. The tooltip is returned so the caller can hide it later.
     */
    public static Tooltip showNotification(Parent node, String text) {
        Tooltip popup = new Tooltip(text);
        popup.getStyleClass().add("notification");
        popup.setWrapText(true);
        popup.setGraphic(R.icons.warningLarge());
        Bounds b = node.localToScreen(node.getBoundsInLocal());
        if (node instanceof Region) {
            popup.setWidth(((Region) node).getWidth());
        }
        popup.show(node, b.getMinX(), b.getMinY());
        return popup;
    }

    /**
     * Same placement as the plain variant, but the text becomes a hyperlink that runs the given
     * action when clicked.
     */
    public static Tooltip showNotification(Parent node, String text, Runnable action) {
        Hyperlink link = new Hyperlink(text);
        link.setGraphic(R.icons.warningLarge());
        link.setOnAction(event -> action.run());

        Tooltip popup = new Tooltip();
        popup.getStyleClass().add("notification");
        popup.setWrapText(true);
        popup.setGraphic(link);
        Bounds b = node.localToScreen(node.getBoundsInLocal());
        if (node instanceof Region) {
            popup.setWidth(((Region) node).getWidth());
        }
        popup.show(node, b.getMinX(), b.getMinY());
        return popup;
    }
}
