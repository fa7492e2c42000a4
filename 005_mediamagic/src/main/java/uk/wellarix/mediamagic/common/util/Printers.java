/*
 * Locates print services and sends work to them. Lookups by exact name fall back first to a
 * printer named in configuration and then to the system default. Printer names can be listed with
 * or without a leading null entry. Jobs go out either as a PrinterJob carrying priority and name
 * attributes or as raw bytes whose format the service detects. Every listing and lookup runs a
 * fresh PrintServiceLookup, so results reflect the printers installed at call time.
 */
package uk.wellarix.mediamagic.common.util;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobPriority;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

public class Printers
{
    public enum Quality
    {
        SCREEN, PRINT, PDF
    }

    public enum PageNumberStyle
    {
        PAGE_ONLY, PAGE_X_OF_Y
    }

    private static final Logger log = MLogger.log(Printers.class);

    /**
     * The service is set before printing so the job goes to ps rather than to the job's previous
     * target; JobPriority accepts only 1 to 100 and throws IllegalArgumentException otherwise.
     */
    public static void print(final PrinterJob job, final PrintService ps, final int priority, final String jobName)
            throws PrinterException
    {
        job.setPrintService(ps);
        final HashPrintRequestAttributeSet att = new HashPrintRequestAttributeSet();
        att.add(new JobPriority(priority));
        att.add(new JobName(jobName, Locale.UK));
        job.print(att);
    }

    public static PrintService[] getPrinterServices()
    {
        // Null flavor and attributes ask for every installed service; the pass through a list
        // returns a new array holding the same services in lookup order.
        final PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        final ArrayList<PrintService> printNames = new ArrayList<PrintService>();
        for (final PrintService p : ps) {
            printNames.add(p);
        }

        return printNames.toArray(new PrintService[printNames.size()]);
    }

    public static List<PrintService> getPrinterServicesList()
    {
        final PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        // Arrays.asList gives a fixed-size list backed by the lookup array, so add and remove
        // throw UnsupportedOperationException.
        return Arrays.asList(ps);
    }

    public static String[] getPrinterNames()
    {
        final PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        final ArrayList<String> printNames = new ArrayList<String>();
        for (final PrintService p : ps) {
            printNames.add(p.getName());
        }

        return printNames.toArray(new String[printNames.size()]);
    }

    /**
     * Resolution order is the printer named by the local.printers.page_printer property, then the
     * platform default; the result is null when neither exists.
     */
    public static PrintService lookupDefaultPrintService()
    {
        //First check properties
        PrintService ps = lookupPrintServiceInternal(MagicProperties.getPropertyStr("local.printers.page_printer"));
        // Null here covers both a missing property and a named printer that is not installed.
        if (ps == null) {
            ps = PrintServiceLookup.lookupDefaultPrintService();
        }
        return ps;
    }

    public static PrintService lookupPrintService(String printer)
    {
        // An unknown or null name falls through to the same chain as lookupDefaultPrintService, so
        // the caller may get a different printer than the one asked for.
        PrintService ps = lookupPrintServiceInternal(printer);
        if (ps == null) {
            ps = lookupDefaultPrintService();
        }
        return ps;
    }

    public static PrintService lookupPrintServiceInternal(String printer)
    {
        // A null name returns at once without querying the system; otherwise every service and its
        // supported doc flavors are logged at info level on each call before the search.
        if (printer == null) {
            return null;
        }
        PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
        if (ps == null || ps.length == 0) {
            log.info("No Printer services found");
        }
        else {
            log.info("Print Services Found");
            for (final PrintService p : ps) {
                if (p != null) {
                    log.info("Print Service : {}", p);
                    log.info(Arrays.toString(p.getSupportedDocFlavors()));
                }
            }

            for (final PrintService p : ps) {
                if (p != null) {
                    // The match is an exact, case-sensitive comparison of the service name, and
                    // the first match in lookup order wins.
                    if (p.getName().equals(printer)) {
                        return p;
                    }
                }
            }
        }

        return null;
    }

    public static boolean isPlainTextSupported(final PrintService printService)
    {

        if (printService == null) {
            return false;
        }

        // Support for the AUTOSENSE byte-array flavor is what printRaw needs, since it submits
        // data with exactly that flavor.
        return printService.isDocFlavorSupported(DocFlavor.BYTE_ARRAY.AUTOSENSE);
    }

    public static void printRaw(final PrintService printService, final byte[] data) throws PrintException
    {
        // An empty array sends no job at all; otherwise printService must not be null, and no
        // request attributes are set, so the service's defaults apply.
        if (data.length > 0) {
            DocPrintJob job = printService.createPrintJob();
            SimpleDoc doc = new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
            job.print(doc, attrs);
        }
    }

    public final static String[] getPrinterNamesWithBlank()
    {
        // Copied into an ArrayList because Arrays.asList is fixed-size and would reject the
        // insert; the null at index 0 makes the array one longer than getPrinterNames, with every
        // name shifted by one.
        final List<String> p = new ArrayList<String>(Arrays.asList(getPrinterNames()));
        p.add(0, null);

        return p.stream().toArray(String[]::new);
    }
}
