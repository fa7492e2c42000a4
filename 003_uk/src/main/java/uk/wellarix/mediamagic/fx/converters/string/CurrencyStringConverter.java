/*
 * Adapts currency text for a JavaFX control whose value is a plain decimal string. fromString
 * parses the text with the default currency, and toString formats the decimal through MCurrency.
 */
package uk.wellarix.mediamagic.fx.converters.string;

import java.math.BigDecimal;

import javafx.util.StringConverter;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class CurrencyStringConverter extends StringConverter<String> {
    private static final Logger log = MLogger.log(CurrencyStringConverter.class);

    public CurrencyStringConverter() {
        super();
    }

    @Override
    public String fromString(String string) {
        try {
        	return MCurrency.stringToValue(MCurrency.getDefaultCurrency(), string).toString();
        } catch (Exception e) {
            // Any parse failure is logged and yields null rather than being thrown.
            log.error("Unable to parse Currency", e);
        	return null;
        }
    }

    @Override
	public String toString(String object) {

       	if (object == null) {
    		return null;
    	}
    	else if (object.length() == 0) {
    		return object;
    	}
    	else {
           	return MCurrency.valueToString(new BigDecimal(object));
    	}
     }


}
