/*
 * Shows a JavaFX window that mirrors a running job: its title, message, progress, standard output
 * and any exception, with a cancel button. showDialog loads the FXML, binds the controller to a
 * Task or to the private DialogProgress, and makes closing the window cancel the job.
 * showDialogOnDemand returns a DialogProgress at once and opens the window only if the job is
 * still running after two seconds or prints first. DialogProgress accepts updates from any thread
 * and applies them in batches on the FX thread.
 */
package uk.wellarix.mediamagic.fx;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import res.R;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.concurrent.FTask;
import uk.wellarix.mediamagic.fx.concurrent.MTask;
import uk.wellarix.mediamagic.fx.concurrent.Progress;

public class TaskDialog {

	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private ImageView imageView;

	@FXML
	private Button cancelButton;

	@FXML
	private Label messageLabel;

	@FXML
	private TextArea outputText;

	@FXML
	private ProgressBar progressBar;

	/**
	 * The asserts fire only when assertions are enabled. After every text change the listener
	 * scrolls to the bottom and back to the left edge, keeping the newest output in view.
	 */
	@FXML
	void initialize() {
		assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'TaskPanel.fxml'.";
		assert imageView != null : "fx:id=\"imageView\" was not injected: check your FXML file 'TaskPanel.fxml'.";
		assert messageLabel != null : "fx:id=\"messageLabel\" was not injected: check your FXML file 'TaskPanel.fxml'.";
		assert outputText != null : "fx:id=\"outputText\" was not injected: check your FXML file 'TaskPanel.fxml'.";
		assert progressBar != null : "fx:id=\"progressBar\" was not injected: check your FXML file 'TaskPanel.fxml'.";
		
		outputText.textProperty().addListener((o,old,newValue)-> {
			outputText.setScrollTop(Double.MAX_VALUE);
			outputText.setScrollLeft(0);
		});
		
	}
	
