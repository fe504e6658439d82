package com.evdevel.ahg.utils;

public class TimeTools {

	/** A remaining time in milliseconds as "HH:mm:ss" (hours may pass 24). */
	public static String getCountTimeByLong(long millis) {
		long seconds = millis / 1000;
		return String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}
}
