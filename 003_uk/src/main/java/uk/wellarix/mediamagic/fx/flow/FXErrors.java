/*
 * Provides static JavaFX helpers for telling the user about problems. They cover styled
 * information, warning and error alerts, confirmation and yes/no dialogs, an embeddable exception
 * view, notification popups and an error-report context menu. Every exception overload ends in
 * FxExceptions.exceptionThrown, which receives only the throwable. Helpers for CompletableFuture
 * pipelines show the error, then return either an already-failed future or null. Alerts that use
 * showAndWait block until closed and must run on the JavaFX application thread, so handleException
 * defers its display with Platform.runLater.
 */
package uk.wellarix.mediamagic.fx.flow;

import java.beans.ExceptionListener;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.StageStyle;

import org.slf4j.Logger;

import res.R;

import uk.wellarix.mediamagic.core.utils.Exceptions;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.accio.AwesomeIcon;
import uk.wellarix.mediamagic.fx.FxExceptions;
import uk.wellarix.mediamagic.fx.MDialogs;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.control.CommandLink;
import uk.wellarix.mediamagic.common.util.mail.Attachment;
import uk.wellarix.mediamagic.common.util.mail.MailUtils;

public class FXErrors {
    private static final Logger log = MLogger.log(FXErrors.class);

    /**
     * Adapts java.beans error reporting: the exception's message becomes the title.
     */
    public static final ExceptionListener EXCEPTION_LISTENER = e -> exception(e.getMessage(), e);



