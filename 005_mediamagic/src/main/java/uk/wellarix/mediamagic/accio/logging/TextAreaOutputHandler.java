package uk.wellarix.mediamagic.accio.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * java.util.logging handler that buffers formatted records and pushes them into a JavaFX TextArea
 * on the FX thread. The area must be set before the first flush runs. close() does nothing, so the
 * formatter's tail is never written.
 */
public class TextAreaOutputHandler extends Handler {

	private TextArea textArea;

	private static final int BUFFER_SIZE = 100000;

	StringBuffer sb = new StringBuffer();
	AtomicReference<Runnable> runnable = new AtomicReference<>();

	boolean doneHeader;
	

	public TextAreaOutputHandler() {
		setFormatter(new SimpleFormatter());
	}

	public TextAreaOutputHandler(TextArea area) {
		this();
		setTextArea(area);
	}

	public TextArea getTextArea() {
		return textArea;
	}

	public void setTextArea(TextArea outWriter) {
		this.textArea = outWriter;
	}

	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
		// At most one update is queued at a time. Writes that arrive while one is pending only
		// append to sb, and the queued runLater picks them all up.
		if (runnable.compareAndSet(null, this::runLater)) {
			Platform.runLater(runnable.get());
		}
	}

	@Override
	public void publish(LogRecord record) {
		// was this record higher than the threshold?
		if (!isLoggable(record)) {
			return;
		}
		String msg;
		try {
			msg = getFormatter().format(record);
		} catch (Exception ex) {
			// We don't want to throw an exception here, so the
			// failure is reported to the output area instead.
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		try {
			// The formatter's head is written once, before the first record that passes the level
			// check.
			if (!doneHeader) {
				write(getFormatter().getHead(this));
				doneHeader = true;
			}
			write(msg);
		} catch (Exception ex) {
			// We don't want to throw an exception here, so the
			// failure is reported to the output area instead.
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	protected void reportError(String msg, Exception ex, int code) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			// A null msg, as passed from publish, is written as the text "null".
			write(msg + " [" + code + "]");
			write(sw.toString());
		} catch (Exception ex2) {
			System.err.println("Handler.reportError caught:");
			ex2.printStackTrace();
		}
	}

	/**
	 * Writes the specified text string to the output area.
	 *
	 * @param str
	 *            text to append
	 */
	public void write(String str) {
		sb.append(str);
		flush();
	}

	/**
	 * Writes the specified text string line to the output area.
	 *
	 * @param str
	 *            text to append
	 */
	public void writeln(String str) {
		sb.append(str).append('\n');
		flush();
	}

	/**
	 * Runs on the FX thread. Taking the text and clearing sb inside the same lock keeps appends
	 * from being lost between the read and the delete. Clearing runnable there lets the next write
	 * queue a new update.
	 */
	public void runLater() {

		String newText;
		synchronized (sb) {
			if (sb.length() == 0) {
				runnable.set(null);
				return;
			}
			newText = sb.toString();
			sb.delete(0, sb.length());
			runnable.set(null);
		}
		// A batch over 100000 chars replaces the whole area with its last 99000 chars. Otherwise
		// an area already over 100000 is cut to its last 100000 before appending.
		if (newText.length() > BUFFER_SIZE) {
			textArea.setText(newText.substring(newText.length() - (BUFFER_SIZE-1000)));
		}
		else {
			int len = textArea.getText().length();
			if (len > BUFFER_SIZE) {
				textArea.setText(textArea.getText(len-BUFFER_SIZE, len));
			}

			textArea.appendText(newText);
		}
	}
}
