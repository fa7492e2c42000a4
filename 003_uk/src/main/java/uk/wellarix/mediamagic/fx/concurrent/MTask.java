/*
 * Runs a BackgroundTask as a JavaFX Task, handing it a Progress view that forwards cancellation
 * checks, title, progress, messages and printf output to the task's observable properties. The on*
 * methods register listeners on the running, value and exception properties and return this for
 * chaining before execute. execute records the caller's stack and submits to ThreadPool; call
 * rethrows failures carrying that stack. executeAndWait blocks behind a modal spinner until
 * running turns false.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.fx.FXUtils;
import uk.wellarix.mediamagic.fx.TaskMonitor;
import uk.wellarix.mediamagic.fx.concurrent.function.BackgroundTask;

public class MTask<T>  extends Task<T> {
	/**
	 * Captured in execute so a failure reports where the task was started, not the pool thread's
	 * stack.
	 */
	StackTraceElement[] callingStackTrace;
	private BackgroundTask<T> callable;
	
	/**
	 * Collects printf lines from worker threads until the next FX-thread flush; it also serves as
	 * the lock for that hand-off.
	 */
	private StringBuffer standardOutput = new StringBuffer();
	
	
	private SimpleStringProperty standardOutProperty = new SimpleStringProperty();
	public StringProperty getStandardOutProperty () {
		return standardOutProperty;
	}
	
	
	
	public MTask( ) {
		super();
	}
	
	/**
	 * Adapts a Callable by ignoring the Progress argument.
	 */
	public MTask(Callable<T> callable) {
		this((task) -> callable.call());
	}
	
	public MTask(BackgroundTask<T> callable) {
		this();
		this.callable = callable;
	}
	public MTask(String title) {
		this();
		updateTitle(title);
	}

	public MTask<T> watch(Node parent) {
		return TaskMonitor.watch(parent, this);
	}
	
	/**
	 * Fires each time running changes to false, which happens on success, failure and cancellation
	 * alike.
	 */
	public MTask<T> onComplete(Runnable run) { 
		runningProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(
					ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				if (!newValue) 
					run.run();
			}
			
		});
		return this;
	}
	
	public MTask<T> onSucessful(Runnable run) {
		runningProperty().addListener((observable, oldValue, newValue) -> {
					// Success is judged at the moment running turns false: no exception recorded
					// and not cancelled.
					if (!newValue && exceptionProperty().get() == null && !isCancelled())
						run.run();
					});
		return this;
	}
	
	public MTask<T> onResult(Consumer<T> call) {
		// An invalidation listener, so the current value is read when the callback runs.
		valueProperty().addListener((o) -> call.accept(getValue()));
		return this;
	}
	
	public MTask<T> onExceptionThrown(Consumer<Throwable> call) {
		exceptionProperty().addListener((observable, oldValue, newValue) -> {
			call.accept(newValue);
		});
		return this;
	}
	
	/**
	 * Checked exceptions are wrapped in an ExecutionException whose stack is the saved caller's
	 * stack while its cause keeps the original; if execute was not used the exception passes
	 * through unchanged.
	 */
	@Override
	protected T call() throws Exception {
		try {
			return callable.call(getInterface());
		} catch(Exception e) {
			if (callingStackTrace != null) {
				ExecutionException we = new ExecutionException(e.getMessage(), e);
				we.setStackTrace(callingStackTrace);
				throw we;
			} else
				throw e;
		}
	}

	public void saveCallingStachTrace() {
		callingStackTrace = Thread.currentThread().getStackTrace();
	}
	
	public void execute() {
		saveCallingStachTrace();
		ThreadPool.execute(this);
	}

	/**
	 * showAndWait must be called on the FX thread, which also means the running listener cannot
	 * hide the stage before it is shown. A failure is rethrown as RuntimeException; cancellation
	 * returns normally.
	 */
	public void executeAndWait(Node n) {
		Window w = FXUtils.getWindow(n);
		
		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.setBackground(Background.EMPTY);
		progressIndicator.setPrefSize(100, 100);
		progressIndicator.setMaxSize(150, 150);
		
		final Stage stage = new Stage();
		stage.setScene(new Scene(progressIndicator));
		stage.getScene().setFill(Color.TRANSPARENT);
		stage.initOwner(w);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initStyle(StageStyle.TRANSPARENT);
		
		
		runningProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> o,
					Boolean old, Boolean running) {
				if (!running) {
					if (stage.isShowing())
						stage.hide();
				}
			}
		});
		execute();
		
		stage.showAndWait();
		if (getException() != null)
			throw new RuntimeException(getException());
		
	}
	
	/**
	 * Forwards straight to the task; its ranged getInterface delegates to the overload below.
	 */
	public Progress getInterface() {
		return new Progress.ProgressBase() {

			@Override
			public boolean isCancelled() {
				return MTask.this.isCancelled();
			}

			@Override
			public void updateTitle(String title) {
				MTask.this.updateTitle(title);
			}

			@Override
			public void updateProgress(long workDone, long max) {
				MTask.this.updateProgress(workDone, max);
			}

			@Override
			public void updateProgress(double workDone, double max) {
				MTask.this.updateProgress(workDone, max);
			}

			@Override
			public void updateMessage(String message) {
				MTask.this.updateMessage(message);
			}
			@Override
			public void printf(String s, Object... args) {
				MTask.this.printf(s, args);
			}
			
			@Override
			public Progress getInterface(long start, long end, long length) {
				return MTask.this.getInterface( start, end, length);
			}
		};
	}

	/**
	 * Maps a child's progress into start..end of total, e.g. start 20, end 60, total 100 and 5 of
	 * 10 gives 0.5*40+20 = 40 of 100; each mapped value is also written to standard output.
	 */
	public Progress getInterface(final long start, final long end, final long total) {
		return new Progress.ProgressBase() {

			@Override
			public boolean isCancelled() {
				return MTask.this.isCancelled();
			}

			@Override
			public void updateTitle(String title) {
				MTask.this.updateTitle(title);
			}

			@Override
			public void updateProgress(long workDone, long max) {
				double percentOfPart = (((double)workDone)/max);
				double w =percentOfPart * (end - start) + start;
				System.out.printf ("PercentPart %f , w: %f\n", percentOfPart, w);
				MTask.this.updateProgress(w, total);
			}

			@Override
			public void updateProgress(double workDone, double max) {
				double percentOfPart = (workDone/max);
				double w =percentOfPart * (end - start) + start;
				System.out.printf ("PercentPart %f , w: %f\n", percentOfPart, w);
				MTask.this.updateProgress(w, total);
			}

			@Override
			public void updateMessage(String message) {
				MTask.this.updateMessage(message);
			}
			
			@Override
			public void printf(String s, Object... args) {
				MTask.this.printf(s, args);
			}
		};
	}

	
	/**
	 * A null format becomes empty; on the FX thread the property is set directly.
	 */
	protected void printf(String message, Object... args) {
		if (message == null) 
			message = "";
		final String myMessage = String.format(message, args);
		if (Platform.isFxApplicationThread()) {
			standardOutProperty.set(myMessage);
		} else {
			
			synchronized (standardOutput) {
				// Only the append into an empty buffer schedules a flush; later lines join it, so
				// two calls "a" and "b" before the flush set the property once to "\na\nb".
				boolean fire = (standardOutput.length() == 0);
				standardOutput.append('\n').append(myMessage);
				if (fire) 
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							String message;
							synchronized (standardOutput) {
								message = standardOutput.toString();
								standardOutput.delete(0, standardOutput.length());
							}
							standardOutProperty.set(message);
						}
					});
				}
		
		}
	}
	
}
