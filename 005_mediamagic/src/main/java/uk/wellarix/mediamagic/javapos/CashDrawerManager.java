/*
 * Keeps one process-wide cash drawer adaptor in static state and routes drawer kicks to it. open()
 * reads the device setting and decodes it into attributes. It then builds the adaptor named by the
 * adapter attribute through the Adapter enum, configures and opens it, and only then publishes it.
 * openDrawer() does nothing until that succeeds, and close() releases the adaptor and clears it.
 * The nested adaptors either send a raw byte command to a print service, send a text message
 * through a socket device, or print a banner to standard output.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.print.PrintException;
import javax.print.PrintService;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Printers;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Class to manage the printing of the line printer.
 *
 */
public class CashDrawerManager
{
  private static final Logger log = MLogger.log(CashDrawerManager.class);

  /**
   * The single active adaptor; null means no drawer is open, which isOpen and openDrawer rely on.
   */
  private static CashDrawerAdaptor printAdaptor = null;

  /**
   * Attribute key whose value must match an Adapter constant name, for example EPSON.
   */
  static final String ADAPTOR_NAME = "adapter";

  /**
   * Attribute key holding the print service name for printer-based adaptors.
   */
  static final String SERVICE_NAME = "name";

  // -----------------------------------------------------------------------------

  protected static final void openPrintService(Map<String, String> attr) throws Exception
  {
    CashDrawerAdaptor adaptor = createAdaptor(attr.get(ADAPTOR_NAME));
    // Cleared before configuring, so if setDrawerAttributes or open throws, isOpen reports false.
    printAdaptor = null;

    if (adaptor != null)
    {
      adaptor.setDrawerAttributes(attr);
      adaptor.open();
      // Published only after open has succeeded.
      printAdaptor = adaptor;
    }
  }

  // -----------------------------------------------------------------------------

  /**
   * Creates the correct adapter that uses the settings.
   *
   * @param adaptorName The name of the adapter that needs to be created.
   * @return the adaptor or null if the adaptor can't be created.
   */
  public static CashDrawerAdaptor createAdaptor(final String adaptorName)
  {
    // Resolves the name by exact, case-sensitive enum constant name.
    Adapter adapter = Adapter.valueOf(adaptorName);

    try
    {
      CashDrawerAdaptor result = null;

      if (adapter != null)
      {
        // Reflective creation; any exception here is logged and null is returned.
        result = adapter.newInstance();
      }
      else
      {
        log.warn("Adaptor for line printer is null using default");

        result = null;
      }

      return result;
    }
    catch (Exception e)
    {
      log.error("Unable to load adapter class {0}", adapter);
      log.error("", e);
    }

    return null;
  }

  // -----------------------------------------------------------------------------

  public static final void open() throws Exception
  {
    // The setting is an XML tag whose attributes configure the drawer; an unset property gives an
    // empty string.
    String printerName = MagicProperties.getProperty("local.devices.cash_drawer", "");

    log.info("Opening cash drawer : " + printerName);

    Map<String, String> attr = XMLUtils.decodeXMLTag(printerName);

    // Without an adapter attribute nothing is opened and only an error is logged.
    if (attr.get(ADAPTOR_NAME) != null)
    {
      openPrintService(attr);
    }
    else
    {
      log.error("Unable to find adapter name");
    }
  }

  // -----------------------------------------------------------------------------

  public static final boolean isOpen()
  {
    return printAdaptor != null;
  }

  // -----------------------------------------------------------------------------

  public static final void close() throws Exception
  {
    if (printAdaptor != null)
    {
      // Cleared only after close returns; if close throws, the adaptor stays set.
      printAdaptor.close();
      printAdaptor = null;
    }
  }

  // -----------------------------------------------------------------------------

  /**
   * Kicks the cash drawer if one has been opened.
   *
   * @throws Exception If an error occurs while sending the command.
   */
  public static final void openDrawer() throws Exception
  {
    // Ignored silently when no drawer is open.
    if (isOpen()) printAdaptor.openDrawer();
  }

  // -----------------------------------------------------------------------------

  protected static final CashDrawerAdaptor getCashDrawer()
  {
    return printAdaptor;
  }

  // -----------------------------------------------------------------------------

  /**
   * Stops creation.
   */
  private CashDrawerManager()
  {
  }

  // -----------------------------------------------------------------------------

  // <socketbox local="local" class="line printer" name="REC2" type="socket" host="localhost" port="33401" drawer_type="posiflexusb" n="7" sock_debug="false">
  public static class PosiFiexUSB extends SocketDevice implements CashDrawerAdaptor
  {
    /**
     * Drawer number sent in the open command; it is 7 unless the n attribute overrides it.
     */
    int number = 7;

    public void SocketDevice()
    {
    }

