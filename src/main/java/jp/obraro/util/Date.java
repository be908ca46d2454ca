package jp.obraro.util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day-only date stored as year, month 1-12 and day; changes go through a lenient Calendar, so
 * out-of-range values roll over, e.g. (2023, 13, 32) becomes 2024-02-01.
 */
public class Date  implements Cloneable, Serializable, Comparable<Date>
{
 

    private  int mYear;
    private  int mMonth;
    private  int mDate;

    /**
     * 現在日付を設定
     */
    public Date()
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 日付を設定
     * 
     * @param year 年
     * @param month 月
     * @param day 日付
     */
    public Date(int year, int month, int day)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(year, month-1, day);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * 年を取得
     * 
     * @return 年
     */
    public int getYear()
    {
        return mYear;
    }

    /**
     * 月を取得
     * 
     * @return 月
     */
    public int getMonth()
    {
        return mMonth;
    }

    /**
     * 日付を取得
     * 
     * @return 日付
     */
    public int getDate()
    {
        return mDate;
    }
    
    public int getDayOfWeek(){
    	Calendar cal = getCalendar();
    	return cal.get(Calendar.DAY_OF_WEEK);
    }
    
    /**
     * 各属性を設定を設定
     * 
     * @param year 年
     * @param month 月
     * @param day 日付
     */
    public void set(int year, int month, int day)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(year, month-1, day);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * 年を設定
     * 
     * @param year 年
     */
    public void setYear(int year)
    {
        // Stored as given without normalising: 2024-02-29 after setYear(2023) keeps day 29 until a
        // later Calendar round trip turns it into 2023-03-01.
        mYear = year;
    }

    /**
     * 月を設定
     * 
     * @param month 月
     */
    public void setMonth(int month)
    {
    	Calendar cal = Calendar.getInstance();
    	// The day is kept and overflow rolls into the next month: 2023-01-31 with setMonth(2)
    	// becomes 2023-03-03, unlike addMonth.
    	cal.set(mYear, month-1, mDate);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 日付を設定
     * 
     * @param date 日付
     */
    public void setDate(int date)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.set(mYear, mMonth-1, date);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 文字列に変換する（yyyy-MM-dd）
     * @return 文字列
     */
    @Override
    public String toString()
    {
        return toString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
    }

    /**
     * 文字列に変換する
     * 
     * @param sdf 変換書式
     * @return 文字列
     */
    public String toString(SimpleDateFormat sdf)
    {
    	java.util.Date d = this.getCalendar().getTime();
    	// d is midnight UTC, so the formatter is set to UTC (and stays so for the caller).
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(d);
    }
    
    /**
     * 時刻に変換
     * @return {@link DateTime}
     */
    public DateTime toDateTime(){
    	return new DateTime(this.getYear(), this.getMonth(), this.getDate());
    }
    
    /**
     * Linux時間に変換
     * @return Linux時間
     */
    public long getTimeInMillis(){
    	return this.toDateTime().getTimeInMillis();
    }

    
    /**
     * 指定月を加算する
     * @param add 加算月
     * @return 加算後の{@link Date}
     */
    public Date addMonth(int add){
    	Calendar cal = getCalendar();
    	// Calendar.add clamps the day to the target month: 2023-01-31 plus one month gives
    	// 2023-02-28. Mutates and returns this.
    	cal.add(Calendar.MONTH, add);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
        return this;
    }
    
    /**
     * 指定日を加算する
     * @param add 加算日
     * @return 加算後の{@link Date}
     */
    public Date addDay(int add){
    	Calendar cal = getCalendar();
    	cal.add(Calendar.DAY_OF_MONTH, add);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH)+1;
        mDate = cal.get(Calendar.DAY_OF_MONTH);
        return this;
    }
    
    /**
     * 日付差を計算する
     * @param date {@link Date}
     * @return 日数
     */
    public int diff(Date date){
    	// Measured between UTC midnights, so a daylight-saving change does not shorten a day; the
    	// result is negative when this is earlier, e.g. 2024-01-07 against 2024-01-10 gives -3.
    	return (int) ( (this.getCalendar().getTimeInMillis() - date.getCalendar().getTimeInMillis()) / 86400L / 1000L);
    }
    
    /**
     * 現在のインスタンスの複製を作成
     * @return {@link Date}
     */
    public Date clone(){
    	Date date = null;
        try {
			date = (Date)super.clone();
			date.set(this.getYear(),this.getMonth(), this.getDate());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
        return date;
    }
    
    /**
     * 自身と比較
     * @param date {@link Date}
     * @return 一致の有無
     */
    public boolean equals(Date date){
    	// An overload, not Object.equals(Object), so collections still compare by identity; a null
    	// argument throws NullPointerException.
    	return date.getYear() == this.getYear() && date.getMonth() == this.getMonth() && date.getDate() == this.getDate();
    }
    
    /**
     * Dateに紐づいた{@link Calendar}を取得
     * @return {@link Calendar}
     */
    private Calendar getCalendar(){
    	Calendar cal = Calendar.getInstance();
    	cal.set(mYear, mMonth-1, mDate);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return cal;
    }
    /**
     * 日付変換を行う
     * @param dateString 日付文字列
     * @return {@link Date}
     */
    public static Date parse(String dateString) {
    	Date date = null;
    	try{
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        	// Only exact 4-2-2 digit forms pick the escaped-character or slash pattern; anything
        	// else is tried as yyyy-MM-dd. Returns null when parsing fails; a null string throws
        	// NullPointerException.
        	if(dateString.matches("^(\\d{4})\u5e74(\\d{2})\u6708(\\d{2})\u65e5\\z")){
        		sdf = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.getDefault());
        	}else if(dateString.matches("^(\\d{4})\\/(\\d{2})\\/(\\d{2})\\z")){
        		sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        	}
			java.util.Date d = sdf.parse(dateString);
			// java.util.Date getters count years from 1900 and months from 0.
			int y = d.getYear()+1900;
			int m = d.getMonth()+1;
			int raw = d.getDate();
			date = new Date(y,m,raw);
		} catch (ParseException e) {
		}
        return date;
    }
    
    /**
     * 本日をDate型で取得
     * @return {@link Date}
     */
    public static Date today(){
    	return new Date();
    }

	@Override
	public int compareTo(Date another) {
		// Returns the signed millisecond gap, capped at Integer.MAX_VALUE: one day apart gives
		// ±86,400,000, about 25 days or more gives ±2,147,483,647.
		long selfTime = getTimeInMillis();
		long anotherTime = another.getTimeInMillis();

		if (selfTime == anotherTime) {
			return 0;
		}

		long diff = Math.abs(selfTime - anotherTime);
		int intDiff = diff > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) diff;
		if (selfTime < anotherTime) {
			intDiff = -intDiff;
		}

		return intDiff;
	}
	
	/**
	 * 指定の月の最終日を取得する
	 * @param year 年
	 * @param month　月
	 * @return 日数
	 */
	public static int getLastDateOfMonth(int year, int month) {
	    final Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month - 1);
	    // Day 1 is set first so the current day of month cannot roll the month over, e.g. when
	    // today is the 31st and month is 2; (2024, 2) returns 29.
	    cal.set(Calendar.DATE, 1);
	    return cal.getActualMaximum(Calendar.DATE);
	}
}
