/*
 * Keeps a single process-wide cash drawer adaptor chosen from the "local.devices.cash_drawer"
 * property. `open` decodes that property into an attribute map, the "adapter" entry picks an
 * `Adapter` constant, and the constant's class is instantiated by reflection. The new adaptor then
 * receives the attributes and is opened, and it is held in a static field that `openDrawer`,
 * `isOpen` and `close` use. Adaptors either send a command byte array to a named print service,
 * send a text tag through a socket device, or print a console banner.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.nio.charset.Charset;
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
 * Manages the cash drawer device configured in the local properties
 */
public class CashDrawerManager {

	private static final Logger log = MLogger.log(CashDrawerManager.class);
	/**
	 * Shared state for all static methods: non-null means a drawer adaptor is active;
	 * `openPrintService` sets it and `close` clears it.
	 */
	private static CashDrawerAdaptor printAdaptor = null;
	
	/**
	 * Constant names are the values accepted for the "adapter" attribute and listed by
	 * `getAdaptersList`.
	 */
	public static enum Adapter {
		EPSON(EpsonKickCommand.class),
		STAR(StarKickCommand.class),
		TEXT(TextKickCommand.class),
		DUMMY(DummyCashDrawer.class),
		POSIFLEXUSB(PosiFiexUSB.class);
		
		Class<? extends CashDrawerAdaptor> clazz;
		
		Adapter(Class<? extends CashDrawerAdaptor> clazz) {
			this.clazz = clazz;
		}

		/**
		 * Creates a new adaptor each call; nothing is cached per constant.
		 */
		CashDrawerAdaptor newInstance() throws Exception {
			return ReflectUtils.newInstance(clazz);
		}
	}
	
	final static String ADAPTOR_NAME = "adapter";
	final static String SERVICE_NAME = "name";
	
	/**
	 * Attributes must be applied before `open`, since printer-based adaptors pick their print
	 * service in `setDrawerAttributes`.
	 */
	protected final static void openPrintService(final Map<String, String> attr)  throws Exception {
		printAdaptor = createAdaptor(attr.get(ADAPTOR_NAME));
		if(printAdaptor != null) {
			printAdaptor.setDrawerAttributes(attr);
			printAdaptor.open();
		}
	}
	
	public static CashDrawerAdaptor createAdaptor(String adaptorName) {
		// The name must match a constant exactly; `valueOf` throws for any other name before the
		// try block, so only instantiation failures are logged and turned into null.
		Adapter adapter = Adapter.valueOf(adaptorName);
		try {
			if(adapter != null) {
				return adapter.newInstance();
			} else {
				log.warn("Adaptor for line printer is null using default");
			}
		} catch (Exception e) {
			log.error("Unable to load adapter class {}", adapter);
			log.error("",e);
		}
		
		return null;
	}
	
	public final static void open() throws Exception {
		String printerName = MagicProperties.getProperty("local.devices.cash_drawer", "");
		log.info("Opening cash drawer : "+printerName);
		Map<String, String> attr = XMLUtils.decodeXMLTag(printerName);
		// Without an "adapter" entry nothing is created and any previously held adaptor is left in
		// place.
		if(attr.get(ADAPTOR_NAME) != null) {
			openPrintService(attr);
		} else {
			log.error("Unable to find adapter name");
		}
	}
	
	public final static boolean isOpen() {
		return printAdaptor != null;
	}
	
	public final static void close() throws Exception {
		if(printAdaptor != null) {
			// If the adaptor's `close` throws, the field is not cleared and `isOpen` stays true.
			printAdaptor.close();
			printAdaptor = null;
		}
	}
	
	public final static void openDrawer() throws Exception {
		// Does nothing silently when no drawer has been opened.
		if(isOpen()) 
			printAdaptor.openDrawer();
	}
	
	protected final static CashDrawerAdaptor getCashDrawer() {
		return printAdaptor;
	}
	
	private CashDrawerManager() {}

	
	public static class PosiFiexUSB extends SocketDevice implements CashDrawerAdaptor {
		
		public void SocketDevice() {

		}

