package uk.wellarix.mediamagic.core.data.format;

import java.util.Currency;

import uk.wellarix.mediamagic.core.utils.MCurrency;

/**
 * Currency agnostic interface used to define the currency class to use when 
 * processing the values inside the class. Because this is designed to work with POJOs or
 * complext entity classes, the currency value is only provided as a sensible default.
 * Each value inside will show specifically which currency IS being used
 */
public interface MultiCurrencyPojo {
    
    /**
     * Return the currency to use
     */
    public Currency getCurrency();
    
    /**
     * Safely get the currency of whatever Object is passed, falling back to the
     * default currency
     */
    public static Currency getCurrency(Object pojo){
        // instanceof is false for null, so a null pojo also gets the default currency. An
        // implementation returning null is passed through unchanged.
        if(pojo instanceof MultiCurrencyPojo){
            return ((MultiCurrencyPojo)pojo).getCurrency();
        }
        return MCurrency.getDefaultCurrency();
    }
    
}