	/**
	 * This must run after the FXML is loaded, because it uses the injected controls.
	 */
	public void bind(Task<?> t) {

		messageLabel.textProperty().bind(t.messageProperty());
		progressBar.progressProperty().bind(t.progressProperty());
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				t.cancel();
			}
		});

		// Append the task's standard output, including anything already written
		if (t instanceof MTask) {
			((MTask) t).getStandardOutProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> o, String oldValue, String newValue) {
					outputText.appendText(newValue);
				}
			});
			// The listener appends only each new value, not the whole text, so the value held
			// before binding has to be appended here once.
			String currentOutput = ((MTask) t).getStandardOutProperty().get();
			if (Strings.isNotEmpty(currentOutput)) {
				outputText.appendText(currentOutput);
			}
		} else if (t instanceof FTask) {
			((FTask) t).getStandardOutProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> o, String oldValue, String newValue) {
					outputText.appendText(newValue);
				}
			});
			String currentOutput = ((FTask) t).getStandardOutProperty().get();
			if (Strings.isNotEmpty(currentOutput)) {
				outputText.appendText(currentOutput);
			}
		}

		// The button is disabled whenever the task's running property is false.
		cancelButton.disableProperty().bind(t.runningProperty().not());
		t.exceptionProperty()
				.addListener((ChangeListener<Throwable>) (o, oldValue, newValue) -> onException(o, oldValue, newValue));

	}
	

	/**
	 * This does the same wiring as bind(Task). The DialogProgress properties change only on the FX
	 * thread, so these bindings are read there too.
	 */
	private void bind(DialogProgress t) {
		messageLabel.textProperty().bind(t.message);
		progressBar.progressProperty().bind(t.progress);
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				t.cancel();
			}
		});
		t.stdout.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> o, String oldValue, String newValue) {
				outputText.appendText(newValue);
			}
		});

		String currentOutput = t.stdout.get();
		if (Strings.isNotEmpty(currentOutput)) {
			outputText.appendText(currentOutput);
		}

		cancelButton.disableProperty().bind(t.running.not());
		t.exception
				.addListener((ChangeListener<Exception>) (o, oldValue, newValue) -> onException(o, oldValue, newValue));
	}
	
	/**
	 * Appends a separator and the formatted throwable. With autoClose, any output present when the
	 * job stops keeps the window open.
	 */
	public void onException(Observable v, Throwable o, Throwable n) {
		outputText.appendText("************************************** \n");
		outputText.appendText(MLogger.format(n));
	}
	
	

	public static <T> TaskDialog showDialog(Node parent,Task<T> t) {
		return showDialog(parent, t, false);
	}
	
	/**
	 * Each call builds and shows a new window and returns its controller. With autoClose, the
	 * window hides when the task stops running, but only if the output area is still empty.
	 */
	public static <T> TaskDialog showDialog(Node parent, Task<T> t, boolean autoClose) {
		TaskDialog td = new TaskDialog();
		Parent comp = MFXMLLoader.loadFX(TaskDialog.class.getResource("TaskDialog.fxml"), td);
		td.bind(t);
		Stage stage = new Stage();
		// Closing the window cancels the task and interrupts it if it is running. Cancelling a
		// task that has already finished has no effect.
		stage.setOnHidden((e)-> {
			t.cancel(true);
			
			});
		stage.setScene(new Scene(comp));
		stage.getScene().getStylesheets().addAll(R.getDefaultStyleSheets());
		comp.setStyle(R.mainStyle.getStyle());
		stage.titleProperty().bind(t.titleProperty());
		
		Window owner = FXUtils.getWindow(parent);
		if (owner != null) {
			stage.initOwner(owner);
		}
		
		if (autoClose) {
			t.runningProperty().addListener((ChangeListener<Boolean>)(o,oldValue,newValue) ->  {
				if (newValue == false && td.outputText.getText().isEmpty() ) {
					stage.hide();
				}
			});
		}
		
		stage.show();
		return td;
	}

	/**
	 * If done() sets running to false within two seconds and nothing is printed, no window is ever
	 * shown.
	 */
	public static <T> Progress showDialogOnDemand(Node parent) {
		DialogProgress t = new DialogProgress();

		// Show the dialog after 2 seconds or if something is sent to std out
		AtomicReference<TaskDialog> dialog = new AtomicReference<>();

		Timeline delay = new Timeline();
		delay.getKeyFrames().add(new KeyFrame(Duration.seconds(2), (e) -> {
			delay.stop();
			if (t.running.get()) {
				dialog.accumulateAndGet(null, (x,y) -> {
					if (x != null)
						return x;
					if (y != null) 
						return y;
					System.out.println("Making dialog after time out");
					return showDialog(parent,t,true);
				});
			}
		}));

		// After the first invalidation the listener removes itself, so later output reaches the
		// dialog only through bind's change listener. Bind also reads the value that caused this
		// invalidation.
		t.stdout.addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				delay.stop();
				observable.removeListener(this);
				dialog.accumulateAndGet(null, (x,y) -> {
					if (x != null)
						return x;
					if (y != null) 
						return y;
					System.out.println("Making dialog as there is std out");
					return showDialog(parent,t,true);
				});
				
			}
		});

		delay.playFromStart();

		return t;
	}

	/**
	 * Closing this window only sets the cancelled flag, which the job must poll through
	 * isCancelled.
	 */
	public static <T> TaskDialog showDialog(Node parent,DialogProgress t, boolean autoClose) {
		TaskDialog td = new TaskDialog();
		Parent comp = MFXMLLoader.loadFX(TaskDialog.class.getResource("TaskDialog.fxml"), td);

		td.bind(t);
		Stage stage = new Stage();
		stage.setOnHidden((e)-> {
			t.cancel();
			});
		stage.setScene(new Scene(comp));
		stage.getScene().getStylesheets().addAll(R.getDefaultStyleSheets());
		comp.setStyle(R.mainStyle.getStyle());
		stage.titleProperty().bind(t.title);
		
		Window owner = FXUtils.getWindow(parent);
		if (owner != null) {
			stage.initOwner(owner);
		}
		
		if (autoClose) {
			t.running.addListener((ChangeListener<Boolean>)(o,oldValue,newValue) ->  {
				if (newValue == false && td.outputText.getText().isEmpty() ) {
					stage.hide();
				}
			});
		}
		
		stage.show();

		return td;
	}

	/**
	 * Setters queue Runnables, and only those Runnables touch the JavaFX properties, on the FX
	 * thread. running starts true and becomes false only after done().
	 */
	private static class DialogProgress extends Progress.ProgressBase {

		public final StringProperty title = new SimpleStringProperty();
		public final StringProperty message = new SimpleStringProperty();
		public final StringProperty stdout = new SimpleStringProperty();
		public final DoubleProperty progress = new SimpleDoubleProperty();
		public final BooleanProperty running = new SimpleBooleanProperty(true);
		public final AtomicBoolean cancelled = new AtomicBoolean(false);
		public final  ObjectProperty<Exception> exception = new SimpleObjectProperty<>();
		
		public final  AtomicBoolean updateRunning = new AtomicBoolean(false);
		private final  AtomicReference<Runnable> runOnFXThread = new AtomicReference<>();
		
		/**
		 * updateRunning allows at most one pending runLater at a time. That pass takes the whole
		 * queue and clears the flag in the same atomic update, so anything queued later schedules
		 * a new pass.
		 */
		private void start() {
			if (updateRunning.compareAndSet(false, true)) {
				Platform.runLater(()-> {
					Runnable r = runOnFXThread.getAndUpdate((x)-> {updateRunning.set(false) ; return null;});
					if (r != null) {
						r.run();
					}
				});
			}
		}

		// Queues the update, chaining it after any not yet run on the FX thread
		private void doOnFXThread(Runnable r) {
			// Chaining r1 before r2 keeps calls in order. For example, updateMessage followed by
			// updateProgress before a pass runs becomes one Runnable that sets the message and
			// then the progress.
			runOnFXThread.getAndAccumulate(r, (r1,r2)-> {
				if (r1 == null) {
					return r2;
				}
				if (r2 == null) {
					return r1;
				}
				return ()->{
					r1.run();
					r2.run();
				};
			});
			start();
		}
		

		/**
		 * This only records the request; the job must poll isCancelled to stop.
		 */
		public void cancel() {
			cancelled.set(true);
		}
		@Override
		public void done() {
			super.done();
			// running turns false after all updates queued earlier, which lets an auto-closing
			// dialog hide.
			doOnFXThread(()->running.set(false));
		}

		@Override
		public boolean isCancelled() {
			return cancelled.get();
		}

		@Override
		public void updateMessage(String message) {
			doOnFXThread(()-> this.message.set(message));
		}

		@Override
		public void updateProgress(double workDone, double max) {
			// For example, 3 of 4 gives 0.75. The division is in double, so a max of zero yields
			// infinity or NaN rather than throwing.
			double progress = workDone / max;
			doOnFXThread(()->this.progress.set(progress));
		}

		@Override
		public void updateProgress(long workDone, long max) {
			updateProgress((double) workDone, (double) max);
		}

		@Override
		public void updateTitle(String title) {
			doOnFXThread(()-> this.title.set(title));
		}

		
		@Override
		public void printf(String s, Object... args) {
			// The string is formatted on the FX thread, and the new value replaces the old one.
			// Text equal to the current value fires no change, so an identical consecutive string
			// is not appended again.
			doOnFXThread(()-> stdout.set(String.format(s, args)));
		}

	}

}
