/*
 * Central logging setup that hands out SLF4J loggers by class or name while changing levels,
 * handlers and formatters on the java.util.logging loggers of the same names. init puts
 * ColorFormatter on the global and root handlers, and setLevel and adjustLogLevel change
 * thresholds. logToFile adds rotating file handlers, and removeConsoleLogger swaps console
 * handlers for a LoggingOutputStream behind System.out. A shared static level, SEVERE until
 * setLevel changes it, is the fallback when a logger has no level of its own. Throwables and stack
 * traces can also be rendered as plain text.
 */
package uk.wellarix.mediamagic.core.debug;

import java.time.LocalDateTime;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class MLogger {

    public static Marker SQL_MARKER = MarkerFactory.getMarker("SQL");
    public static Logger CUSTOM_LOGGER;
    /**
     * Holds the last value passed to setLevel(Level); adjustLogLevel compares against it when a
     * logger has no level of its own.
     */
    private static Level level = Level.SEVERE;
    public static final boolean DEBUG = true;

    public static final Level getLevel(){
        return level;
    }

    public static Level getLevel(String name){
        return level;
    }

    /**
     * Setting handlers to ALL leaves filtering to logger levels, so FINE records pass once a
     * logger's level allows them. Only handlers present at the time of the call are changed; file
     * handlers added later by logToFile keep the formatter given there.
     */
    public static final void init() {
        Formatter formatter = new ColorFormatter();
        for (Handler h : Logger.getGlobal().getHandlers()) {
            h.setFormatter(formatter);
            // Set the level on your handler if you want to see FINE messages.
            h.setLevel(Level.ALL);
        }

        // Loggers below the root use the root handlers rather than the global ones,
        // so those are configured as well
        for( Handler h : Logger.getLogger("").getHandlers()){
            h.setFormatter(formatter);
            // Make sure this root handler is also set to ALL to see FINE messages.
            h.setLevel(Level.ALL);
        }
    }

    /**
     * Updates the shared level, the global logger and the package logger named here, so loggers
     * below that package that have no level of their own inherit it.
     */
    public static final void setLevel(Level level) {
        MLogger.level = level;
        Logger.getGlobal().setLevel(level);
        Logger.getLogger("uk.wellarix.mediamagic").setLevel(level);
    }
    
    /**
     * Set the log level of the java.util.logging logger with the same name
     * as the given logger.
     */
    public static final void setLevel(org.slf4j.Logger logger, String level){
        setLevel(logger.getName(), stringToLevel(level));
    }

    public static final void setLevel(String name, Level level){
        java.util.logging.Logger.getLogger(name).setLevel(level);
    }

    /**
     * A null level makes the logger inherit its parent's level again.
     */
    public static final void clearLogLevel(Class<?> clazz) {
        String name = log(clazz).getName();
        Logger logger = Logger.getLogger(name);
        logger.setLevel(null);
    }

    /**
     * Only makes logging stricter. For example, with a current level of INFO (800), "warn" maps to
     * WARNING (900) and is applied, while "debug" maps to FINER (400) and is ignored. With no own
     * level and the shared default SEVERE (1000), "warn" changes nothing.
     */
    public static final void adjustLogLevel(Class<?> clazz, String levelStr) {
        Level level = stringToLevel(levelStr);
        String name = log(clazz).getName();
        Logger logger = Logger.getLogger(name);
        // Only raise the level above the current one, falling back to the
        // global level when the logger has none of its own
        Level currentLevel;
        if(logger.getLevel()==null){
            currentLevel = getLevel();
        }else{
            currentLevel = logger.getLevel();
        }
        if(currentLevel.intValue()<level.intValue()){
            logger.setLevel(level);
        }
    }

    /**
     * Level.parse accepts standard names such as "FINE" and numeric values such as "800". Only
     * when it fails are the lowercase aliases tried, so "debug" gives FINER, "trace" and "all"
     * give ALL, and anything else throws.
     */
    public static final Level stringToLevel(String level) {
        try{
            return Level.parse(level);
        } catch (IllegalArgumentException e){
            switch (level.toLowerCase()) {
                case "off":
                    return Level.OFF;
                case "error":
                    return Level.SEVERE;
                case "info":
                    return Level.INFO;
                case "warn":
                    return Level.WARNING;
                case "debug":
                    return Level.FINER;
                case "all":
                case "trace":
                    return Level.ALL;
                default:
                    throw new IllegalArgumentException("Invalid log level" + level);
            }
        }
    }

    public static String formatException(Throwable e) {
        return format(e);
    }

    /**
     * Output is the class name, then the message (appended as "null" when absent), then one
     * indented "at" line per frame, then the same block for each cause, recursively.
     */
    public static String format(Throwable e) {
        if (e == null) {
            return "Cannot build stack trace for null Throwable";
        }
        StringBuilder m = new StringBuilder("")
                .append(e.getClass().getName())
                .append(" ")
                .append(e.getMessage())
                .append("\n");

        m.append(format(e.getStackTrace()));

        // Append the cause chain
        if (e.getCause() != null) {
            m.append(format(e.getCause()));
        }

        return m.toString();
    }

    public static String format(StackTraceElement[] e) {
        StringBuilder m = new StringBuilder();
        for (StackTraceElement ste : e) {
            m.append("    at ").append(ste.toString()).append("\n");
        }
        return m.toString();
    }

    public static String formatStachTrace() {
        return format(Thread.currentThread().getStackTrace());
    }

    public static org.slf4j.Logger log() {
        return log(Object.class);
    }

    public static org.slf4j.Logger log(Class<?> c) {
        return LoggerFactory.getLogger(c.getName());
    }

    public static org.slf4j.ext.XLogger xlog(Class<?> c) {
        return org.slf4j.ext.XLoggerFactory.getXLogger(c);
    }

    /**
     * Parses the level with stringToLevel and applies it to the java.util.logging logger of the
     * class's name before returning the SLF4J logger; an unknown level name throws.
     */
    public static org.slf4j.Logger log(Class<?> c, String level) {
        org.slf4j.Logger l = log(c);
        setLevel(l,level);
        return l;
    }

    public static org.slf4j.Logger log(Object c) {
        return log(c.getClass());
    }

    public static org.slf4j.Logger log(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Writes to the home directory (%h) in a file named from "AutoMagic-", the current time as
     * year-month-day-hour-minute-second, the generation (%g) and a unique number (%u). It rotates
     * over 20 files of at most 10485760 bytes each and appends to existing ones. Failures are
     * printed to standard error, not thrown.
     */
    public static void logToFile(java.util.logging.Level level) {
        try {
            String dateTime = String.format("%tY-%<tm-%<td-%<tH-%<tM-%<tS", LocalDateTime.now());
            FileHandler fh = new FileHandler("%h/AutoMagic-" + dateTime + "%g-%u.log", 10485760, 20, true);
            fh.setLevel(level);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            Logger.getGlobal().addHandler(fh);
            Logger.getLogger("").addHandler(fh);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * getHandlers returns an array, so removing handlers inside the loop does not disturb the
     * iteration. The notices are printed before System.setOut, so they still reach the original
     * output.
     */
    public static void removeConsoleLogger() {
        Logger global = Logger.getGlobal();
        for (Handler h : global.getHandlers()) {
            if(h instanceof ConsoleHandler){
                ((ConsoleHandler)h).flush();
                System.out.println("================ Removing Logger "+h.getClass().getName());
                global.removeHandler(h);
            }
        }
         global = Logger.getLogger("");
        for (Handler h : global.getHandlers()) {
            if(h instanceof ConsoleHandler){
                ((ConsoleHandler)h).flush();
                System.out.println("**************** Removing Logger "+h.getClass().getName());
                global.removeHandler(h);
            }
        }
        
        // After this, System.out text is logged at ERROR under the logger named STDERR, because
        // LoggingOutputStream maps SEVERE to ERROR.
        System.setOut(new LoggingOutputStream(System.out, Level.SEVERE).getPrintStream());
    }

    /**
     * Same rotation, size limit, append mode and attachment as the other logToFile, but with the
     * caller's file pattern and formatter.
     */
    public static void logToFile(java.util.logging.Level level, String filePattern, Formatter formatter) {
        try {
            FileHandler fh = new FileHandler(filePattern, 10485760, 20, true);
            fh.setLevel(level);
            fh.setFormatter(formatter);
            Logger.getGlobal().addHandler(fh);
            Logger.getLogger("").addHandler(fh);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
