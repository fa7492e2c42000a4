/*
 * Collects uncaught errors into a bounded observable queue and shows them one at a time in an
 * error dialog on the JavaFX thread. exceptionThrown hands each throwable to the FX thread, where
 * _exceptionThrown logs it and appends an ErrorRecord. The list property's invalidated hook then
 * calls showException unless a dialog is already up. The dialog shows the first queued record with
 * counts of the rest, and its buttons clear the queue, open details, mail every queued record, or
 * step to the next one. The list, showing flag, suppressed counter and waitUntil deadline are
 * static state shared by all these methods, and exceptionThrown's hand-off writes them from the FX
 * thread.
 */
package uk.wellarix.mediamagic.fx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import res.R;

import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.test.FxFrameWork;
import uk.wellarix.mediamagic.util.ExplainExceptions;
import uk.wellarix.mediamagic.util.mail.CopyToClipboardException;
import uk.wellarix.mediamagic.util.mail.MailUtils;

public class FxExceptions {

	public final static String supportEmailAddress = "errors@helpdesk.example";

	/**
	 * Pairs a throwable with a dialog title; the message is not stored but recomputed from the
	 * throwable through ExplainExceptions on each getMessage call.
	 */
	static class ErrorRecord {
		public final Throwable throwable;
		public final String title;

		public ErrorRecord(Throwable throwable, String title) {
			this.throwable = throwable;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public String getMessage() {
			return ExplainExceptions.explain(throwable);
		}
	}

	/**
	 * Queue of pending errors. A SimpleListProperty is also invalidated on each change to its
	 * wrapped list, so every add or remove reaches invalidated; removals that leave the list empty
	 * fall through the size check.
	 */
	private static ListProperty<ErrorRecord> list = new SimpleListProperty<ErrorRecord>(FXCollections.observableArrayList()) {

		@Override
		protected void invalidated() {
			if (!showing.get() && list.size() > 0) {
				// Inside the back-off window set after a failed dialog, new errors are dropped
				// instead of shown. clear() zeroes waitUntil, so the deadline is saved and
				// restored: with waitUntil at T+10000, an error at T+3000 is discarded and the
				// window still ends at T+10000.
				if (waitUntil.longValue() <= System.currentTimeMillis()) {
					showException();
				} else {
					long until = waitUntil.get();
					clear();
					waitUntil.set(until);
				}
			}
		}
	};

	private static AtomicBoolean showing = new AtomicBoolean(false);

	private static AtomicLong waitUntil = new AtomicLong(0);

	/**
	 * Cap on queued records; errors arriving while ten are queued are only counted in supressed.
	 */
	private static int MAX_SIZE = 10;

	/**
	 * Count of errors dropped because the queue was full, capped at 1000 and shown in the dialog
	 * text.
	 */
	private static SimpleIntegerProperty supressed = new SimpleIntegerProperty(0);

	/**
	 * When non-null, the dialog is owned by this node's window; each recorded error overwrites it.
	 */
	private static Node parent = null;

	/**
	 * Posts 1000 exceptions from a background thread to exercise the cross-thread hand-off, the
	 * ten-record cap and the suppressed counter.
	 */
	public static void main(String[] args) {
		FxFrameWork.run(() -> {
			Thread t = new Thread(() -> {
				for (int i = 0; i < 1000; i++)
					exceptionThrown(new NullPointerException("Iteration " + i));
			});
			t.start();
		});
		FxFrameWork.launch(FxFrameWork.class);
	}

	public static void exceptionThrown(Throwable e) {
		if (e == null)
			return;
		// Off the FX thread the work is queued with runLater, because adding to the list can open
		// a dialog.
		if (Platform.isFxApplicationThread())
			_exceptionThrown(null, null, e);
		else
			Platform.runLater(() -> _exceptionThrown(null, null, e));
	}

	private static void _exceptionThrown(Node n, String heading, Throwable e) {
		// The clipboard copy happens even when the record itself is then dropped as suppressed.
		if (e instanceof CopyToClipboardException) {
			Clipboard clipboard = Clipboard.getSystemClipboard();
			ClipboardContent content = new ClipboardContent();
			content.putString(((CopyToClipboardException) e).getContent());
			clipboard.setContent(content);
		}

		// Only recorded errors are logged; suppressed ones just bump the counter.
		if (list.size() < MAX_SIZE) {
			parent = n;
			MLogger.log().log(Level.SEVERE, e.getMessage(), e);
			list.add(new ErrorRecord(e, heading));
		} else if (supressed.get() < 1000)
			supressed.set(supressed.get() + 1);
	}

