/*
 * A text field whose value is a BigDecimal kept by a TextFormatter: the converter turns text to
 * and from an amount, and the filter vets each edit. Constructors without a filter use
 * Filters.numeric, and all start with no default value unless one is passed. The currency can be
 * set directly or from an ObservableValue, each handed to the converter.
 */
package uk.wellarix.mediamagic.fx.control;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.function.UnaryOperator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.converters.CurrencyConverter;
import uk.wellarix.mediamagic.fx.converters.Filters;

/**
 * A TextField that formats its value as a monetary amount using a {@link CurrencyConverter}.
 *
 */
public class CurrencyTextField extends TextField {

   /**
    * Holds the field's value; valueProperty, getValue and setValue all go through it.
    */
   private final TextFormatter<BigDecimal> textFormatter;

   public CurrencyTextField(CurrencyConverter converter,
                            BigDecimal defaultValue,
                            UnaryOperator<TextFormatter.Change> filter) {
      this.textFormatter = new TextFormatter<>(converter, defaultValue, filter);
      setTextFormatter(textFormatter);
   }

   public CurrencyTextField(CurrencyConverter converter,
                            UnaryOperator<TextFormatter.Change> filter) {
      this(converter, null, filter);
   }

   public CurrencyTextField(CurrencyConverter converter) {
      this(converter, null, Filters.numeric());
   }

   public CurrencyTextField(){
      this(new CurrencyConverter(), null, Filters.numeric());
   }

   public CurrencyTextField (Currency currency, int size, int scale) {
      this(new CurrencyConverter(currency, size, scale), null, Filters.numeric());
   }

   public void setCurrency(Currency currency){
      StringConverter<BigDecimal> conv = textFormatter.getValueConverter();
      if(conv instanceof  CurrencyConverter) {
         ((CurrencyConverter)conv).setCurrency(currency);
      } else {
         throw new IllegalStateException("Converter is not a currency converter");
      }
   }

   public void setCurrency(ObservableValue<Currency> currency){
      StringConverter<BigDecimal> conv = textFormatter.getValueConverter();
      if(conv instanceof  CurrencyConverter) {
         ((CurrencyConverter)conv).setCurrency(currency);
      } else {
         throw new IllegalStateException("Converter is not a currency converter");
      }
   }

   /**
    * Returns the formatter's own property, which updates when the field commits an edit, such as
    * on Enter or loss of focus.
    */
   public ObjectProperty<BigDecimal> valueProperty() {
      return textFormatter.valueProperty();
   }

   public void setValue(BigDecimal value){
      textFormatter.setValue(value);
   }

   public BigDecimal getValue(){
      return textFormatter.getValue();
   }

}