    @Override
    public void setDrawerAttributes(Map<String, String> attr) throws Exception
    {
      if (attr.containsKey("n"))
      {
        // A non-numeric n throws NumberFormatException, which aborts setup before the socket
        // attributes are applied.
        number = Integer.parseInt(attr.get("n"));
      }

      // The remaining attributes configure the socket connection in SocketDevice.
      super.setAttributes(attr);
    }

    @Override
    public void openDrawer() throws Exception
    {
      // For example, with n=3 the message is <draweropen>3</draweropen>.
      sendData("<draweropen>" + number + "</draweropen>");
    }

    @Override
    public void sendData(String s) throws IOException
    {
      // The text is encoded as UTF-8 bytes before it goes to the socket.
      super.sendBytes(s.getBytes(Charset.forName("UTF8")));
    }

    @Override
    public void receiveData(String data)
    {
      // TODO: Handle the response form the central unit.
    }
  }

  // -----------------------------------------------------------------------------

  public static class EpsonKickCommand extends PrinterCashDrawer
  {
    @Override
    public byte[] getCommand()
    {
      // A fixed byte sequence sent unformatted to the printer.
      return new byte[] {
              0x1B, 0x70, 0x00, 0x3C, 0x78,
      };
    }
  }

  // -----------------------------------------------------------------------------

  public static class StarKickCommand extends PrinterCashDrawer
  {
    @Override
    public byte[] getCommand()
    {
      return new byte[] {
              0x07,
      };
    }
  }

  // -----------------------------------------------------------------------------

  public static class TextKickCommand extends PrinterCashDrawer
  {
    @Override
    public byte[] getCommand()
    {
      // Builds 1024 asterisk characters as the print payload.
      byte[] b = new byte[1024];

      byte c = '*';

      for (int i = 0; i < b.length; i++)
      {
        b[i] = c;
      }

      return b;
    }
  }

  // -----------------------------------------------------------------------------

  public abstract static class PrinterCashDrawer implements CashDrawerAdaptor
  {
    /**
     * Null when no service name was configured.
     */
    private PrintService printService = null;

    @Override
    public void openDrawer() throws Exception
    {
      byte[] command = getCommand();
      // Sends the subclass's command bytes unformatted to the configured print service.
      Printers.printRaw(printService, command);
    }

    public abstract byte[] getCommand();

    /**
     * Printer-based drawers have no connection step; all setup happens in setDrawerAttributes.
     */
    @Override
    public void open()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void setDrawerAttributes(Map<String, String> attr) throws Exception
    {
      // A missing name leaves the service null.
      String printerName = attr.get(SERVICE_NAME);

      if (printerName == null)
      {
        printService = null;
      }
      else
      {
        printService = Printers.lookupPrintService(printerName);

        printService = Printers.lookupPrintService(printerName);

        if (printService == null)
        {
          // An unknown printer name makes setup fail, so openPrintService never publishes this
          // adaptor.
          throw new PrintException("Unable to find print service <" + printerName + ">");
        }

        if (!Printers.isPlainTextSupported(printService))
        {
          log.warn("Document format plain/text not supported by " + printerName);

          // Cleared before throwing, so the adaptor keeps no service that lacks plain text
          // support.
          printService = null;

          throw new PrintException("Document format plain/text not supported by " + printerName);
        }
      }
    }
  }

  // -----------------------------------------------------------------------------

  public static List<String> getAdaptersList()
  {
    // Lists every Adapter constant name in declaration order; these are the values accepted for
    // the adapter attribute.
    return Arrays.stream(Adapter.values()).map(Adapter::toString).toList();
  }

  // -----------------------------------------------------------------------------

  public enum Adapter
  {
    EPSON(EpsonKickCommand.class),
    STAR(StarKickCommand.class),
    TEXT(TextKickCommand.class),
    DUMMY(DummyCashDrawer.class),
    POSIFLEXUSB(PosiFiexUSB.class),
    ;

    /**
     * Implementation class created for this choice.
     */
    Class<? extends CashDrawerAdaptor> clazz;

    Adapter(Class<? extends CashDrawerAdaptor> clazz)
    {
      this.clazz = clazz;
    }

    CashDrawerAdaptor newInstance() throws Exception
    {
      // Creates a fresh instance of the mapped class on each call.
      return ReflectUtils.newInstance(clazz);
    }

  }

  // -----------------------------------------------------------------------------

  public static class DummyCashDrawer implements CashDrawerAdaptor
  {
    @Override
    public void openDrawer() throws Exception
    {
      // No hardware is involved; opening the drawer only prints this banner to standard output.
      System.out.println("***********************************************************************");
      System.out.println("***********************************************************************");
      System.out.println("***************************** OPEN DRAWER *****************************");
      System.out.println("***********************************************************************");
      System.out.println("***********************************************************************");
    }

    @Override
    public void open()
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void setDrawerAttributes(Map<String, String> attr) throws Exception
    {

    }
  }
}
