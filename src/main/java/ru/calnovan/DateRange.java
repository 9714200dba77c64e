/*
 * Represents a half-open span of days, from begin up to but not including end, and iterates it one
 * day at a time. The iterator advances a private copy of begin and hands out copies, so neither
 * the range's dates nor the returned values change as iteration goes on.
 */
package ru.calnovan;

import java.util.Iterator;

public class DateRange implements Iterable<Date> {

	public final Date begin;
	public final Date end;

	public DateRange(Date begin, Date end) {
		this.begin = begin;
		this.end = end;
	}

	public static DateRange years(Date begin, int y) {
		return new DateRange(begin, begin.addYears(y));
	}

	public static DateRange days(Date begin, int d) {
		return new DateRange(begin, begin.addDays(d));
	}

	public Iterator<Date> iterator() {
		return new DateRangeIterator(this);
	}

	public class DateRangeIterator implements Iterator<Date> {

		private Date current;
		private final Date end;

		public DateRangeIterator(DateRange dr) {
			current = dr.begin.copy();
			end = dr.end;
		}

		@Override
		public boolean hasNext() {
			// For example, DateRange.days(d, 3) yields d, d+1 and d+2.
			return end.isLaterThan(current);
		}

		@Override
		public Date next() {
			Date d = current.copy();
			current.moveToNextDay();
			return d;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
		
	}
}
