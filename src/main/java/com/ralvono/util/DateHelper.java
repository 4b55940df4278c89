/*
 * Date helpers that compare days, weeks and years through Calendar in the default time zone, look
 * up weekday names in string resources, and format with SimpleDateFormat. Each call builds its own
 * Calendar or SimpleDateFormat, so no formatter is shared between calls or threads.
 */
package com.ralvono.util;

import android.content.Context;

import com.ralvono.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper {

	/**
	 * Same day means same YEAR and same DAY_OF_YEAR; for example, 10:00 and 23:59 on one date give
	 * true.
	 */
	public static boolean isSameDay(final Date date, final Date otherDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(otherDate);

		return ((calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar
				.get(Calendar.DAY_OF_YEAR) == calendar2
				.get(Calendar.DAY_OF_YEAR)));
	}

	public static boolean isSameYear(final Date date, final Date otherDate) {
		Calendar calendar = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();

		calendar.setTime(date);
		calendar2.setTime(otherDate);
		return calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
	}

	/**
	 * format is a SimpleDateFormat pattern applied in the default locale; an invalid pattern
	 * throws IllegalArgumentException.
	 */
	public static String formatDateMillis(final long timeStamp,
			final String format) {
		SimpleDateFormat date = new SimpleDateFormat(format);
		return date.format(new Date(timeStamp));
	}

	public static String formatHourMinuteMillis(final long timeStamp) {
		Date date = new Date(timeStamp);
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		return dateFormat.format(date);
	}

	/**
	 * The only formatter here that checks for null; it returns an empty string instead of
	 * formatting.
	 */
	public static String formatHourMinute(final Date date) {
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			return dateFormat.format(date);
		}
		return "";
	}

	/**
	 * DAY_OF_WEEK always returns 1 to 7, so every date hits one of the seven named cases.
	 */
	public static String getWeekdayName(final Date _date, final Context context) {
		Calendar c = Calendar.getInstance();
		c.setTime(_date);
		String result;

		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			result = context.getString(R.string.azstack_sunday);
			break;
		case Calendar.MONDAY:
			result = context.getString(R.string.azstack_monday);
			break;
		case Calendar.TUESDAY:
			result = context.getString(R.string.azstack_tuesday);
			break;
		case Calendar.WEDNESDAY:
			result = context.getString(R.string.azstack_wednesday);
			break;
		case Calendar.THURSDAY:
			result = context.getString(R.string.azstack_thursday);
			break;
		case Calendar.FRIDAY:
			result = context.getString(R.string.azstack_friday);
			break;
		case Calendar.SATURDAY:
			result = context.getString(R.string.azstack_saturday);
			break;
		default:
			result = "";
			break;
		}

		return result;
	}

	/**
	 * Parameter order matters: the first date must be exactly one DAY_OF_YEAR after the second in
	 * the same year. For example, days 65 and 64 give 65 - 64 = 1, true, while swapping them gives
	 * -1, false.
	 */
	public static boolean isYesterday(final Date _today, final Date _yesterday) {
		Calendar today = Calendar.getInstance();
		today.setTime(_today);
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(_yesterday);
		if ((today.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR))
				&& ((today.get(Calendar.DAY_OF_YEAR) - yesterday
						.get(Calendar.DAY_OF_YEAR)) == 1)) {
			return true;
		}

		return false;
	}

	/**
	 * Fourteen digits with the year first, so these strings sort in time order; the first eight
	 * digits are the calendar day, which isSamePrefix compares.
	 */
	public static String formatCompact(final Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(date);
	}

	/**
	 * True when both dates fall in the same week (weeks start on Monday)
	 * and the first one is on a later weekday than the second.
	 */
	public static boolean isSameWeek(final Date _date1, final Date _date2) {

		Calendar c1 = Calendar.getInstance();
		c1.setFirstDayOfWeek(Calendar.MONDAY);

		Calendar c2 = Calendar.getInstance();
		c2.setFirstDayOfWeek(Calendar.MONDAY);

		c1.setTime(_date1);
		c2.setTime(_date2);

		int w1 = c1.get(Calendar.WEEK_OF_YEAR);
		int w2 = c2.get(Calendar.WEEK_OF_YEAR);

		// Day index within a Monday-start week: Monday is 0, Sunday is 6
		int d1 = (c1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int d2 = (c2.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Steps each calendar back to the Monday of its week; WEEK_OF_YEAR was read before this
		// shift. For example, Wednesday (d=2) and Monday (d=0) of one week land on the same
		// Monday, and 2 > 0 gives true; swapped, the result is false.
		c1.add(Calendar.DAY_OF_MONTH, -d1);
		c2.add(Calendar.DAY_OF_MONTH, -d2);

		// Check is same week of year, starting on the same Monday
		if (w1 == w2 && isSameDay(c1.getTime(), c2.getTime())) {
			// Check differ dayOfWeek
			if (d1 > d2) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Compares the first eight characters of both strings.
	 */
	public static boolean isSamePrefix(final String prefixStr1,
			final String prefixStr2) {

		// A null argument or one shorter than eight characters gives false. Two formatCompact
		// strings from one day share their yyyyMMdd prefix and give true.
		if (prefixStr1 == null || prefixStr2 == null) {
			return false;
		}

		if (prefixStr1.length() < 8 || prefixStr2.length() < 8) {
			return false;
		}

		String subTring1 = prefixStr1.substring(0, 8);

		String subTring2 = prefixStr2.substring(0, 8);

		return subTring1.equals(subTring2);
	}
}
