package uk.wellarix.mediamagic.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for the OS print queues: offers the queues named in the system property
 * {@code stubs.printers} (comma separated) as javax.print services. What a queue receives is
 * appended to the file {@code <stubs.spool>/<queue name>.prn} (stubs.spool defaults to java.io.tmpdir).
 * There is no default queue.
 */
public class StubPrintServiceLookup extends PrintServiceLookup {

    public static final String DEFAULT_PRINTERS = "TSP613--STR_T-U001-,STAR-SCD,PDF";

    private final Map<String, StubPrintService> services = new ConcurrentHashMap<>();

    private List<StubPrintService> services() {
        List<StubPrintService> list = new ArrayList<>();
        for (String name : System.getProperty("stubs.printers", DEFAULT_PRINTERS).split(",")) {
            if (!name.isBlank()) {
                list.add(services.computeIfAbsent(name.trim(), StubPrintService::new));
            }
        }
        return list;
    }

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return services().stream()
                .filter(s -> flavor == null || s.isDocFlavorSupported(flavor))
                .toArray(PrintService[]::new);
    }

    @Override
    public PrintService[] getPrintServices() {
        return services().toArray(new PrintService[0]);
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        // Always null, unlike a system with a default printer, which returns that printer.
        return null;
    }
}
