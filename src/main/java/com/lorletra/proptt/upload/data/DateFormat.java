/*
 * Hands out shared SimpleDateFormat instances, one per fixed pattern. Each instance is kept in a
 * static field and built on its first request, so later callers get the same object. Three
 * patterns are pinned to GMT+0; the others take the device's default time zone and locale at the
 * moment they are built. clear() drops every cached instance so the next getter call builds a
 * fresh one. getModifiedDate skips the cache and builds a new formatter from a locale-specific
 * pattern on each call.
 */
package com.lorletra.proptt.upload.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat {
	private static SimpleDateFormat basicFormater=null;
	private static SimpleDateFormat basicFormaterGMT0=null;
	private static SimpleDateFormat basicFormaterNoticeGMT0=null;
	private static SimpleDateFormat basicShortFormater=null;
	private static SimpleDateFormat basicPttDurationFormater=null;
	private static SimpleDateFormat basicHistoryFormater=null;
	private static SimpleDateFormat basicHistoryFolderFormater=null;
	private static SimpleDateFormat basicHistoryFileFormater=null;
	private static SimpleDateFormat basicHistoryCreateTime=null;
	private static SimpleDateFormat basicChatRoomFormatter=null;
	private static SimpleDateFormat basicThemeFormatter=null;


    /**
     * Yields a 17-digit, sortable timestamp: four-digit year, then month, day, 24-hour hour,
     * minute, second and three-digit milliseconds, with no separators.
     */
    public static SimpleDateFormat getDefault() {
		if(basicFormater==null)
			basicFormater = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		return basicFormater;
	}

    /**
     * Same 17-digit pattern, but rendered in GMT+0, so the output does not depend on the device's
     * time zone.
     */
    public static SimpleDateFormat getDefaultGMT0() {
		if(basicFormaterGMT0==null) {
			basicFormaterGMT0 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			basicFormaterGMT0.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		return basicFormaterGMT0;
	}
	public static SimpleDateFormat getDefaultNoticeGMT0() {
		if(basicFormaterNoticeGMT0==null) {
			basicFormaterNoticeGMT0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			basicFormaterNoticeGMT0.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		return basicFormaterNoticeGMT0;
	}
	/**
	 * "a" gives the am/pm marker and "h" gives a 12-hour hour without padding, for example "PM
	 * 3:07"; the marker text follows the default locale at creation.
	 */
	public static SimpleDateFormat getDefaultShort() {
		if(basicShortFormater==null)
			basicShortFormater= new SimpleDateFormat("a h:mm");
		return basicShortFormater;
	}
	/**
	 * GMT+0 lets a Date built from a plain millisecond count read as elapsed time: 75000 ms
	 * formats as "01:15". Hours are not in the pattern, so 3,600,000 ms formats as "00:00".
	 */
	public static SimpleDateFormat getDefaultPTTDuration() {
		if(basicPttDurationFormater==null) {
			basicPttDurationFormater= new SimpleDateFormat("mm:ss");
			basicPttDurationFormater.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		return basicPttDurationFormater;
	}
	public static SimpleDateFormat getDefaultHistory() {
		if(basicHistoryFormater==null)
			basicHistoryFormater= new SimpleDateFormat("yyyy.MM.dd");
		return basicHistoryFormater;
	}  
	/**
	 * Uses underscores rather than dots, which keeps the output usable inside a path.
	 */
	public static SimpleDateFormat getDefaultHistoryFolder() {
		if(basicHistoryFolderFormater==null)
			basicHistoryFolderFormater= new SimpleDateFormat("yyyy_MM_dd");
		return basicHistoryFolderFormater;
	}

	/**
	 * Includes milliseconds, so two calls within the same second still give different names.
	 */
	public static SimpleDateFormat getDefaultHistoryFile() {
		if(basicHistoryFileFormater==null)
			basicHistoryFileFormater= new SimpleDateFormat("HH_mm_ss_SSS");
		return basicHistoryFileFormater;
	}

	public static SimpleDateFormat getDefaultHistoryCreateTime() {
		if(basicHistoryCreateTime==null)
			basicHistoryCreateTime= new SimpleDateFormat("yyyyMMdd_HHmmss");
		return basicHistoryCreateTime;
	}

	public static SimpleDateFormat getDefaultChatRoom() {
		if(basicChatRoomFormatter==null)
			basicChatRoomFormatter= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return basicChatRoomFormatter;
	}

	public static SimpleDateFormat getDefaultTheme() {
		if(basicThemeFormatter==null)
			basicThemeFormatter= new SimpleDateFormat("HHmm");
		return basicThemeFormatter;
	}

	/**
	 * A new formatter is built on every call, so each call may pass a different locale without
	 * touching the cached instances.
	 */
	public static String getModifiedDate(Locale locale, long modifiedDateMillis) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat(locale));
		String modifiedDate = dateFormat.format(new Date(modifiedDateMillis));
		return modifiedDate;
	}

	/**
	 * Android treats the pattern as a skeleton of fields (month, day, year, 12-hour hour, minute,
	 * second) and returns a pattern with that locale's field order and separators.
	 */
	public static String getDateFormat(Locale locale) {
		String datePattern = "MM/dd/yyyy hh:mm:ss";
		String dateFormat = android.text.format.DateFormat.getBestDateTimePattern(locale, datePattern);
		return dateFormat;
	}

	/**
	 * Only the cache is reset. Formatters already handed out stay usable, and each getter builds a
	 * new instance on its next call.
	 */
	public static void clear() {
		basicFormater=null;
		basicFormaterGMT0=null;
		basicFormaterNoticeGMT0=null;
		basicShortFormater=null;
		basicPttDurationFormater=null;
		basicHistoryFormater=null;
		basicHistoryFolderFormater=null;
		basicHistoryFileFormater=null;
		basicHistoryCreateTime=null;
		basicChatRoomFormatter=null;
		basicThemeFormatter=null;
	}
}
