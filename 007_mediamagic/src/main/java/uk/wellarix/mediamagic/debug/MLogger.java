package uk.wellarix.mediamagic.debug;

import java.time.LocalDateTime;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MLogger {

    public static Logger CUSTOM_LOGGER;
    private static Level level = Level.SEVERE;

    public static final boolean DEBUG = true;

    public static final Level getLevel() {
        return level;
    }

    /**
     * The root handlers are opened to ALL, so only each logger's own level filters records.
     */
    public static final void setLevel(Level level) {
        MLogger.level = level;
        // This only affects handlers that are already on the root logger when it is called.
        for (Handler h : java.util.logging.Logger.getLogger("").getHandlers()) {
            h.setLevel(Level.ALL);
        }
    }

    /**
     * The name is ignored, so every logger gets the same global level.
     */
    public static Level getLevel(String name) {
        return level;
    }

    public static String formatException(Exception e) {
        return format(e);
    }

    /**
     * Walks the cause chain, appending each cause's trace after its wrapper's trace.
     */
    public static String format(final Throwable e) {
        if (e == null) {
            return "Cannot build stack trace for null Throwable";
        }
        StringBuilder m = new StringBuilder("").append(e.getClass().getName()).append(" ").append(e.getMessage()).append("\n");
        m.append(format(e.getStackTrace()));
        if (e.getCause() != null) {
            m.append(format(e.getCause()));
        }
        return m.toString();
    }

    public static String format(final StackTraceElement[] e) {
        StringBuilder m = new StringBuilder();
        for (StackTraceElement ste : e) {
            m.append("    at ").append(ste.toString()).append("\n");
        }
        return m.toString();
    }

    public static String formatStachTrace() {
        return format(Thread.currentThread().getStackTrace());
    }

    public static Logger log(final Object o) {
        String name = o.getClass().getPackage().getName();
        return log(name);
    }

    public static Logger log(final Class<?> c) {
        String name = c.getPackage().getName();
        return log(name);
    }

    /**
     * The level is reapplied on every call, so a setLevel change takes effect the next time a
     * logger is fetched. When set, CUSTOM_LOGGER is shared by all names.
     */
    public static Logger log(final String name) {
        if (CUSTOM_LOGGER == null) {
            Logger lg = java.util.logging.Logger.getLogger(name);
            lg.setLevel(getLevel(name));
            return lg;
        }
        else {
            CUSTOM_LOGGER.setLevel(getLevel(name));
            return CUSTOM_LOGGER;
        }
    }

    public static Logger log() {
        if (CUSTOM_LOGGER == null) {
            Logger lg = java.util.logging.Logger.getGlobal();
            lg.setLevel(getLevel(""));
            return lg;
        }
        else {
            CUSTOM_LOGGER.setLevel(getLevel(""));
            return CUSTOM_LOGGER;
        }
    }
    
    public static void logToFile(Level level) {
    	try {
    		// Builds year-month-day-hour-minute-second, with every field taken from the same
    		// instant through %<.
    		String dateTime  = String.format("%tY-%<tm-%<td-%<tH-%<tM-%<tS", LocalDateTime.now());
		    // %h is the user's home directory, %g the generation number and %u a number that keeps
		    // the file name unique.
		    FileHandler fh = new FileHandler("%h/AutoMagic-" + dateTime + "%g-%u.log");
		    fh.setLevel(level);
		    SimpleFormatter formatter = new SimpleFormatter();
		    fh.setFormatter(formatter);
		    // With no CUSTOM_LOGGER this is the root logger, so records from every logger reach
		    // the file.
		    MLogger.log("").addHandler(fh);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