		/**
		 * Drawer number placed inside the `draweropen` tag; an "n" attribute overrides the default
		 * 7.
		 */
		int number = 7;
		@Override
		public void setDrawerAttributes(Map<String, String> attr) throws Exception {
			
			if(attr.containsKey("n")) {
				// A non-numeric "n" throws here, before `setAttributes` applies the socket
				// settings.
				number = Integer.parseInt(attr.get("n"));
			}
			
			setAttributes(attr);
		}

		@Override
		public void openDrawer() throws Exception {
			sendData("<draweropen>"+number+"</draweropen>");
		}

		@Override
		public void sendData(String text) throws IOException {
			// Text is sent as UTF-8 bytes.
			sendBytes(text.getBytes(Charset.forName("UTF8")));
		}
		
		@Override
		public void receiveData(String data) {
			
		}
	}
	
	/**
	 * 
	 * ESC p m t1 t2
	 * Pin2 = 0
	 * Pin 5 = 1
	 * t1 pulse on time
	 * t2 pulse off time
	 */
	public static class EpsonKickCommand extends PrinterCashDrawer {
		
		@Override
		public byte[] getCommand() {
			// Fixed five-byte command built fresh on every call and sent unchanged.
			return new byte[]{27, 112, 0, 60, 120};
		}
	}
	
	public static class StarKickCommand extends PrinterCashDrawer {

		@Override
		public byte[] getCommand() {
			// Single-byte command sent as-is to the print service.
			return new byte[]{7};
		}

	}
	
	public static class TextKickCommand extends PrinterCashDrawer {

		@Override
		public byte[] getCommand() {
			// Sends 1024 bytes, all set to the same fill value.
			byte[] buffer = new byte[1024];
			byte fill = 42;
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = fill;
			}
			return buffer;
		}
	}
	
	/**
	 * Subclasses supply only the command bytes; `open` and `close` are no-ops because each
	 * `openDrawer` prints the command raw to the service chosen in `setDrawerAttributes`.
	 */
	public abstract static class PrinterCashDrawer implements CashDrawerAdaptor  {

		private PrintService printService = null;
		
		public PrinterCashDrawer() {}
		
		@Override
		public void openDrawer() throws Exception {
			byte[] command = getCommand();
			Printers.printRaw(printService, command);
		}

		public abstract byte[] getCommand();

		@Override
		public void open() {

		}

		@Override
		public void close() {

		}

		@Override
		public void setDrawerAttributes(Map<String, String> attr) throws Exception {
			// No "name" attribute leaves the service null; an unknown name or a service without
			// plain-text support raises `PrintException`.
			String printerName = attr.get(SERVICE_NAME);
			if(printerName == null) {
				printService = null;
			} else {
				
				printService = Printers.lookupPrintService(printerName);
				printService = Printers.lookupPrintService(printerName);
				if(printService == null) {
					throw new PrintException("Unable to find print service <"+printerName+">");
				} 
				else if(!Printers.isPlainTextSupported(printService)) {
					log.warn("Document format plain/text not supported by "+printerName);
					// The service is cleared before throwing, so the adaptor keeps no unsupported
					// service.
					printService = null;
					throw new PrintException("Document format plain/text not supported by "+printerName);
				} 
			}
		}
	}

	public static String[] getAdaptersList() {
		// Names come back in declaration order and match what `createAdaptor` accepts.
		Adapter[] adapters = Adapter.values();
		String[] names = new String[adapters.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = adapters[i].toString();
		}
		return names;
	}

	/**
	 * Needs no device: opening the drawer only prints a banner to standard output, and the other
	 * methods do nothing.
	 */
	public static class DummyCashDrawer implements CashDrawerAdaptor {

		public DummyCashDrawer() {
		}

		@Override
		public void openDrawer() throws Exception {
			System.out.println("***********************************************************************");
			System.out.println("***********************************************************************");
			System.out.println("***************************** OPEN DRAWER *****************************");
			System.out.println("***********************************************************************");
			System.out.println("***********************************************************************");
		}

		@Override
		public void open() {

		}

		@Override
		public void close() {

		}

		@Override
		public void setDrawerAttributes(Map<String, String> attr) throws Exception {

		}
	}
}
