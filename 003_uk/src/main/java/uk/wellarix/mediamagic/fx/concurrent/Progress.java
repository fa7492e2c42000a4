/*
 * Defines the progress-reporting interface used by background work, with ProgressBase adding step
 * counting, indeterminate progress and sub-range views, StdOut drawing a console progress line and
 * Null discarding everything. A sub-range view from getInterface rescales a child's 0..max into
 * the parent's start..end slice of a total, so nested work reports into one overall bar.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.core.utils.Strings;

public interface Progress extends IProgress {

	boolean isCancelled();

	
	void updateProgressIndeterminate();

	void updateMessage(String message);

	void updateProgress(double workDone, double max);

	void updateProgress(long workDone, long max);

	void updateTitle(String title);
	
	void printf(String s, Object ... args);
	
	Progress getInterface(long start, long end, long total);


	Progress getInterfaceForStep();
	
	static abstract class ProgressBase implements Progress {

		
		
		@Override
		public final void updateProgressIndeterminate() {
			// Indeterminate is reported as -1 of 1 work rather than through a separate flag.
			updateProgress (-1,1);
		}

		
		/**
		 * steps stays at least 1 so count/steps never divides by zero; count grows only through
		 * step and done.
		 */
		private long steps = 1;
		private long count = 0l;
		
		/**
		 * Clamps, so setSteps(0) gives one step; resets count and reports indeterminate until the
		 * first step.
		 */
		public void setSteps(long max) {
			this.steps = Math.max(1,max);
			this.count = 0l;
			updateProgress (-1, steps );
		}
		public long step() {
			return step(1);
		}
		/**
		 * count is not capped, so stepping past steps reports more than the whole.
		 */
		public long step(int inc) {
			this.count += inc;
			updateProgress(count, steps);
			return count;
		}
		public long getSteps() {
			return steps;
		}
		public void updateMessage(String fmt, Object... args) {
			updateMessage(args.length == 0 ? fmt : Strings.format(fmt, args));
		}
		public void print(IProgress.Level level, String fmt, Object... args) {
			printf(fmt, args);
		}
		
		/**
		 * Covers the current step's slice without advancing count: with 4 steps and count 1, child
		 * progress maps into 1..2 of 4; the caller steps afterwards.
		 */
		public Progress getInterfaceForStep() {
			return getInterface(count, count+1, steps);
		}
		
		public void done() {
			this.count = steps;
			updateProgress(count, steps);
		}

		
		public Progress getInterface(final long start, final long end, final long totalLength) {
			final ProgressBase p = this;
			return new Progress.ProgressBase() {

				@Override
				public boolean isCancelled() {
					return p.isCancelled();
				}

				@Override
				public void updateTitle(String title) {
					p.updateTitle(title);
				}

				@Override
				public void updateProgress(long workDone, long max) {
					double percentOfPart = (((double)workDone)/max);
					double w =percentOfPart * (end - start) + start;
					p.updateProgress(w,totalLength);
				}

				@Override
				public void updateProgress(double workDone, double max) {
					double percentOfPart = (workDone/max);
					double w =percentOfPart * (end - start) + start;
					p.updateProgress(w, totalLength);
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
		

		
	}
	
	/**
	 * Each progress line ends in a carriage return so the next one overwrites it in the console.
	 */
	static class StdOut extends ProgressBase {

		
		
		double progress;
		String lastMessage;
		
		// Prints the text and returns the cursor to the start of the line
		private void printAndBack(String inStr, Object ... args) {
			String s = String.format(inStr, args);
			System.out.print(s);
			System.out.print('\r');
		}

		private void printProgress() {
			printAndBack("[%5.2f%%]  %s", progress*100, lastMessage);
		}
		
		
		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void updateTitle(String title) {
		}

		@Override
		public void updateProgress(long workDone, long max) {
			updateProgress((double)workDone,(double) max);
		}
		
		@Override
		public void updateProgress(double workDone, double max) {
			progress = workDone / max;
			printProgress();
		}

		@Override
		public void updateMessage(String message) {
			this.lastMessage = message;
			printProgress();
		}

		@Override
		public void printf(String s, Object... args) {
			// Ends the printed text's line, adds a blank line, then redraws the progress line
			// below.
			System.out.printf(s, args);
			System.out.println("");
			System.out.println("");
			printProgress();
		}
		
	}
	
	static class Null extends ProgressBase {

		@Override
		public boolean isCancelled() { return false; }

		@Override
		public void updateTitle(String title) {}

		@Override
		public void updateProgress(long workDone, long max) {}

		@Override
		public void updateProgress(double workDone, double max) {}

		@Override
		public void updateMessage(String message) {}

		@Override
		public void printf(String s, Object... args) {}

		@Override
		public Progress getInterface(long start, long end, long total) {
			// Sub-views are Null as well, so nested reporting is also discarded.
			return new Null();
		}

		
	}
	
}
