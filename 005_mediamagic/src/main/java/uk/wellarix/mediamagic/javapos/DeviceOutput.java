/*
 * Keeps one process-wide print service for the line printer in static state and sends raw bytes to
 * it. open() reads the printer setting and decodes it into attributes. When a name attribute is
 * present, it looks up that service and checks that it accepts plain text. printToService()
 * refuses to print until a service is held.
 */
package uk.wellarix.mediamagic.javapos;

import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Class to manage the printing of the line printer.
 *
 */
public class DeviceOutput
{
  private static final Logger log = MLogger.log(DeviceOutput.class);

  /**
   * Null until a service is found and accepted; isOpen reports this.
   */
  private static PrintService printService = null;

  static final String SERVICE_NAME = "name";

  static final DocFlavor DOC_FLAVOR = DocFlavor.BYTE_ARRAY.AUTOSENSE;

  // -----------------------------------------------------------------------------

  protected static final void openPrintService(Map<String, String> attr) throws PrintException
  {
    String printerName = attr.get(SERVICE_NAME);

    // No name clears any service held before.
    if (printerName == null)
    {
      printService = null;
    }
    else
    {
      printService = Printers.lookupPrintService(printerName);

      if (printService == null)
      {
        // Unknown printers throw, and the held service is already null by this point.
        throw new PrintException("Unable to find print service <" + printerName + ">");
      }

      printService = Printers.lookupPrintService(printerName);

      // A printer without plain text support is dropped and reported by exception.
      if (!Printers.isPlainTextSupported(printService))
      {
        log.warn("Document format plain/text not supported by " + printerName);

        printService = null;

        throw new PrintException("Document format plain/text not supported by " + printerName);
      }
    }
  }

  // -----------------------------------------------------------------------------

  public static final void open() throws PrintException
  {
    String printerName = MagicProperties.getProperty("local.devices.pos_printer", "");

    log.info("Opening Line Printer : " + printerName);

    Map<String, String> attr = XMLUtils.decodeXMLTag(printerName);

    // When the name attribute is missing, the current service is left as it was.
    if (attr.get(SERVICE_NAME) != null)
    {
      openPrintService(attr);
    }
  }

  // -----------------------------------------------------------------------------

  public static boolean isOpen()
  {
    return printService != null;
  }

  // -----------------------------------------------------------------------------

  public static final void close()
  {
  }

  // -----------------------------------------------------------------------------

  public static void printToService(byte[] data) throws PrintException
  {
    if (!isOpen())
    {
      throw new PrintException("There is no Label printer attached.");
    }

    // The data goes unformatted to the printer.
    Printers.printRaw(printService, data);
  }
}
