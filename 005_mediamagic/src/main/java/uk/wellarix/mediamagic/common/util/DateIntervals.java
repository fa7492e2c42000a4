/*
 * Names the calendar spans, from an hour up to a year.
 */
package uk.wellarix.mediamagic.common.util;

public enum DateIntervals {
	HOUR,
	DAY,
	WEEK,
	MONTH,
	QUARTER,
	YEAR;
}