	/**
	 * Resets queue, counter and back-off together; a caller that needs the back-off kept must
	 * restore waitUntil itself.
	 */
	private static void clear() {
		list.clear();
		supressed.set(0);
		waitUntil.set(0);
	}

	private static void setupDialog(Alert exc, ErrorRecord r) {
		if (r == null) {
			exc.setTitle("Unknown error");
			exc.getDialogPane().setHeaderText("Unknown error");
			exc.getDialogPane().setContent(new Label("There are no details for this error"));
		} else {
			exc.setTitle(r.getTitle());
			exc.getDialogPane().setHeaderText(r.getMessage());
			StringBuilder content = new StringBuilder();

			// Example: three queued and five suppressed gives "There are 2 more errors." and
			// "There are 5 suppressed errors" on separate lines; trim drops the leading newline.
			if (list.size() > 1)
				content.append("\n").append(String.format("There are %d more errors.", list.size() - 1));

			if (supressed.get() > 0)
				content.append("\n").append(String.format("There are %d suppressed errors", supressed.get()));

			exc.getDialogPane().setContentText(content.toString().trim());
		}
	}

	private static void showException() {
		if (list.size() == 0)
			return;

		try {
			// Claiming the flag means errors added while showAndWait blocks only queue up; the
			// finally block releases it however the method exits.
			if (!showing.compareAndSet(false, true))
				return;

			if (list.size() >= 1) {

				Alert exc = new Alert(Alert.AlertType.ERROR);
				exc.getDialogPane().setStyle(R.mainStyle.getStyle());
				if (parent != null)
					exc.initOwner(parent.getScene().getWindow());
				Throwable throwable;
				if (list.size() > 0) {
					ErrorRecord r = list.get(0);
					setupDialog(exc, r);
					throwable = r.throwable;
				} else {
					setupDialog(exc, null);
					throwable = null;
				}

				// OK comes from the ERROR alert's default buttons; these three are added after it.
				exc.getButtonTypes().add(MDialogs.Details);
				exc.getButtonTypes().add(MDialogs.Email);
				exc.getButtonTypes().add(ButtonType.NEXT);

				try {
					// Details opens a separate window and leaves the record queued. Next drops the
					// shown record and, if more remain, reopens on a later pulse, after the
					// finally block has reset the showing flag.
					exc.showAndWait().ifPresent(b -> {
						if (b == ButtonType.OK)
							clear();
						else if (b == MDialogs.Details) {
							Node n = exceptionNode(throwable);
							MDialogs.create().content(n).showClose();
						} else if (b == ButtonType.NEXT) {
							if (list.size() > 0)
								list.remove(0);
							if (list.size() > 0)
								Platform.runLater(FxExceptions::showException);
							else
								clear();
						} else if (b == MDialogs.Email)
							emailExceptions();
					});
				} catch (Throwable t) {
					// If the dialog itself fails, invalidated discards new errors for the next ten
					// seconds instead of opening another dialog.
					waitUntil.set(System.currentTimeMillis() + 10000);
					MLogger.log().log(Level.SEVERE, "While showing exception dialog", t);
				}
			}
		} finally {
			showing.set(false);
		}
	}

	private static void emailExceptions() {
		StringBuilder body = new StringBuilder();
		// One block per queued record (separator, title, explained message, formatted stack
		// trace), so the mail covers every pending error, not only the shown one.
		for (ErrorRecord t : list) {
			body.append("\n\n*************************************\n");
			body.append(t.getTitle());
			body.append(t.getMessage()).append('\n').append(MLogger.format(t.getThrowable()));
		}
		try {
			MailUtils.sendEmail(supportEmailAddress, "AutoMagicFx Error Report", false, body.toString());
		} catch (Exception e) {
			MLogger.log().log(Level.SEVERE, "While sending exception email", e);
			FXErrors.error("While sending email.", e.getMessage());
		}
	}

	private static Parent exceptionNode(Throwable e) {

		if (!Platform.isFxApplicationThread())
			MLogger.log(FXErrors.class).log(Level.SEVERE, "Not called from application thread", e);

		if (e == null)
			return new Label("No details");

		String exceptionText = MLogger.format(e);
		String explainedStr = ExplainExceptions.explain(e);
		// When no explanation is available, the raw message is shown under a generic line.
		if (Strings.isEmpty(explainedStr))
			explainedStr = "A error occured\n" + ExplainExceptions.message(e);

		Label message = new Label(explainedStr);
		GridPane.setMargin(message, new Insets(5, 0, 5, 0));
		Label label = new Label("The exception stacktrace was:");

		// Read-only wrapping text area that grows to fill the grid, so a long stack trace stays
		// inside a scrollable area.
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

}
