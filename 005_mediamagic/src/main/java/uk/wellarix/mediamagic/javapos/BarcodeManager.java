package uk.wellarix.mediamagic.javapos;

import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.MagicConstants;
import uk.wellarix.mediamagic.common.util.XMLUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * Holds the barcode scanner of this terminal, set by the property local.devices.scanner,
 * e.g. {@code <adapter=FxKeyboard,delay=30>}.
 */
public class BarcodeManager {
	private static final Logger log = MLogger.log(BarcodeManager.class);

	static final String ADAPTOR_NAME = "adapter";

	enum Adapter {
		Prefix, Time, FxKeyboard;

		BarcodeScanner newInstance() {
			switch (this) {
			case Prefix:
				return new PrefixScanner();
			case Time:
				return new TimeScanner();
			default:
				return new FxKeyboardScanner();
			}
		}
	}

	/**
	 * Set only after a successful open, so a missing setting, a missing adapter or a failed open
	 * leaves it null and the next call tries again.
	 */
	private static BarcodeScanner scanner = null;

	/**
	 * @return the configured scanner, opened on the first call; null if none is configured or it cannot be opened
	 */
	public static synchronized BarcodeScanner getScanner() {
		if (scanner == null) {
			String device = MagicProperties.getProperty(MagicConstants.POS_DEVICE_SCANNER, "");
			if (Strings.isBlank(device))
				return null;// no scanner configured for this device

			Map<String, String> attr = XMLUtils.decodeXMLTag(device);
			String adapter = attr.get(ADAPTOR_NAME);
			if (Strings.isBlank(adapter))
				return null;// no adapter configured

			try {
				// Adapter.valueOf is case sensitive and throws IllegalArgumentException for an
				// unknown name; that is caught below and logged like a failed open.
				BarcodeScanner s = Adapter.valueOf(adapter).newInstance();
				s.open(attr);
				// Stored only after open returned, so a scanner that failed to open is never
				// handed out.
				scanner = s;
			} catch (Exception e) {
				log.error("Unable to open barcode scanner " + device, e);
			}
		}
		return scanner;
	}
}
