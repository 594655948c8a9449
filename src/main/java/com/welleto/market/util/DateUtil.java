package com.welleto.market.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates shown to the user.
 */
public class DateUtil {
	/** The local date and time of millis, e.g. "2027-01-01 08:00". */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
