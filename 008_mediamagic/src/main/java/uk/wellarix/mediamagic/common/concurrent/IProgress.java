package uk.wellarix.mediamagic.common.concurrent;

/**
 * Progress reporting for long-running tasks.
 */
public interface IProgress {

	/**
	 * Explicitly update the progress, not dependent on the {@link #getSteps() length}, or an incremental step
	 * 
	 * @param workDone
	 * @param total
	 */
	void updateProgress(long workDone, long total);


	/**
	 * Update the task message
	 * 
	 * @param message
	 */
	void updateMessage(String message);


	/**
	 * 
	 * @return true if the underlying task has been cancelled. In general, tasks should check this periodically and gracefully abort
	 */
	boolean isCancelled();

	void printf(String message, Object... args);


	/**
	 * Set the length of the task
	 * 
	 * @param length
	 */
	void setSteps(long length);


	/**
	 * Get the current length of the task
	 *
	 * @return
	 */
	long getSteps();

	/**
	 * Step up by one. Returns the current count
	 *
	 * @return
	 */
	long step();


	/**
	 * Step up arbitrary amount. Returns the current count
	 *
	 * @return
	 */
	long step(int inc);



	/**
	 * Move progress to the end of the task. Task length is not reset, only the progress
	 */
	void done();
	
	/**
	 * return a subtask progress that forwards cancellation, messages and output to this one
	 * @return
	 */
	default IProgress subStep() {
		// Captures the outer progress so the anonymous Null forwards to it rather than to itself.
		final IProgress p = this;
		// Only cancellation, messages and printf are forwarded; steps and progress land in Null
		// and are discarded, so a sub-task never moves the parent's progress.
		return new IProgress.Null() {

			@Override
			public boolean isCancelled() {
				return p.isCancelled();
			}

			@Override
			public void updateMessage(String message) {
				p.updateMessage(message);
			}
			@Override
			public void printf(String s, Object... args) {
				p.printf(s, args);
			}
			
		};
	}
	
	/**
	 * Base abstract implementation that counts steps and reports them through {@link #updateProgress(long, long)}
	 * 
	 */
	public abstract static class IProgressBase implements IProgress {

		/**
		 * Steps start at 1, and setSteps clamps to at least 1, so updateProgress is never handed a
		 * zero total from this class.
		 */
		private long steps = 1;
		private long count = 0;

		@Override
		public void setSteps(long max) {
			// For example, setSteps(0) or setSteps(-5) gives 1 step; the count restarts at 0 and
			// that is reported straight away.
			steps = Math.max(1, max);
			count = 0;
			updateProgress(count, steps);
		}


		@Override
		public long getSteps() {
			return steps;
		}

		@Override
		public long step() {
			return step(1);
		}

		@Override
		public long step(int inc) {
			// The count is not capped, so stepping past the end reports a workDone greater than
			// the total.
			count += inc;
			updateProgress(count, steps);
			return count;
		}

		@Override
		public void done() {
			count = steps;
			updateProgress(count, steps);
			updateMessage("Complete.");
		}
		


	}


	/**
	 * A do-nothing progress.
	 */
	public static class Null implements IProgress {

		/**
		 * Keeps only the length; step() and step(int) always return 0 because nothing is counted.
		 */
		private long steps = 1;

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void updateMessage(String message) {
		}

		@Override
		public void updateProgress(long workDone, long total) {
		}


		@Override
		public void printf(String s, Object... args) {
			return;
		}

		@Override
		public void setSteps(long max) {
			// Unlike IProgressBase, the length is not clamped, so zero or negative values are kept
			// as given.
			steps = max;			
		}

		@Override
		public long getSteps() {
			return steps;
		}

		@Override
		public long step() {
			return 0;
		}

		@Override
		public long step(int amount) {
			return 0;
		}

		@Override
		public void done() {
		}
		
		
	}

	/**
	 * Prints progress updates, on the same line but purports to use %. This is a dumbed down non-intelligent component that
	 * uses % in the same units as the underlying component. There is no parsing of what the progress means or what steps are
	 * involved.
	 *
	 */
	public static class StdOut extends IProgressBase {

		double progress;
		String lastMessage;

		/**
		 * print a string and flush back to the line start
		 * DOES NOT APPEND newline
		 *
		 * @param inStr
		 * @param args
		 */
		private void printAndBack(String inStr, Object... args) {
			String s = String.format(inStr, args);
			System.out.print(s);
			System.out.print('\r');
		}

		private void printProgress() {
			printAndBack("[%5.2f%%]  %s", progress * 100, lastMessage );
		}

		/**
		 * never cancelled
		 */
		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void updateMessage(String message) {
			lastMessage = message;
			printProgress();
		}


		public void updateProgress(double workDone, double  total) {
			// This is a fraction shown times 100, e.g. 3 of 8 prints [37.50%]. A total of 0 gives
			// NaN or Infinity rather than an exception.
			this.progress = workDone / total;
			printProgress();
		}

		@Override
		public void updateProgress(long workDone, long total) {
			updateProgress((double)workDone, (double)total);
		}

		@Override
		public void printf(String s, Object... args) {
			// With no args the text is printed as is, so a % in it is not treated as a format. The
			// two blank lines move output off the progress line before it is redrawn.
			if ( args.length == 0) {
				System.out.print(s);
			} else {
				System.out.printf(s, args);
			} 
			System.out.println("");
			System.out.println("");
			printProgress();
		}
		
	}


}
