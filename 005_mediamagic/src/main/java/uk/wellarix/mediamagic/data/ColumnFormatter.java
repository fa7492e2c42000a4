/*
 * Turns a cell value into display text according to its column type. DefaultColumnFormatter first
 * asks an optional wrapped formatter and uses its result if that is not null. Otherwise it formats
 * by type, and null data always gives null.
 */
package uk.wellarix.mediamagic.data;

import java.math.BigDecimal;
import java.util.Currency;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.utils.Format;
import uk.wellarix.mediamagic.core.utils.MCurrency;

public interface ColumnFormatter {
	public String valueToString(String columnName,Object data,DataSet.ColType type,Currency currency,int width,int scale);

	public static class DefaultColumnFormatter implements ColumnFormatter {
		final ColumnFormatter formatter;
		public DefaultColumnFormatter() {
			this(null);
		}
		public DefaultColumnFormatter(ColumnFormatter formatter) {
			this.formatter=formatter;
		}
		
		public String valueToString(String columnName,Object data,DataSet.ColType type,java.util.Currency currency,int width,int scale) {
			// A wrapped formatter can override any column, and returning null falls through to the
			// type-based formatting below.
			String result=formatter==null?null:formatter.valueToString(columnName,data,type,currency,width,scale);
			if (result!=null) return result;
			
			if (data!=null) switch (type) {
				case ARRAY:
						// ARRAY values, like IMAGE, give no text and result stays null.
						break;
				case CURRENCY:
						result=MCurrency.valueToString(currency,data);
						break;
				case INTEGER:
						result=data.toString();
						break;
				case LONG:
						result=data.toString();
						break;
				case SHORT:
						result=data.toString();
						break;
				case DOUBLE:
						result=data.toString();
						break;
				case FLOAT:
						result=data.toString();
						break;
				case STRING:
						result=data.toString();
						break;
				case CHAR:
						result=data.toString();
						break;
				case INTERVAL:
						result=data.toString();
						break;
				case DATE:
						// Two-digit day, abbreviated month name and four-digit year joined by
						// hyphens. The TIMESTAMP case below adds the time.
						result=String.format("%1$td-%1$tb-%1$tY",data);
						break;
				case TIME:
						result=String.format("%tT",data);
						break;
				case TIMESTAMP:
						result=String.format("%1$td-%1$tb-%1$tY %1$tT",data);
						break;
				case TIMEINTERVAL:
						result=data.toString();
						break;
				case WEIGHT:
						// Casts to Integer, so WEIGHT and VOLUME values of any other class throw
						// ClassCastException.
						result=Format.weightToString((Integer)data);
						break;
				case VOLUME:
						result=Format.volumeToString((Integer)data);
						break;
				case IMAGE:
						result=null;
						break;
				case BOOLEAN:
						result=data.toString();
						break;
				case COLOR:
						result=data.toString();
						break;
				case BIGDECIMAL:
						// A scale of 20 or more falls back to 2 decimal places.
						if (scale<20) result=Format.number2String((BigDecimal)data,scale);
						else result=Format.number2String((BigDecimal)data,2);
						break;
				case PERCENT_BIG_DECIMAL:
						result=Format.formatPercent((Number)data,3);
						break;
				case PERCENT_DOUBLE:
						result=Format.formatPercent((Number)data,3);
						break;						
				default:
					// Reached only by ColType constants not listed above.
					throw new UnsupportedOperationException("The type "+type+" is not supported by DataUtils.parse");
			}
			return result;
		}
	}

}
