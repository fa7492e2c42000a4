/*
 * Keeps one process-wide label printer, made of a Java print service and a LabelPrinter adapter
 * that builds device-specific label text. open() reads the device setting and decodes it into
 * attributes. It looks up the service by its name attribute and picks an adapter from its adapter
 * attribute. If the service is missing or cannot take auto-sensed byte documents, both fields are
 * cleared. Each label method checks isOpen() and then returns the adapter's text, while print()
 * sends a page to the service as ISO-8859-1 bytes, so open must succeed before any of them are
 * called.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Handles the abstract printer and the abstraction of the escape codes from the
 * printer to allow multiple manufacturers to be used.
 * 
 */
public class TLPManager {
  private static final Logger log = MLogger.log(TLPManager.class);
  /**
   * Shared by every static call; it stays null until open() finds a usable service and goes back
   * to null when a check fails.
   */
  private static PrintService printer = null;
  private static LabelPrinter labelPrinter = null;
  static final String ADAPTER = "adapter";
  static final String SERVICE_NAME = "name";
  /**
   * open() rejects services that lack this byte-array flavor, and print() wraps every page in it.
   */
  static final DocFlavor DOC_FLAVOR = DocFlavor.BYTE_ARRAY.AUTOSENSE;

  /**
   * The constant names are what getTLPAdapters() lists and what createAdaptor accepts in any
   * letter case.
   */
  enum Adapter {
    EpsonLabel(PosLabelPrinter.class), ZebraStandard(ZebraStandard.class), Zebra51x25(Zebra51x25.class), Zebra100x25(Zebra100x25.class), DymoCommand(DymoCommandStd.class);

    Class<? extends LabelPrinter> clazz;

    Adapter(Class<? extends LabelPrinter> clazz) {
      this.clazz = clazz;
    }

    /**
     * Builds the adapter reflectively from its class; createAdaptor catches the declared checked
     * exceptions.
     */
    LabelPrinter newInstance() throws IllegalAccessException, InstantiationException {
      return ReflectUtils.newInstanceOrThrowRuntime(clazz);
    }
  };

  /**
   * Looks up the printer device
   * 
   * @throws PrintException
   */
  public final static void open() throws PrintException {
    // The setting is an XML tag whose attributes give the service name and the adapter name; the
    // whole attribute map is also handed to the adapter's init.
    String printerSetting = MagicProperties.getPropertyStr("local.devices.tlp");
    log.info("Opening TLP Printer: {}", printerSetting);
    Map<String, String> attr = XMLUtils.decodeXMLTag(printerSetting);

    String printerName = attr.get(SERVICE_NAME);
    // Without a name attribute nothing is changed, so any previously opened printer and adapter
    // stay in place.
    if (printerName != null) {
      printer = Printers.lookupPrintService(printerName);
      String adapterName = attr.get(ADAPTER);
      // A missing adapter attribute yields ZebraStandard; an unrecognised name yields null, which
      // keeps isOpen() false even when the service is found.
      labelPrinter = createAdaptor(adapterName);
      if (labelPrinter != null)
        labelPrinter.init(attr);
      // Either failure clears both fields, so isOpen() returns false and every print call throws.
      if (printer == null) {
        log.warn("{}: Unable to locate printer {}", adapterName, printerName);
        printer = null;
        labelPrinter = null;
      } else if (!printer.isDocFlavorSupported(DOC_FLAVOR)) {
        log.warn("{}: Document format plain/text not supported by {}", adapterName, printerName);
        printer = null;
        labelPrinter = null;
      }
    }
  }

  /**
   * Sets up the printer.
   * 
   * @param printer
   * @param printService
   * @throws PrintException
   */
  public final static void open(LabelPrinter printer, PrintService printService) throws PrintException {
    // Sets both shared fields directly, with no lookup and no flavor check; a null for either one
    // leaves the manager closed.
    labelPrinter = printer;
    TLPManager.printer = printService;
  }

  /**
   * Sets up an adaptor.
   * @param adaptorName
   * @return 
   */
  public static LabelPrinter createAdaptor(String adaptorName) {
    LabelPrinter adaptor;
    if (adaptorName != null) {
      log.warn("Trying " + adaptorName + " for line printer adapter");
      // Names match regardless of case, so "zebra51x25" selects Zebra51x25; the Epson adapter is
      // built around a line-printer command set.
      if("EpsonLabel".equalsIgnoreCase(adaptorName)) adaptor = new PosLabelPrinter(new LinePrinterManager.EpsonPrinter()); else
      if("ZebraStandard".equalsIgnoreCase(adaptorName)) adaptor =  new ZebraStandard(); else
      if("Zebra51x25".equalsIgnoreCase(adaptorName)) adaptor = new Zebra51x25(); else
      if("Zebra100x25".equalsIgnoreCase(adaptorName)) adaptor =  new Zebra100x25(); else
      if("DymoCommand".equalsIgnoreCase(adaptorName)) adaptor = new DymoCommandStd();
      else try {
        // valueOf is case-sensitive, so a name that matched none of the case-insensitive checks
        // above does not match here either, and the adapter ends up null.
        Adapter a = Adapter.valueOf(adaptorName);
        adaptor = a.newInstance();
        log.warn(adaptorName + " not found as using Zebra adapter for label printer");
      } catch (IllegalArgumentException e) {
        log.warn(adaptorName + " not found as using plain adapter for line printer");
        adaptor = null;
      } catch (IllegalAccessException e) {
        adaptor = null;
      } catch (InstantiationException e) {
        adaptor = null;
      }
    } else {
      // A null name means the setting had no adapter attribute.
      log.warn("Adapter for label printer is null using default");
      adaptor = new ZebraStandard();
    }
    return adaptor;
  }

