package com.alvetix.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Each call builds a new SimpleDateFormat because instances are not thread-safe. Every pattern
 * uses the default locale except in toDate.
 */
public class DateUtils {
    // FORMAT_DATE_01 = "yyyy-MM-dd";
    public static final String FORMAT_DATE_01 = "yyyy-MM-dd";
    // FORMAT_DATE_02 = "yyyy/MM/dd";
    public static final String FORMAT_DATE_02 = "yyyy/MM/dd";
    // FORMAT_DATE_03 = "yyyyMMdd";
    public static final String FORMAT_DATE_03 = "yyyyMMdd";
    // FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";
    // FORMAT_DATE_TIME_02 = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_TIME_02 = "yyyy-MM-dd HH:mm:ss";
    // FORMAT_DATE_TIME_03 = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String FORMAT_DATE_TIME_03 = "yyyy-MM-dd HH:mm:ss.SSS";
    // FORMAT_SIMPLE_TIME = "HH:mm";
    public static final String FORMAT_SIMPLE_TIME = "HH:mm";
    // FORMAT_TIME = "HH:mm:ss";
    public static final String FORMAT_TIME = "HH:mm:ss";
    // FORMAT_DATE_04 = "yyyyMMddHHmmssSSS";
    public static final String FORMAT_DATE_04 = "yyyyMMddHHmmssSSS";

    /**
     * For String.format with one Calendar, Date or long argument, reused through %1$. It gives 14
     * digits: a four-digit year, then two digits each for month, day, hour, minute and second.
     */
    public static final String YYYYMMDDHHMMSS = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS"; // 年月日时分秒
    public static final String YYYYMMDD = "%1$tY%1$tm%1$td"; // 年月日
    
  //是否周末
  	public static boolean isWeekendDay(Calendar time){
  		// SATURDAY and SUNDAY are fixed Calendar constants and do not depend on the locale's first
  		// day of week.
  		int index = time.get(Calendar.DAY_OF_WEEK);
  		return index == Calendar.SATURDAY || index == Calendar.SUNDAY;
  	}
  	
  	/**
  	 * <p>将字符串转化为相应的日期格式
  	 * 
  	 * @param dateStr : 要转化的字符串
  	 * @param format : 目标字符串的格式，参考FORMAT_XXX
  	 * @see #FORMAT_DATE_01
  	 * @see #FORMAT_DATE_02
  	 * @see #FORMAT_DATE_03
  	 * @see #FORMAT_DATE_TIME
  	 * @see #FORMAT_DATE_TIME_02
  	 * 
  	 * @return
  	 */
    public static Date parseDate(String dateStr, String format) {
    	// Empty input and unparseable input both return the current time, never null.
    	try {
    		return !StringUtils.isEmpty(dateStr)? new SimpleDateFormat(format, Locale.getDefault()).parse(dateStr) : new Date();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return new Date();
		}
    }
    
    public static Date parseDate(String dateStr){
    	// The pattern is chosen by trimmed length: 16 is date with hours and minutes, 19 adds
    	// seconds, 10 is date only, 8 is yyyyMMdd, and any other length uses the millisecond
    	// pattern.
    	return StringUtils.isEmpty(dateStr)?new Date():parseDate(dateStr, (16 == dateStr.trim().length()? FORMAT_DATE_TIME : (19 == dateStr.trim().length()? FORMAT_DATE_TIME_02 : (10 == dateStr.trim().length()?FORMAT_DATE_01 : (8 == dateStr.trim().length()? FORMAT_DATE_03 : FORMAT_DATE_TIME_03)))));
    }
    
    /**
     * 
     * <p>格式化指定的日期型数据
     * 
     * @param date
     * @param format
     * 
     * @return
     */
    public static String formatDate(Date date, String format) {
    	return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }
    
    public static String formatDate(int year, int month, int day, String format){
    	// The year counts from 1900 and the month from 0, as the java.util.Date constructor takes
    	// them.
    	return formatDate(new Date(year, month, day), format);
    }
    
    public static String formatDate(int year, int month, int day, int h, int m, int s, String format){
    	return formatDate(new Date(year, month, day, h, m, s), format);
    }
    
    /**
     * <p>将字符串转化为formatDate格式的日期型数据
     * 
     * @param dateStr : 要转化的字符串
     * @param oldformat : 目标字符串的格式，参考FORMAT_XXX
     * @param format : 要格式化的日期类型样式
     * 
     * @return
     */
    public static String formatDate(String dateStr, String oldformat, String format) {
    	return formatDate(parseDate(dateStr, oldformat), format);
    }
    
    public static String formatMilliSeconds(long milliSecondsTime, String format){
    	return new SimpleDateFormat(format, Locale.getDefault()).format(milliSecondsTime);
    }
    
    /**
     * 对于给定的两个日期，判断两个日期的前后关系（默认日期为字符串，yyyy-MM-dd）
     * 
     * @param startDate	开始日期
     * @param endDate	结束日期
     * 
     * @return 若开始日期在结束日期之前或任一为空返回true，反之返回false
     */
    public static boolean validDateDationality(String startDate, String endDate) {	
    	// A value without a colon gets " 00:00" as a start or " 23:59" as an end. So the same day
    	// given as both start and end returns true.
    	if(!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate))
    		return parseDate(startDate + (-1 != startDate.indexOf(":")? "" : " 00:00"), FORMAT_DATE_TIME)
    			.before(parseDate(endDate + (-1 != endDate.indexOf(":")? "" : " 23:59"), FORMAT_DATE_TIME));
    	
