/*
 * Shared DateTimeFormatter patterns for dates and date-times; the MEDIUM_DATE pattern includes a
 * trailing space.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.time.format.DateTimeFormatter;

public interface Formats
{
	DateTimeFormatter MEDIUM_DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy ");
	DateTimeFormatter MEDIUM_DATE_TIME = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss");

	DateTimeFormatter MAGENTO_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
