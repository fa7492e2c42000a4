package uk.wellarix.mediamagic.common.test;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.common.pdfprint.BasePDFPrinter;
import uk.wellarix.mediamagic.common.pdfprint.PDFPrint;
import uk.wellarix.mediamagic.common.pdfprint.PdfGenerator;
import uk.wellarix.mediamagic.common.plugin.PluginRegistry;
import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.user.User;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;
import uk.wellarix.mediamagic.user.UserManager;
import uk.wellarix.mediamagic.user.UserManagerImpl;

/**
 * The Class Frame.  A class to help run tests.
 */
public class FrameWork {

    /**
     * The logger for the current class
     */
    private static final Logger log = MLogger.log(FrameWork.class);

    /**
     * Start w/o frame.
     *
     * @throws DataSetException if the database setup fails
     */
    public static void startNoFrame() throws DataSetException {
        // Uses the automagic_devel database on the default port.
        startNoFrame("automagic_devel");
    }

    /**
     * Start w/o frame.
     *
     * @throws DataSetException if the database setup fails
     */
    public static void startNoFrame(String database) throws DataSetException {
        try {
            // Setup runs at most once per JVM. The thread pool and the default connection pool
            // start only if not already running, so repeated calls do nothing.
            if (!ThreadPool.isRunning()) {
                ThreadPool.startup();
            }
            if (!MagicConnectionPool.isInitialised("uk.wellarix.mediamagic.sql.MagicConnectionPool.default")) {
                MagicConnectionPool.initialiseDefault("MagicTest", "127.0.0.1", database, "magic", "PASSWORD_PLACEHOLDER", false);
                // Properties load before the user lookup because the default user name is read
                // from them.
                MagicProperties.load();
                UserManager.set(new UserManagerImpl());
                // An unset local.default_user gives an empty name to look up.
                String username = MagicProperties.getProperty("local.default_user", "");
                User user = UserManager.getUserByUsername(username);
                UserManager.get().init(user);
            }
        } catch (SQLException e) {
            // SQLException is wrapped, so callers handle only DataSetException.
            throw new DataSetException(e);
        }
    }

    /**
     * Start w/o frame.
     *
     * @throws DataSetException if the database setup fails
     */
    public static void startNoFrame(String database, int port) throws DataSetException {
        try {
            if (!ThreadPool.isRunning()) {
                ThreadPool.startup();
            }
            if (!MagicConnectionPool.isInitialised("uk.wellarix.mediamagic.sql.MagicConnectionPool.default")) {
                // Same as above, but with an explicit port.
                MagicConnectionPool.initialiseDefault("MagicTest", "127.0.0.1", database, "magic", "PASSWORD_PLACEHOLDER", port, false);
                MagicProperties.load();
                UserManager.set(new UserManagerImpl());
                String username = MagicProperties.getProperty("local.default_user", "");
                User user = UserManager.getUserByUsername(username);
                UserManager.get().init(user);
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * Logs in to the application as ROOT.
     *
     * @param username unused
     * @throws Exception When the login fails.
     */
    public static void login(@SuppressWarnings("unused") String username) throws Exception {
        // The username argument is ignored; this always switches to ROOT.
        UserManager.get().setCurrentUser(
                UserManager.getUserByUsername("ROOT"));
    }

    /**
     * Loads automagic modules for testing purpose.
     *
     * @param modules List of modules to load.
     */
    public static void loadModules(String... modules) {
        // Searches both automagic package patterns for the named modules.
        List<String> packagePrefixes = Arrays.asList("uk.wellarix.mediamagic.automagic.*.Module", "uk.wellarix.mediamagic.automagic.*");
        PluginRegistry.registerPlugins(packagePrefixes, Arrays.asList(modules));
    }

    /**
     * Stop.
     */
    public static void stop() {
        ThreadPool.shutdown();
        // Exits the JVM after stopping the pool, so no code after stop() runs.
        System.exit(0);
    }

    /**
     * Builds the a PDF document and opens it on the desktop.
     *
     * @param p the p
     * @throws Exception the exception
     */
    public static void build(BasePDFPrinter p) throws Exception {
        File file = p.generatePDFToFile();
        // Needs a desktop environment. Headless runs throw HeadlessException.
        Desktop.getDesktop().open(file);
    }

    public static void build(BasePDFPrinter p, String file) throws Exception {
        // try-with-resources closes the stream even when generation fails.
        try (FileOutputStream out = new FileOutputStream(file)){
            p.generatePDF(out);
        }
    }

    /**
     * Print.
     *
     * @param p the p
     * @throws Exception the exception
     */
    public static void print(BasePDFPrinter p) throws Exception {
        // Sends the document to the print service looked up by the name "PDF".
        PDFPrint.print("TEST", p, Printers.lookupPrintService("PDF"));
    }

    public static void print(PdfGenerator p, String fileName) {
        try {
            File file = new File(fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                p.generatePDF(out);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            // Errors are only printed, and the method returns normally.
            e.printStackTrace();
        }
    }
}
