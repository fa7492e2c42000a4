/*
 * Calendar period lengths, ranging from a single day up to a year.
 */
package uk.wellarix.mediamagic.fx.misc;

public enum DateIntervals {
	DAY, WEEK, MONTH, QUARTER, YEAR
}
