/*
 * Shows recent java.util.logging records in a JavaFX pane, from one process-wide buffer that every
 * LogPane shares. A static block puts a MemoryHandler on the root logger, and that handler feeds
 * ListHandler. ListHandler hands each record from a daemon thread to the FX thread and keeps the
 * newest 500 at the head of an observable list, which the ListView displays. The toolbar sets the
 * MemoryHandler level ("Display Level") and the MLogger level ("Log Level"), clears the list
 * through flush, and copies or emails the list as SimpleFormatter text. Focusing the pane pushes
 * any records still buffered.
 */
package uk.wellarix.mediamagic.fx.control;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import res.R;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.Units;
import uk.wellarix.mediamagic.fx.controller.list.MaterialListItems;
import uk.wellarix.mediamagic.fx.flow.FXErrors;
import uk.wellarix.mediamagic.fx.test.FxFrameWork;
import uk.wellarix.mediamagic.common.util.mail.MailUtils;

public class LogPane extends BorderPane {
	private static final org.slf4j.Logger log = MLogger.log(LogPane.class);
	private ListView<LogRecord> logList = new ListView();
	private HBox top = new HBox(Units.ex(1));
	private Formatter formatter = new SimpleFormatter();
	private static final int LIST_SIZE = 500;

	private static final MemoryHandler memoryHandler;
	private static final ListHandler logHandler = new ListHandler();

	static {
		// The third argument is the push level, and Level.ALL means every record that passes the
		// handler's own level is pushed to ListHandler at once rather than held in the 500-slot
		// buffer.
		memoryHandler = new MemoryHandler(logHandler, 500, Level.ALL);
		Logger.getLogger("").addHandler(memoryHandler);

	}

	/**
	 * Every pane and caller gets the same static handler, so all of them see one list.
	 */
	public static ListHandler getListHandler() {
		return logHandler;
	}

	private static class ListHandler extends Handler {
		// runLater waits while the toolkit starts, and the toolkit logs while it starts: hand records over from a thread of its own
		private static final Executor toFx = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "LogPane");
			t.setDaemon(true);
			return t;
		});
		private final ObservableList<LogRecord> list;

		public ListHandler() {
			// Records are always inserted at index 0 and trimmed from the tail, so a linked list
			// keeps both ends cheap.
			list = FXCollections.<LogRecord> observableList(new LinkedList<>());
		}

		public ObservableList<LogRecord> getList() {
			return list;
		}

		@Override
		public void publish(LogRecord record) {
			// The executor thread only queues work with runLater, and the list is changed only on
			// the FX thread. Newest records sit first: with 500 entries, a new record makes 501
			// and the loop drops the oldest one.
			toFx.execute(() -> Platform.runLater(() -> {
				list.add(0, record);
				while (list.size() > LIST_SIZE) {
					list.remove(list.size() - 1);
				}
			}));
		}

		@Override
		public void close() throws SecurityException {
		}

		@Override
		public void flush() {
			// Clears on the FX thread. Records already queued by publish still arrive after the
			// clear.
			Platform.runLater(list::clear);
		}
	}

	public LogPane() {

		setCenter(logList);
		setTop(top);
		// Icons come from the record level and the timestamp from its epoch millis in the system
		// zone. formatMessage supplies the text with its parameters filled in, and format supplies
		// the full SimpleFormatter output.
		logList.setCellFactory(MaterialListItems
				.withDateTime(this::createIcon, r -> LocalDateTime.ofInstant(Instant.ofEpochMilli(r.getMillis()), ZoneId.systemDefault()), formatter::formatMessage, r -> "",
						formatter::format));
		logList.setItems(logHandler.getList());
		ComboBox<Level> handlerLevel = new ComboBox<>(FXCollections.observableArrayList(Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER, Level.FINEST,
				Level.ALL));
		// Changing this combo changes what reaches the list, because MemoryHandler drops records
		// below its level before pushing.
		handlerLevel.setValue(memoryHandler.getLevel());
		handlerLevel.valueProperty().addListener((observable, oldValue, newValue) -> {
			memoryHandler.setLevel(newValue);
		});

		ComboBox<Level> logLevel = new ComboBox<>(FXCollections.observableArrayList(Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER, Level.FINEST, Level.ALL));
		logLevel.setValue(MLogger.getLevel());
		logLevel.valueProperty().addListener((observable, oldValue, newValue) -> {
			MLogger.setLevel(newValue);
		});

		Button clearButton = new Button(null, R.icons.delete());
		// MemoryHandler.flush forwards to ListHandler.flush, which empties the shared list for
		// every open pane.
		clearButton.setOnAction(e -> memoryHandler.flush());
		
		Button copyButton = new Button(null, R.icons.copy());
		copyButton.setOnAction(e -> copyLog());

		Button emailButton = new Button(null, R.icons.email());
		emailButton.setOnAction(e -> emailFile());
		
		top.setAlignment(Pos.BASELINE_LEFT);
		top.getChildren().addAll(new Separator(), clearButton, new Separator(), new Label("Log Level"), logLevel, new Label("Display Level"), handlerLevel, copyButton, emailButton);

		focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// Sends any records left in the MemoryHandler buffer to the list.
				memoryHandler.push();
			}
		});
	}

	private void copyLog() {
		String body = logToString();
		final ClipboardContent content = new ClipboardContent();
		content.putString(body);
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		clipboard.setContent(content);
		
	}

	private void emailFile() {
		String body = logToString();
		try {
			// Uses the first configured mail setting. An empty settings list, a bad address or a
			// send failure all land in the catch.
			MailUtils.sendEmail(MailUtils.getSettings().get(0), jakarta.mail.internet.InternetAddress.parse("bugs@reports.example"), "AutoMagicFx Error Report", "text/plain", body.toString());
		} catch (Exception e) {
			log.error("While sending exception email", e);
			FXErrors.error("While sending email.", e.getMessage());
		}
		
	}

	/**
	 * Output follows list order, so the newest record comes first.
	 */
	private String logToString() {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new SimpleFormatter();
		logHandler.getList().forEach(r -> sb.append(formatter.format(r)));
		return sb.toString();
	}

	/**
	 * Only SEVERE, WARNING and INFO have icons of their own. Every other level, FINE and CONFIG
	 * among them, shows the question icon.
	 */
	private Node createIcon(LogRecord r) {
		Level l = r.getLevel();
		if (l == Level.SEVERE) {
			return R.icons.error();
		}
		if (l == Level.WARNING) {
			return R.icons.warning();
		}
		if (l == Level.INFO) {
			return R.icons.info();
		}
		return R.icons.question();
	}

	/**
	 * Manual demo: builds a pane, logs two warnings through java.util.logging, then launches the
	 * test frame.
	 */
	public static void main(String[] args) {
		FxFrameWork.run(() -> {
			LogPane lp = new LogPane();
			FxFrameWork.build(lp);
		});
		FxFrameWork.run(() -> {
			Logger.getLogger("AutoMagic").log(Level.WARNING, "This is a warning message");
			Logger.getGlobal().log(Level.WARNING, "This is a warning message");
		});
		FxFrameWork.launch(FxFrameWork.class, new String[] {});
	}
}
