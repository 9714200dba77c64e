/*
 * Wraps a Calendar as a date with day precision, with 0-based month, weekday and day-of-year
 * getters. Each public constructor clears the calendar and sets it to midnight of the chosen day.
 * The add methods work on a clone and return a new Date, while the package-private moveToNextDay
 * changes this Date in place for DateRange's iterator. Comparison and equality look only at year
 * and day of year.
 */
package ru.calnovan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Date implements Comparable<Date> {

	private final Calendar _cal;

	public Date() {
		_cal = Calendar.getInstance();
		set(_cal.get(Calendar.YEAR), _cal.get(Calendar.MONTH), _cal.get(Calendar.DAY_OF_MONTH));
	}

	public Date(int year, int month, int day) {
		_cal = Calendar.getInstance();
		set(year, month, day);
	}

	/**
	 * dayOfYear here is 1-based, as in Calendar, unlike the 0-based dayOfYear() getter: Date(2020,
	 * 1) is 1 January.
	 */
	public Date(int year, int dayOfYear) {
		_cal = Calendar.getInstance();
		_cal.clear();
		_cal.set(Calendar.YEAR, year);
		_cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
	}

	public Date(String date, SimpleDateFormat sdf) throws ParseException {
		// getYear counts from 1900 and getMonth is 0-based, so adding 1900 gives the calendar year
		// and the month passes straight to set; the parsed time of day is dropped.
		java.util.Date d = sdf.parse(date);
		_cal = Calendar.getInstance();
		set(d.getYear() + 1900, d.getMonth(), d.getDate());
	}

	public Date copy() {
		return new Date((Calendar) _cal.clone());
	}

	public Date addDays(int days) {
		Calendar c = (Calendar) _cal.clone();
		c.add(Calendar.DATE, days);
		return new Date(c);
	}

	public Date addMonths(int months) {
		Calendar c = (Calendar) _cal.clone();
		c.add(Calendar.MONTH, months);
		return new Date(c);
	}

	public Date addYears(int years) {
		Calendar c = (Calendar) _cal.clone();
		c.add(Calendar.YEAR, years);
		return new Date(c);
	}

	public int dayOfWeek() {
		// Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for
		// Saturday, matching the SUNDAY to SATURDAY constants below.
		return _cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public int dayOfMonth() {
		return _cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 0-based
	 */
	public int dayOfYear() {
		return _cal.get(Calendar.DAY_OF_YEAR) - 1;
	}

	public int month() {
		return _cal.get(Calendar.MONTH);
	}

	public int year() {
		return _cal.get(Calendar.YEAR);
	}

	public boolean isWeekday() {
		// Only Sunday counts as a non-weekday; Saturday returns true.
		return _cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
	}

	public int diff(Date d) throws Exception {
		if (d.year() != year())
			throw new Exception("Diff implemented within the same year only");
		// The result is positive when this date is later: 10 February (day 41) minus 1 February
		// (day 32) gives 9.
		return _cal.get(Calendar.DAY_OF_YEAR) - d._cal.get(Calendar.DAY_OF_YEAR);
	}

	public String toString() {
		return String.format("%d.%02d.%d", _cal.get(Calendar.DATE), _cal.get(Calendar.MONTH) + 1, _cal.get(Calendar.YEAR));
	}

	@Override
	public int compareTo(Date d) {
		int y = _cal.get(Calendar.YEAR);
		int doy = _cal.get(Calendar.DAY_OF_YEAR);
		int dy = d._cal.get(Calendar.YEAR);
		int ddoy = d._cal.get(Calendar.DAY_OF_YEAR);

		// Orders by year, then by day of year, and returns only -1, 0 or 1, which isLaterThan
		// relies on.
		if (dy == y && ddoy == doy)
			return 0;
		if (y == dy)
			return doy > ddoy ? 1 : -1;
		return y > dy ? 1 : -1;
	}

	/**
	 * this > d
	 */
	public boolean isLaterThan(Date d) {
		return compareTo(d) == 1;
	}

	/**
	 * this >= d
	 */
	public boolean isLaterEqThan(Date d) {
		return compareTo(d) == 1 || compareTo(d) == 0;
	}

	@Override
	public boolean equals(Object d) {
		if (this == d)
			return true;
		if (!(d instanceof Date))
			return false;
		Date dd = (Date) d;
		return year() == dd.year() && dayOfYear() == dd.dayOfYear();
	}

	public int hashCode() {
		return _cal.hashCode();
	}

	void moveToNextDay() {
		// Unlike addDays, this changes this Date itself; DateRangeIterator uses it to advance its
		// private copy.
		_cal.add(Calendar.DATE, 1);
	}


	/**
	 * Keeps the given calendar as is, so the callers pass in a clone.
	 */
	private Date(Calendar cal) {
		_cal = cal;
	}

	private void set(int y, int m, int d) {
		// clear() zeroes the time fields, so only the date set next remains.
		_cal.clear();
		_cal.set(y, m, d);
	}

	// 0-based as Date.dayOfWeek
	public static final int SUNDAY = 0;
	public static final int MONDAY = 1;
	public static final int TUESDAY = 2;
	public static final int WEDNESDAY = 3;
	public static final int THURSDAY = 4;
	public static final int FRIDAY = 5;
	public static final int SATURDAY = 6;

	// 0-based as Date.month
	public static final int JANUARY = 0;
	public static final int FEBRUARY = 1;
	public static final int MARCH = 2;
	public static final int APRIL = 3;
	public static final int MAY = 4;
	public static final int JUNE = 5;
	public static final int JULY = 6;
	public static final int AUGUST = 7;
	public static final int SEPTEMBER = 8;
	public static final int OCTOBER = 9;
	public static final int NOVEMBER = 10;
	public static final int DECEMBER = 11;
}
