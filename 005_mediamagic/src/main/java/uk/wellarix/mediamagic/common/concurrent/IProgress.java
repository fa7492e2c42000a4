package uk.wellarix.mediamagic.common.concurrent;

import java.util.concurrent.CancellationException;

import uk.wellarix.mediamagic.core.utils.Strings;

public interface IProgress {

    /**
     * A higher value is more severe. PRIMARY, SECONDARY and PLAIN share ERROR's 10, so they pass
     * every threshold.
     */
    public static enum Level {
        ERROR(10), // NOPMD UseEnumCollections
        WARNING(9), // NOPMD UseEnumCollections
        INFO(8), // NOPMD UseEnumCollections
        DEBUG(7), // NOPMD UseEnumCollections
        TRACE(6), // NOPMD UseEnumCollections
        PRIMARY(10), // NOPMD UseEnumCollections
        SECONDARY(10), // NOPMD UseEnumCollections
        PLAIN(10); // NOPMD UseEnumCollections

        int value = 0;

        Level(int v) {
            value = v;
        }

        /**
         * True when l is at least as severe as this level. For example, INFO.isLoggable(WARNING)
         * is 9 >= 8, true; WARNING.isLoggable(DEBUG) is 7 >= 9, false.
         */
        public boolean isLoggable(Level l) {
            return l.value >= value;
        }
    }

    /**
     * Update the progress.
     *
     * @param workDone current work done
     * @param max      work to be done
     */
    public abstract void updateProgress(long workDone, long max);

    /**
     * Update the status message.
     *
     * @param fmt  the format
     * @param args the format args
     */
    public abstract void updateMessage(String fmt, Object... args);

    /**
     * Update the secondary status message. By default this is the same as
     * {@link #updateMessage(String, Object...)}.
     *
     * @param fmt  the format
     * @param args the format args
     */
    public default void updateMessage2(String fmt, Object... args) {
        updateMessage(fmt, args);
    }

    /**
     * Throw a Cancellation exception if the activity has been cancelled
     */
    public default void cancellationCheck() {
        if (isCancelled()) {
            throw new CancellationException("User canceled");
        }
    }

    public boolean isCancelled();

    /**
     * The tag is matched after trimming, so the padded " [INFO]" and " [WARN]" tags from
     * logLevelToString are recognised. Anything untagged counts as INFO.
     */
    private Level toLogLevel(String s) {
        s = Strings.trim(s);
        if (s.startsWith("[TRACE]")) {
            return Level.TRACE;
        } else if (s.startsWith("[DEBUG]")) {
            return Level.DEBUG;
        } else if (s.startsWith("[INFO]")) {
            return Level.INFO;
        } else if (s.startsWith("[WARN]")) {
            return Level.WARNING;
        } else if (s.startsWith("[ERROR]")) {
            return Level.ERROR;
        }
        return Level.INFO;
    }

    /**
     * INFO and WARN get a leading space so every known tag is 7 characters wide. Other levels keep
     * their own name, e.g. "[CONFIG]".
     */
    private String logLevelToString(java.util.logging.Level l) {
        if (l == java.util.logging.Level.FINER) {
            return "[TRACE]";
        } else if (l == java.util.logging.Level.FINE) {
            return "[DEBUG]";
        } else if (l == java.util.logging.Level.INFO) {
            return " [INFO]";
        } else if (l == java.util.logging.Level.WARNING) {
            return " [WARN]";
        } else if (l == java.util.logging.Level.SEVERE) {
            return "[ERROR]";
        }
        return "[" + l.getName() + "]";
    }

    /**
     * Levels not listed here, such as OFF or custom levels, map to ERROR.
     */
    public static Level logLevelToLevel(java.util.logging.Level l) {
        if (l == java.util.logging.Level.CONFIG) {
            return Level.DEBUG;
        } else if (l == java.util.logging.Level.FINEST) {
            return Level.TRACE;
        } else if (l == java.util.logging.Level.FINER) {
            return Level.TRACE;
        } else if (l == java.util.logging.Level.FINE) {
            return Level.DEBUG;
        } else if (l == java.util.logging.Level.INFO) {
            return Level.INFO;
        } else if (l == java.util.logging.Level.WARNING) {
            return Level.WARNING;
        } else if (l == java.util.logging.Level.SEVERE) {
            return Level.ERROR;
        } else if (l == java.util.logging.Level.ALL) {
            return Level.TRACE;
        }
        return Level.ERROR;
    }

