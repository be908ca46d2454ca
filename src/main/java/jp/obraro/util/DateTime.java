/*
 * Wraps one Calendar as a mutable date and time in a chosen time zone (the default zone unless one
 * is given). It is built from fields or a java.util.Date, formats as yyyy-MM-dd HH:mm:ss, adds
 * seconds and orders by instant. Getters, formatting and comparison all read the single mCal, so
 * setTimeZone or setCalendar change every later result.
 */
package jp.obraro.util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime implements Cloneable, Serializable, Comparable<DateTime> {

	public DateTime() {
		this.mCal = Calendar.getInstance(TimeZone.getDefault());
	}

	/**
	 * The deprecated getters read d in the default time zone, and the same wall-clock fields are
	 * set again in that zone, so d's instant is kept except for its milliseconds.
	 */
	public DateTime(java.util.Date d) {
		this(d.getYear() + 1900, d.getMonth() + 1, d.getDate(), d.getHours(),
				d.getMinutes(), d.getSeconds());
	}

	/**
	 * Reads d's fields in the default zone but sets them in timeZone, so the instant shifts unless
	 * the two zones match; for example, 09:00 read in UTC+9 becomes 09:00 UTC.
	 */
	public DateTime(java.util.Date d, TimeZone timeZone) {
		this(d.getYear() + 1900, d.getMonth() + 1, d.getDate(), d.getHours(),
				d.getMinutes(), d.getSeconds(), timeZone);
	}

	public DateTime(int year, int month, int day, int hour, int min, int sec) {
		this(year, month, day, hour, min, sec, TimeZone.getDefault());
	}

	public DateTime(int year, int month, int day, int hour, int min, int sec,
			TimeZone timeZone) {
		// getInstance starts from the current time, so every field is overwritten and milliseconds
		// are zeroed. The calendar is lenient by default, so month 13 rolls into January of the
		// next year.
		this.mCal = Calendar.getInstance(timeZone);

		this.mCal.set(Calendar.YEAR, year);
		this.mCal.set(Calendar.MONTH, month - 1);
		this.mCal.set(Calendar.DATE, day);
		this.mCal.set(Calendar.HOUR_OF_DAY, hour);
		this.mCal.set(Calendar.MINUTE, min);
		this.mCal.set(Calendar.SECOND, sec);
		this.mCal.set(Calendar.MILLISECOND, 0);
	}

	public DateTime(int year, int month, int day) {
		this(year, month, day, 0, 0, 0);
	}

	private Calendar mCal;

	public String getUTCString() {
		return toString(TimeZone.getTimeZone("UTC"));
	}

	public String getUTCStringWithTimeZone() {
		return String.format("%s UTC", toString(TimeZone.getTimeZone("UTC")));
	}

	public String toString() {
		return toString(mCal.getTimeZone());
	}

	public String toString(TimeZone timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(timeZone);
		return sdf.format(mCal.getTime());
	}

	public Date toDate() {
		return new Date(this.getYear(), this.getMonth(), this.getDate());
	}

	/**
	 * Uses English names and the default zone, whatever zone this calendar holds.
	 */
	public String toStringWithDefaultTimeZone(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(mCal.getTime());
	}

	public String toString(SimpleDateFormat format, TimeZone timeZone) {
		format.setTimeZone(timeZone);
		return format.format(mCal.getTime());
	}

	public String toString(SimpleDateFormat format) {
		java.util.Date d = this.mCal.getTime();
		format.setTimeZone(this.mCal.getTimeZone());
		return format.format(d);
	}

	public TimeZone getTimeZone() {
		return this.mCal.getTimeZone();
	}

	public void setTimeZone(TimeZone timeZone) {
		this.mCal.setTimeZone(timeZone);
	}

	public void set(int year, int month, int day) {
		this.mCal.set(Calendar.YEAR, year);
		this.mCal.set(Calendar.MONTH, month - 1);
		this.mCal.set(Calendar.DATE, day);
	}

	public DateTime add(int sec) {
		long time = this.mCal.getTimeInMillis();
		time += sec * 1000L;
		this.mCal.setTimeInMillis(time);
		return this;
	}

	public int getYear() {
		return this.mCal.get(Calendar.YEAR);
	}

	public int getMonth() {
		return this.mCal.get(Calendar.MONTH) + 1;
	}

	public int getDate() {
		return this.mCal.get(Calendar.DATE);
	}

	public int getHour() {
		return this.mCal.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return this.mCal.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return this.mCal.get(Calendar.SECOND);
	}

	public int getDayOfWeek() {
		return this.mCal.get(Calendar.DAY_OF_WEEK);
	}

	public void setCalendar(Calendar cal) {
		this.mCal = cal;
	}

	public void setSecond(int second) {
		if (second < 0) {
			second = 0;
		}

		if (second > 59) {
			second = 59;
		}

		this.mCal.set(Calendar.SECOND, second);
	}

	public long getTimeInMillis() {
		return this.mCal.getTimeInMillis();
	}

	/**
	 * Gives the copy its own calendar; with only super.clone() both objects would share mCal, and
	 * a change to one would show in the other.
	 */
	public DateTime clone() {
		DateTime time = null;
		try {
			time = (DateTime) super.clone();
			time.setCalendar((Calendar) this.mCal.clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Compares the strings formatted in each object's own zone, so the same instant held in two
	 * different zones is unequal. This overloads rather than overrides Object.equals.
	 */
	public boolean equals(DateTime dateTime) {
		return dateTime != null && dateTime.toString().equals(this.toString());
	}

	@Override
	public int compareTo(DateTime another) {
		long selfTime = getTimeInMillis();
		long anotherTime = another.getTimeInMillis();

		if (selfTime == anotherTime) {
			return 0;
		}

		// The difference is capped at Integer.MAX_VALUE, so beyond about 24.8 days only the sign
		// is meaningful.
		long diff = Math.abs(selfTime - anotherTime);
		int intDiff = diff > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) diff;
		if (selfTime < anotherTime) {
			intDiff = -intDiff;
		}

		return intDiff;
	}

	/**
	 * The string is read in timeZone, then its instant is re-expressed in the default zone; for
	 * example, 12:00:00 read as UTC on a UTC+9 device becomes 21:00:00.
	 */
	public static DateTime parse(String timeString, TimeZone timeZone)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(timeZone);
		java.util.Date d = sdf.parse(timeString);
		return new DateTime(d);

	}

}
