/*
 * Shows JavaFX alert dialogs for information, warnings, errors, selection problems, confirmations
 * and exceptions. The exception variants log the throwable and ask ExplainExceptions for an
 * explanation. They then build an alert whose header is that explanation, or the raw message when
 * there is none, and whose expandable area comes from exceptionNode. exceptionally and
 * handleException adapt this to CompletableFuture pipelines. Most methods create and show alerts
 * directly, so they must run on the JavaFX application thread. handleException instead queues its
 * dialog with Platform.runLater.
 */
package uk.wellarix.mediamagic.accio;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.StageStyle;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class FXErrors {
	public static final Logger log = MLogger.log(FXErrors.class);
	/**
	 * Blocks in showAndWait until the user closes the dialog, with the message shown as the
	 * header.
	 */
	public static void info(Node parent, String message) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initStyle(StageStyle.UTILITY);
		alert.setHeaderText(message);
		alert.showAndWait();
	}
	public static void info(Node parent, String title, String message) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.initStyle(StageStyle.UTILITY);
		alert.setHeaderText(title);
		alert.setContentText(message);
		alert.showAndWait();
	}
	public static void warning(Node parent, String message) {
		Alert alert = new Alert(AlertType.WARNING);
		alert.initStyle(StageStyle.UTILITY);
		alert.setContentText(message);
		alert.showAndWait();
	}
	public static void error(Node parent, String message) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.initStyle(StageStyle.UTILITY);
		alert.setContentText(message);
		alert.showAndWait();
	}
	public static void error(String title, String message) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.initStyle(StageStyle.UTILITY);
		alert.setHeaderText(title);
		alert.setContentText(message);
		alert.showAndWait();
	}
	/**
	 * Falls back to a default prompt asking the user to pick a row.
	 */
	public static void selectionError(Node parent) {
		selectionError(parent, "Please select a row.");
	}
	/**
	 * Unlike most dialogs here, this one uses show, so it returns at once without waiting for the
	 * user.
	 */
	public static void selectionError(Node parent, String message) {
		
		Alert alert = new Alert(AlertType.ERROR);
		alert.initStyle(StageStyle.UTILITY);
		alert.setTitle("Selection Error");
		alert.setContentText(message);
		alert.show();
		
	}
	
	/**
	 * The dialog is owned by the parent's window, so parent must already sit in a scene attached
	 * to a window. When an explanation exists, it becomes the header and the raw message becomes
	 * the content. Otherwise the raw message is the header and no content text is set. Uses show,
	 * so the call does not block.
	 */
	public static void exception(Node parent, String title, Throwable e) {
		String explanation = ExplainExceptions.explain(e);
		log.error("EXPLAIN: "+explanation);
		log.error(e.getMessage(), e);
		Alert exc = new Alert(AlertType.ERROR);
		exc.initStyle(StageStyle.UTILITY);
		exc.initOwner(parent.getScene().getWindow());
		
		if (explanation != null && explanation.length() > 0) {
			exc.setContentText(e.getMessage());
			exc.getDialogPane().setHeaderText(explanation);
		} else {
			exc.getDialogPane().setHeaderText(e.getMessage());
		}
		
		exc.getDialogPane().setExpandableContent(exceptionNode(e));
		exc.setTitle(title);
		exc.show();
	}
	
	
	public static void exception(Node parent, Throwable e) {
		exception(parent, "Error", e);
	}
	/**
	 * Same layout as the node variant, but with no owner window. When an explanation exists, the
	 * second check replaces the content text with it, so both header and content show the
	 * explanation and the raw message appears only in the expandable area.
	 */
	public static void exception(String title, Throwable e) {
		log.error(e.getMessage(), e);
		Alert exc = new Alert(AlertType.ERROR);
		exc.initStyle(StageStyle.UTILITY);
		String explanation = ExplainExceptions.explain(e);
		if (explanation != null && explanation.length() > 0) {
			exc.setContentText(e.getMessage());
			exc.getDialogPane().setHeaderText(explanation);
		} else {
			exc.getDialogPane().setHeaderText(e.getMessage());
		}
		if (explanation != null && explanation.length() > 0) {
			exc.setContentText(explanation);
		}
		exc.getDialogPane().setExpandableContent(exceptionNode(e));
		exc.setTitle(title);
		exc.show();
	}
	
	/**
	 * Like the titled variant, except the raw message stays as the content text and the alert
	 * keeps its default title.
	 */
	public static void exception(Throwable e) {
		log.error(e.getMessage(), e);
		Alert exc = new Alert(AlertType.ERROR);
		exc.initStyle(StageStyle.UTILITY);
		
		String explanation = ExplainExceptions.explain(e);
		
		if (explanation != null && explanation.length() > 0) {
			exc.setContentText(e.getMessage());
			exc.getDialogPane().setHeaderText(explanation);
		} else {
			exc.getDialogPane().setHeaderText(e.getMessage());
		}
		
		exc.getDialogPane().setExpandableContent(exceptionNode(e));
		exc.show();
	}
	
	/**
	 * Prints the stack trace into a string through a PrintWriter over a StringWriter. It then
	 * stacks the message, a caption and a read-only wrapping text area in three grid rows. The
	 * text area may grow in both directions so that it fills the expanded dialog.
	 */
	public static Node exceptionNode(Throwable e) {
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String exceptionText = sw.toString();
		
		Label message = new Label(e.getMessage());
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
	 * Shows the error, then returns a future already completed exceptionally with the same
	 * throwable. A stage in a composition can return it so the failure keeps propagating.
	 */
	public static <T> CompletableFuture<T> exceptionally(Throwable e) {
		exception(e);
		CompletableFuture<T> f = new CompletableFuture<T>();
		f.completeExceptionally(e);
		return f;
	}
	public static <T> CompletableFuture<T> exceptionally(Node n, Throwable e) {
		exception(n, e);
		CompletableFuture<T> f = new CompletableFuture<T>();
		f.completeExceptionally(e);
		return f;
	}
	
	
	/**
	 * Shaped for a handle callback. When e is non-null, it logs the error, queues the dialog on
	 * the FX thread and yields null; otherwise it passes value through. A null value is also a
	 * normal result, so the return alone does not distinguish the two cases.
	 */
	public static <T> T handleException(T value, Throwable e) {
		if (e != null) {
			log.error(e.getMessage(), e);
			Platform.runLater(() -> exception(e));
			return null;
		}
		return value;
	}
	
	/**
	 * Returns true only when OK is pressed. Closing the dialog without a button gives an empty
	 * result, which counts as Cancel.
	 */
	public static boolean showConfirmDialog(Object owner, String title, String message) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initStyle(StageStyle.UTILITY);
		alert.setHeaderText(title);
		alert.setContentText(message);
		alert.getButtonTypes().setAll( ButtonType.OK, ButtonType.CANCEL);
		Optional<ButtonType> o = alert.showAndWait();
		return o.orElse(ButtonType.CANCEL) == ButtonType.OK;
	}
	/**
	 * Returns true only for Yes. Closing the dialog without a button counts as No.
	 */
	public static boolean showYesNoDialog(Object owner, String title, String message) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setHeaderText(title);
		alert.initStyle(StageStyle.UTILITY);
		alert.setContentText(message);
		alert.getButtonTypes().setAll( ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> o = alert.showAndWait();
		return o.orElse(ButtonType.NO) == ButtonType.YES;
	}
	
}
