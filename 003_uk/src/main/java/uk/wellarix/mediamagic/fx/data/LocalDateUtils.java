/*
 * Works with financial quarters of a year that starts in month newMonth (one-based; 1 means a
 * calendar year) and is named by the calendar year in which it ends. It converts a quarter number
 * and year ending into dates, finds the quarter or year ending of a date, and uses
 * testQuarterStart to find quarter boundaries near a date.
 */
package uk.wellarix.mediamagic.fx.data;

import java.time.LocalDate;
import java.time.LocalDateTime;

import uk.wellarix.mediamagic.core.data.Pair;

public class LocalDateUtils {
	
	public static LocalDate getQuarterStart(int q, int newMonth, int yearEnding) {
		if(newMonth > 1)
			yearEnding -= 1;//Not a calendar year quarter
	
		// For q=2, newMonth=4 and yearEnding=2024, the year moves back to 2023 and 4+3-1=6 months
		// are added to 2023-01-01, giving 2023-07-01.
		LocalDate fromDate = LocalDate.of(yearEnding,1,1).plusMonths((newMonth + 3 * (q-1)) -1);//-1 because newMonth is one-based
		System.out.println("Q"+q+" of "+yearEnding+" starts "+ fromDate);
		return fromDate;
	}

	public static Pair<LocalDate,LocalDate> getQuaterDates(int q, int newMonth, int yearEnding) {
		if(newMonth > 1)
			yearEnding -= 1;//Not a calendar year quarter
	
		LocalDate fromDate = LocalDate.of(yearEnding,1,1).plusMonths((newMonth + 3 * (q-1)) -1);//-1 because newMonth is one-based
		// With the example above the end date is 2023-09-30.
		LocalDate toDate = fromDate.plusMonths(3).minusDays(1);//This gives inclusive dates
		
		return new Pair<LocalDate,LocalDate>(fromDate,toDate);
	}
	
	public static Pair<LocalDateTime,LocalDateTime> getQuaterDateTimes(int q, int newMonth, int yearEnding) {
		if(newMonth > 1)
			yearEnding -= 1;//Not a calendar year quarter
	
		LocalDateTime fromDate = LocalDateTime.of(yearEnding,1,1,0,0).plusMonths((newMonth + 3 * (q-1)) -1);//-1 because newMonth is one-based
		// The end here is the first instant of the next quarter, so it is exclusive, unlike in
		// getQuaterDates.
		LocalDateTime toDate = fromDate.plusMonths(3);
		
		return new Pair<LocalDateTime,LocalDateTime>(fromDate,toDate);
	}
	
	
	public static int getYearEnding(LocalDate date, int newMonth) {
		int month = date.getMonthValue();
		// With newMonth=4, both 2023-05-10 and 2024-02-10 give 2024. With newMonth=1 the date's
		// own year is returned.
		return month < newMonth || newMonth == 1 ? date.getYear() : date.getYear() + 1;
		
	}
	
	public static int getQuarter(LocalDate date, int newMonth) {
		int month = date.getMonthValue();
		if(month < newMonth)
			month += 12;//Month falls in the following calendar year
		// Each later step moves month back three, wrapping values up to 3 into 10..12, until it
		// lands in newMonth..newMonth+2. For newMonth=4 and February, 2 becomes 14, then 11, 8 and
		// 5, giving quarter 4.
		if(newMonth <= month && month < newMonth + 3) {
			return 1;
		}
		
		month = month > 3 ? month - 3 : month - 3 + 12;
		if(newMonth <= month && month < newMonth + 3) {
			return 2;
		}
		
		month = month > 3 ? month - 3 : month - 3 + 12;
		if(newMonth <= month && month < newMonth + 3) {
			return 3;
		}
		
		month = month > 3 ? month - 3 : month - 3 + 12;
		if(newMonth <= month && month < newMonth + 3) {
			return 4;
		}
		
		throw new IllegalStateException();
	}
	
	/**
	 * Only the month of quarter is used, as the start month of the year. The search steps back
	 * from the first of now's month by up to three months, so month 4 with now at 2024-05-20 gives
	 * 2024-04-01.
	 */
	public static LocalDate getQuarterStart(LocalDate quarter, LocalDate now) {
		int quarterMonth = quarter.getMonthValue();
		
		LocalDate q = LocalDate.of(now.getYear(), now.getMonthValue(), 1);
		
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}

		q = q.minusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}

		q = q.minusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}

		q = q.minusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}
		
		throw new IllegalStateException();
	}
	
	/**
	 * Looks one to three months ahead of now's month, so a date already in a quarter's first month
	 * gets the next quarter: month 4 with 2024-04-15 gives 2024-07-01.
	 */
	public static LocalDate getQuarterNext(LocalDate quarter, LocalDate now) {
		
		int quarterMonth = quarter.getMonthValue();
		
		LocalDate q = LocalDate.of(now.getYear(), now.getMonthValue(), 1);
		
		q = q.plusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}

		q = q.plusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}

		q = q.plusMonths(1);
		if(testQuarterStart(q, quarterMonth)) {
			return q;
		}
		
		throw new IllegalStateException();
	}
	
	public static boolean testQuarterStart(LocalDate date, int newMonth) {
		if(date.getDayOfMonth() != 1) {
			return false;
		}
		// Comparing modulo 12 lets newMonth+9 wrap and maps December to 0, so newMonth=4 accepts
		// months 4, 7, 10 and 1, on day 1 only.
		int month = date.getMonthValue() % 12;
		if(month == newMonth % 12) {
			return true;
		}
		if(month == (newMonth + 3) % 12) {
			return true;
		}
		if(month == (newMonth + 6) % 12) {
			return true;
		}
		if(month == (newMonth + 9) % 12) {
			return true;
		}
		return false;
	}

}
