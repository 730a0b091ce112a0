/*
 * Formats a countdown of seconds as days.hh:mm:ss. Days are left out when zero, and hours when
 * both are zero; zero or negative input gives "".
 */
package com.sylatia.app.model;

import android.content.Context;

public class Utils {
	public static String getCountdownTime(Context context, long totalSecs) {
		if (totalSecs <= 0) {
			return "";
		}

		StringBuffer stringBuffer = new StringBuffer();

		// For example, 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, giving "1.01:01:01",
		// while 59 gives "00:59".
		long days = totalSecs / 3600 / 24;
		long hours = (totalSecs % (3600 * 24)) / 3600;
		long minutes = (totalSecs % 3600) / 60;
		long seconds = totalSecs % 60;

		if (days > 0) {
			stringBuffer.append(Long.toString(days));
			stringBuffer.append(".");
		}

		if (hours > 0 || days > 0) {
			stringBuffer.append(String.format("%02d", hours));
			stringBuffer.append(":");
		}

		stringBuffer.append(String.format("%02d", minutes));
		stringBuffer.append(":");
		stringBuffer.append(String.format("%02d", seconds));

		return stringBuffer.toString();
	}
}