    /**
     * Print a message whose level is taken from its "[LEVEL]" prefix.
     *
     * @param fmt
     * @param args
     */
    @Deprecated
    public default void printf(String fmt, Object... args) {
        // fmt is only formatted when args are given, so a message with a bare '%' and no args
        // prints unchanged. The level always comes from fmt's prefix.
        final String msg = args.length == 0 ? fmt
                : fmt.formatted(args);
        final Level msgLevel = toLogLevel(fmt);
        print(msgLevel, msg);
    }

    public void print(IProgress.Level level, String fmt, Object... args);

    public default void print(java.util.logging.Level level, String fmt, Object... args) {
        // The tag is prepended to fmt before formatting, so the tag itself must not contain format
        // specifiers.
        print(logLevelToLevel(level), logLevelToString(level) + " " + fmt, args);
    }

    /**
     * Set the number of work "steps" counted by {@link #step()} and
     * {@link #step(int)}.
     *
     * @param max the number of steps
     */
    void setSteps(long max);

    public long getSteps();

    /**
     * Indicate that 1 step of work is complete
     *
     * @return the step count after this step
     */
    public long step();

    /**
     * Returns this progress; no estimate is made.
     *
     * @return this progress
     */
    public default IProgress estimate() {
        return this;
    }

    /**
     * Indicate that more than one step of work is complete
     *
     * @param steps extra steps completed
     * @return the step count after 'steps' have been done
     */
    public long step(int steps);

    /**
     * Indicate that work is complete.
     */
    public void done();

    /**
     * Forwards cancellation and messages to this progress but drops progress, steps and print. A
     * sub-task therefore cannot move the parent's bar.
     */
    default IProgress subStep() {
        final IProgress p = this;
        return new Null() {

            @Override
            public boolean isCancelled() {
                return p.isCancelled();
            }

            @Override
            public void updateMessage(String fmt, Object... args) {
                p.updateMessage(fmt, args);
            }

            @Override
            public void updateMessage2(String fmt, Object... args) {
                p.updateMessage2(fmt, args);
            }

            @Override
            public void printf(String fmt, Object... args) {
                p.printf(fmt, args);
            }
        };
    }

    /**
     * steps is never below 1. count is not capped: step() can take it past steps, and a negative
     * increment can take it below 0.
     */
    public abstract class IProgressBase implements IProgress {
        private long steps = 1;

        private long count = 0;

        public void setSteps(long max) {
            // Clamping to 1 keeps count/steps from dividing by zero in updateProgress
            // implementations. For example, setSteps(0) gives 0/1.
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
            count += inc;
            updateProgress(count, steps);
            return count;
        }

        /**
         * Forces the count to the total, so the bar reads full even if fewer steps were reported.
         */
        public void done() {
            count = steps;
            updateProgress(count, steps);
            updateMessage("Complete.");
        }
    }

    /**
     * Does nothing. The step methods always return 0, and setSteps stores max without clamping.
     */
    public static class Null implements IProgress {
        private long steps = 1;

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void updateMessage(String fmt, Object... args) {
        }

        @Override
        public void updateProgress(long workDone, long max) {
        }

        @Override
        public void print(Level msgLevel, String message, Object... params) {

        }

        @Override
        public void setSteps(long max) {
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
        public long step(int step) {
            return 0;
        }

        public void done() {
        }
    }

    public static class StdOut extends IProgressBase {
        double progress;
        String lastMessage;

        /**
         * Ends with a carriage return and no newline, so the next progress line overwrites this
         * one.
         */
        private void printAndBack(String str, Object... args) {
            str = String.format(str, args);
            System.out.print(str);
            System.out.print('\r');
        }

        private void printProgress() {
            // A progress of 0.4567 prints "[45.67%]  msg". Before any message has arrived, the
            // text is "null".
            printAndBack("[%5.2f%%]  %s", progress * 100, lastMessage);
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void updateMessage(String message, Object... args) {
            lastMessage = Strings.format(message, args);
            printProgress();
        }

        public void updateProgress(double workDone, double max) {
            // Via IProgressBase max is at least 1. A direct call with max 0 gives Infinity or NaN.
            progress = workDone / max;
            printProgress();
        }

        @Override
        public void updateProgress(long workDone, long max) {
            updateProgress((double) workDone, (double) max);
        }

        @Override
        public void print(Level msgLevel, String message, Object... params) {
            if (params.length == 0) {
                System.out.print(message);
            } else {
                System.out.print(Strings.format(message, params));
            }
            // Two newlines keep the printed message on screen, and the progress line is then
            // redrawn below it.
            System.out.println("");
            System.out.println("");
            printProgress();
        }
    }
}