    	return true;
    }
    
    public static int getIntervalDays(String later, String before){
    	// Unparseable strings become the current time through parseDate.
    	return getIntervalDays(parseDate(later, FORMAT_DATE_01), parseDate(before, FORMAT_DATE_01));
    }
    
    public static int getIntervalDays(Date later, Date before){
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(later);
    	// The time of day is reset to midnight, milliseconds included. The absolute difference is
    	// divided by 86,400,000 and rounded, so a daylight-saving hour costs no day and argument
    	// order does not matter; three days apart gives 3.
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	long time1 = calendar.getTimeInMillis();
    	
    	calendar.setTime(before);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
    	long time2 = calendar.getTimeInMillis();
    	return (int) Math.round(Math.abs(time1 - time2) / (1000d * 60 * 60 * 24));
    }

	public static String generateSerialNum() {
		// A 12-digit minute timestamp followed by a 36-character UUID, 48 characters in all.
		return new StringBuilder(DateUtils.formatDate(new Date(), "yyyyMMddHHmm"))
				.append(UUID.randomUUID().toString()).toString();
	}
	
	/**将一种日期字符串格式转为另外一种格式的字符串; null when dateStr does not match dateFormatStr*/
	public static String formatDateStr(String dateStr, String dateFormatStr, String formatStr){
		DateFormat format = new SimpleDateFormat(dateFormatStr, Locale.getDefault());
		Date date;
		try {
			date = format.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return new SimpleDateFormat(formatStr, Locale.getDefault()).format(date);
	}

	//将长整型转为指定格式的字符串日期
	public static String formatLong(long milliseconds, String dateFormatStr){
		return formatDate(new Date(milliseconds), dateFormatStr);
	}
	
	//将字符串日期转为对应的秒数
	public static long formatStrToLong(String dateStr, String dateFormatStr){
		SimpleDateFormat format = new SimpleDateFormat(dateFormatStr, Locale.getDefault());
		Date date;
		try {
			date = format.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		// Returns seconds, not milliseconds, and 0 when dateStr does not match the pattern.
		return date.getTime() / 1000;
	}
	//返回long类型的时间; 0 for null or unparseable input
	public static long getTime(String user_time) {
		String re_time = "0";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		Date d;
		try {
			if (user_time != null) {
				d = sdf.parse(user_time);
				long l = d.getTime();
				String str = String.valueOf(l);
				// Keeping the first 10 digits of a 13-digit millisecond value equals dividing by
				// 1000, which gives seconds.
				re_time = str.substring(0, 10);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return Long.parseLong(re_time);
	}

    /**
     * 秒转小时
     * @param second
     * @return
     */
    public static double second2Hour(int second){
        // For example, 5400 seconds gives 1.5.
        return second / 3600d;
    }

    /**
     * 时间加上指定秒数后返回毫秒值
     * @param datetime
     * @param second
     * @return
     */
    public static long getTimeLong(String datetime,int second){
        Calendar calendar = Calendar.getInstance();
        // datetime must match yyyy-MM-dd HH:mm:ss.
        calendar.setTime(DateUtils.toDate(datetime, FORMAT_DATE_TIME_02));
        calendar.add(Calendar.SECOND, second);
        return calendar.getTime().getTime();
    }

    /**
     * 把String 类型转化为Date 类型
     * @param date
     * @param formater
     * @return
     */
    public static Date toDate(String date, String formater) {
        if(date == null || date.equals("")) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formater);
        try {
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 页面的时间转TimeLong
     * @param year
     * @param month
     * @param date
     * @param h
     * @param m
     * @param s
     * @param sportTime
     * @return
     */
    public static String dateTimeLong(int year, int month, int date, int h,
                                      int m, int s, int sportTime) {
        // Returns epoch milliseconds as a decimal string, after adding sportTime seconds. year and
        // month follow the Date constructor rule in formatDate.
        String time = DateUtils.formatDate(year, month, date, h, m, s,
                DateUtils.FORMAT_DATE_TIME_02);
        long timeLong = DateUtils.getTimeLong(time, sportTime);
        return timeLong + "";
    }
    /**
     * 设置时间集合
     * @return
     */
    public static ArrayList<String> getHour() {
        ArrayList<String> HourList = new ArrayList<String>();
        for (int i = 0; i <= 23; i++) {
            // Zero-padded two-digit labels, "00" to "23".
            HourList.add((i < 10 ? "0" : "") + i);
        }
        return HourList;
    }

    /**
     * 设置分钟集合
     * @return
     */
    public static ArrayList<String> getMinute() {
        ArrayList<String> MinuteList = new ArrayList<String>();
        for (int i = 0; i <= 59; i++) {
            // Zero-padded two-digit labels, "00" to "59".
            MinuteList.add((i < 10 ? "0" : "") + i);
        }
        return MinuteList;
    }
}