    /**
     * Modal information alert with the application stylesheet; the message goes in the header, and
     * the call blocks until the alert is dismissed.
     */
    public static void info(Node parent, String message) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.getDialogPane().setStyle(R.mainStyle.getStyle());
            alert.setResizable(true);
            alert.initStyle(StageStyle.UTILITY);
            alert.setHeaderText(message);
            alert.showAndWait();
    }
    public static void info(Node parent, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setResizable(true);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }

    /**
     * Same setup as info, but with the warning alert type.
     */
    public static void warning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setResizable(true);
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
    /**
     * The node is not used; the alert is shown exactly as by warning(String).
     */
    public static void warning(Node parent, String message) {
        warning(message);
    }

    public static void error(Node parent, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setResizable(true);
        alert.initStyle(StageStyle.UTILITY);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
    public static void error(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.initStyle(StageStyle.UTILITY);
        alert.setResizable(true);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
    /**
     * Uses show, so it returns at once instead of waiting for the user as error does.
     */
    public static void errorOnStart(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setResizable(true);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.show();
    }

    /** @return False for Abort (Stop the current process), else true for continue */
    public static boolean continueAbortWarning(Node parent, String message) {
        // Abort maps to the standard CANCEL button type, while Continue uses MDialogs.Continue,
        // the only result that yields true.
        CommandLink<ButtonType> abort =  new CommandLink<>(ButtonType.CANCEL, "Abort", "Do not continue with the current action", new AwesomeIcon('\uf017'));
        CommandLink<ButtonType> cont =  new CommandLink<>(MDialogs.Continue, "Continue", "Save the data and continue", new AwesomeIcon('\uf00c'));
        // Closing the dialog without choosing maps to CANCEL, so only an explicit Continue returns
        // true.
        return MDialogs.create(parent).masthead(message).showLinks(abort, cont).orElse(ButtonType.CANCEL) == MDialogs.Continue;
    }

    /**
     * Uses a default prompt asking the user to pick a row.
     */
    public static void selectionError(Node parent) {
        selectionError(parent, "Please select a row.");
    }
        /**
         * Non-blocking error alert titled as a selection error.
         */
        public static void selectionError(Node parent, String message) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.getDialogPane().setStyle(R.mainStyle.getStyle());
            alert.initStyle(StageStyle.UTILITY);
            alert.setHeaderText(message);
            alert.setTitle("Selection Error");
            alert.show();
        }


    /**
     * Only the throwable is passed on; the node and title do not affect what is shown.
     */
    public static void exception(Node parent, String title, Throwable e) {
        FxExceptions.exceptionThrown(e);
    }
    /**
     * Derives the title from the exception through Exceptions.getTitle.
     */
    public static void exception(Node parent,Throwable e) {
        exception(parent, Exceptions.getTitle(e), e);
    }
    public static void exception(String title,Throwable e) {
        exception(null, title, e);
    }
    public static void exception(Throwable e) {
        exception("Error", e);
    }


    /**
     * Logs the exception, then builds a three-row grid: its message, a caption, and a read-only
     * wrapping text area holding the formatted stack trace. The text area grows to fill the space.
     * The grid is returned for the caller to place, for example as the view of a failed FXML load.
     */
    public static Parent exceptionNode(Throwable e) {
        log.error(e.getMessage(), e);
        String exceptionText = MLogger.format(e);
        Label message = new Label(Exceptions.getMessage(e));
        // Gap of 5 above and below the message only.
        GridPane.setMargin(message, new Insets(5, 0, 5, 0));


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
     * Shows the error, then returns an already-failed future carrying the same throwable, so a
     * compose step can report and propagate a failure in one return.
     */
    public static <T> CompletableFuture<T> exceptionally(Throwable e) {
        exception(e);
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(e);
        return f;
    }

    /**
     * Same, but using the node-aware exception display.
     */
    public static <T> CompletableFuture<T> exceptionally(Node n, Throwable e) {
        exception(n, e);
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(e);
        return f;
    }

    /** Used for handling exception in a {@link java.util.concurrent.CompletableFuture} with {@link java.util.concurrent.CompletableFuture#handle(java.util.function.BiFunction)}
     * <p>If an excpetion is detected it will be logged and displayedso the user can view the stacktrace.
     * @return null on exception or value on success
     */
    public static <T> T handleException(T value, Throwable e) {
        // Logs at once but shows the dialog later on the FX thread, because handle callbacks may
        // run on any thread.
        if (e!=null) {
            log.error(e.getMessage(), e);
            Platform.runLater(()-> exception(e));
        } else {
            return value;
        }
        return null;
    }

    /**
     * The report item mails the message and formatted stack trace using the first configured mail
     * settings, and a failure to send is only logged. The Cancel item has no action and simply
     * closes the menu.
     */
    public static ContextMenu createExceptionContextMenu(Throwable e) {
        MenuItem email = new MenuItem("Send error report");
        email.setOnAction(event -> {
            try {
                MailUtils.sendEmail(MailUtils.getSettings().get(0), jakarta.mail.internet.InternetAddress.parse("bugs@support.example"), "AutoMagicFx Error Report", "text/plain", e.getMessage()+"\n"+MLogger.format(e), new Attachment[0]);
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
        });

        return new ContextMenu(email, new MenuItem("Cancel"));
    }

    /**
     * Returns true only for OK; closing the dialog counts as CANCEL.
     */
    public static boolean showConfirmDialog(Object owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setHeaderText(title);
        MDialogs.setOwner(alert, owner);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> o = alert.showAndWait();
        return o.orElse(ButtonType.CANCEL)==ButtonType.OK;
    }
    /**
     * Returns true only for YES; closing the dialog counts as NO.
     */
    public static boolean showYesNoDialog(Object owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.getDialogPane().setStyle(R.mainStyle.getStyle());
        alert.setHeaderText(title);
        MDialogs.setOwner(alert, owner);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        Optional<ButtonType> o = alert.showAndWait();
        return o.orElse(ButtonType.NO)==ButtonType.YES;
    }


    /**
     * Shows a tooltip-styled popup at the node's top-left corner on screen, with a warning label
     * and a close icon that hides it. The popup matches the node's width when the node is a
     * Region, and it is returned so the caller can hide it.
     */
    public static Tooltip showNotification(Node node, String text) {

        Tooltip popup = new Tooltip();
        popup.getStyleClass().add("notification");


        Node closeIcon = R.svgPaths.close();
        closeIcon.setOnMouseClicked(event -> popup.hide());

        HBox content = new HBox(Units.em(1), new Label(text, R.icons.warningLarge()), closeIcon);
        content.setAlignment(Pos.CENTER);
        popup.setGraphic(content);

        // Converts local bounds to screen coordinates, because Tooltip.show takes screen
        // positions.
        Bounds b = node.localToScreen(node.getBoundsInLocal());
        if (node instanceof Region) {
            popup.setWidth(((Region)node).getWidth());
        }
        popup.show(node, b.getMinX(), b.getMinY());
        return popup;
    }


    /**
     * Same popup, but the text is a link: clicking it hides the popup first, then runs the action.
     */
    public static Tooltip showNotification(Node node, String text, Runnable action) {
        Tooltip popup = new Tooltip();
        popup.getStyleClass().add("notification");
        // Lets long text wrap within the width taken from the node.
        popup.setWrapText(true);

        Hyperlink link = new Hyperlink(text);
        link.setGraphic(R.icons.warningLarge());
        link.setOnAction(event -> {
            popup.hide();
            action.run();
        });

        Node closeIcon = R.svgPaths.close();
        closeIcon.setOnMouseClicked(event -> popup.hide());

        HBox content = new HBox(Units.em(1), link, closeIcon);
        content.setAlignment(Pos.CENTER);
        popup.setGraphic(content);

        Bounds b = node.localToScreen(node.getBoundsInLocal());
        if (node instanceof Region) {
            popup.setWidth(((Region)node).getWidth());
        }
        popup.show(node, b.getMinX(), b.getMinY());
        return popup;
    }

}
