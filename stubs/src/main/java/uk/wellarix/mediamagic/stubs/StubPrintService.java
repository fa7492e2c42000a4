/*
 * Imitates one OS print queue for javax.print: createPrintJob returns a Job whose print checks the
 * document's flavor against FLAVORS, then appends the document to the queue's spool file, either
 * as raw bytes or as PostScript rendered through a stream print service.
 */
package uk.wellarix.mediamagic.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for one OS print queue: accepts raw bytes (BYTE_ARRAY / INPUT_STREAM, AUTOSENSE) and
 * java.awt.print jobs (SERVICE_FORMATTED PAGEABLE / PRINTABLE, spooled as PostScript), and appends
 * what it receives to {@code <stubs.spool>/<name>.prn}.
 */
public class StubPrintService implements PrintService {

    private static final DocFlavor[] FLAVORS = {
            DocFlavor.BYTE_ARRAY.AUTOSENSE,
            DocFlavor.INPUT_STREAM.AUTOSENSE,
            DocFlavor.SERVICE_FORMATTED.PAGEABLE,
            DocFlavor.SERVICE_FORMATTED.PRINTABLE,
    };

    private final String name;

    public StubPrintService(String name) {
        this.name = name;
    }

    /**
     * @return the file this queue appends its jobs to
     */
    public static File spoolFile(String queueName) {
        return new File(System.getProperty("stubs.spool", System.getProperty("java.io.tmpdir")), queueName + ".prn");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new Job();
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
        set.add(new PrinterName(name, null));
        set.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
        return set;
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category.cast(getAttributes().get(category));
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return Arrays.asList(FLAVORS).contains(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubPrintService s && s.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Stub print queue " + name;
    }

    private class Job implements DocPrintJob {

        @Override
        public PrintService getPrintService() {
            return StubPrintService.this;
        }

        @Override
        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        @Override
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            DocFlavor flavor = doc.getDocFlavor();
            if (!isDocFlavorSupported(flavor)) {
                throw new PrintException(name + " does not accept " + flavor);
            }
            synchronized (StubPrintService.class) {
                try (OutputStream out = new FileOutputStream(spoolFile(name), true)) {
                    if (flavor instanceof DocFlavor.SERVICE_FORMATTED) {
                        StreamPrintServiceFactory[] ps = StreamPrintServiceFactory
                                .lookupStreamPrintServiceFactories(flavor, "application/postscript");
                        ps[0].getPrintService(out).createPrintJob().print(doc, attributes);
                    } else {
                        // Raw-byte flavors are copied to the file unchanged, and the request
                        // attributes are dropped.
                        try (InputStream in = doc.getStreamForBytes()) {
                            in.transferTo(out);
                        }
                    }
                } catch (IOException e) {
                    throw new PrintException(e);
                }
            }
        }

        /**
         * Registration is ignored, so no PrintJobEvent is ever delivered. Under the javax.print
         * contract, registered listeners are told of events during the job.
         */
        @Override
        public void addPrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void removePrintJobListener(PrintJobListener listener) {
        }

        @Override
        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        @Override
        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }
    }
}