  /**
   * Returns true if a printer is opened
   * 
   * @return
   */
  public final static boolean isOpen() {
    return printer != null && labelPrinter != null;
  }

  /**
   * Lets other classes in this package reach the shared service; it returns null while the manager
   * is closed.
   */
  protected final static PrintService getPrinter() {
    return printer;
  }

  /**
   * Prints to label printer.
   * 
   * @param page
   * @throws PrintException 
   */
  public static void print(String page) throws PrintException {
    // Requires both the service and the adapter, even though only the service is used here.
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    byte[] byteString;
    try {
      // ISO-8859-1 turns each character up to U+00FF into exactly one byte, so printer command
      // bytes pass through unchanged; characters above that become '?'.
      byteString = page.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      log.warn("", e);
      byteString = page.getBytes();
    }

    // Each page gets its own job, and the empty attribute set leaves the service's defaults in
    // effect.
    DocPrintJob job = printer.createPrintJob();
    SimpleDoc doc = new SimpleDoc(byteString, DOC_FLAVOR, null);
    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
    job.print(doc, attrs);
  }

  /**
   * Prints gasket label
   * 
   * @param partNo
   * @param loc
   * @param qty
   * @return
   * @throws PrintException 
   */
  public static String gasketLabel(String partNo, String loc, int qty) throws PrintException {
    // Like every label method below, this fails fast while closed and otherwise returns whatever
    // text the adapter builds.
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing gasket label {}", partNo);
    return labelPrinter.gasketLabel(partNo, loc, qty);
  }

  /**
   * Prints oneLine
   * 
   * @param str
   * @param qty
   * @return
   * @throws PrintException 
   */
  public static String oneLine(String str, int qty) throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing one line label {}", str);
    // Delegates to the adapter without checking str or qty.
    return labelPrinter.oneLine(str, qty);
  }

  /**
   * Prints oneLineBarcode
   * 
   * @param str
   * @param barcode
   * @param qty
   * @return
   * @throws PrintException 
   */
  public static String oneLineBarcode(String str, String barcode, int qty) throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing barcode label {}", str);
    // The barcode text is passed to the adapter unchanged; only str is logged.
    return labelPrinter.oneLineBarcode(str, barcode, qty);
  }

  public static String retailLabel(String partNo, String desc, BigDecimal price, String barcode, int qty) throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing retail label {}", partNo);
    // The price is passed to the adapter unformatted as a BigDecimal.
    return labelPrinter.retailLabel(partNo, desc, price, barcode, qty);
  }

  /**
   * Calls abstract printer to print.
   * 
   * @param partNo
   * @param desc
   * @param sup
   * @param loc
   * @param barcode
   * @param qty
   * @return
   * @throws PrintException 
   */
  public static String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty)
      throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing single line label {}", partNo);
    // The adapter receives all six values in the order given.
    return labelPrinter.simpleLabel(partNo, desc, sup, loc, barcode, qty);
  }

  /**
   * Prints threeLines
   * 
   * @param str1
   * @param str2
   * @param str3
   * @param qty
   * @return
   * @throws PrintException 
   */
  public static String threeLines(String str1, String str2, String str3, int qty) throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing three line label {}", str1);
    // Only the first line is logged.
    return labelPrinter.threeLines(str1, str2, str3, qty);
  }

  /**
   * Prints smallLines
   * 
   * @param qty
   * @param lines
   * @return
   * @throws PrintException 
   */
  public static String smallLines(int qty, String... lines) throws PrintException {
    if (!isOpen())
      throw new PrintException("There is no Label printer attached.");
    log.info("Printing multi line label ");
    // The lines array comes from the varargs call and may be empty.
    return labelPrinter.smallLines(qty, lines);
  }
  
  public static List<String> getTLPAdapters() {
    // Yields the constant names as an unmodifiable list.
    return Arrays.stream(Adapter.values()).map(Object::toString).toList();
  }

  /**
   * Not instantiable; all state is static.
   */
  private TLPManager() {
  }
}
