/*
 * Converts between decimal-degree text and integers holding degrees times 100000, and checks such
 * integers against ±90 degrees of latitude and ±180 degrees of longitude. The GPX reader and
 * writer and the ITF reader use it to parse, format, validate and log positions.
 */
package com.gmail.rupimanager.rupimanager.poi;

import java.util.Locale;

import com.gmail.rupimanager.rupimanager.storage.Logger;

public class CoordinateUtils {

	public static int parseCoordinate(String degree, int defaultValue, boolean lat) {
		int value = defaultValue;
		try {
			String bits[] = Logger.split(degree, ".");
			// The sign comes from the first character rather than the parsed integer, so "-0.5"
			// still yields -50000; bit1 is made non-negative and the sign is applied once at the
			// end.
			int sign = (bits[0].trim().charAt(0) == '-' ? -1 : 1);
			int bit1 = Integer.parseInt(bits[0].trim())*sign;
			int dec = 0;
			if (bits.length > 1) {
				switch(bits[1].trim().length()) {
					case 0 : break;
					// The decimal part is scaled to five digits: "5" gives 50000, "05" gives 5000.
					case 1 : dec = Integer.parseInt(bits[1].trim())*10000; break;
					case 2 : dec = Integer.parseInt(bits[1].trim())*1000; break;
					case 3 : dec = Integer.parseInt(bits[1].trim())*100; break;
					case 4 : dec = Integer.parseInt(bits[1].trim())*10; break;
					case 5 : dec = Integer.parseInt(bits[1].trim()); break;
					// truncate if more than 5 digits
					default : dec = Integer.parseInt(bits[1].trim().substring(0, 5)); break;
				}
			}
			int parsed = (bit1*100000 + dec)*sign;
			// out of range values keep the default
			if (lat) {
				if (parsed <= 9000000 && parsed >= -9000000) value = parsed;
			} else {
				if (parsed <= 18000000 && parsed >= -18000000) value = parsed;
			}
		} catch (Exception e) {
			// do nothing
		}
		return value;
	}

	public static String formatCoordinate(int value) {
		String text = "";
		int sign = (value >= 0 ? 1 : -1);
		value = value*sign;
		if (sign == -1) text += "-";
		text += value/100000;
		text += ".";
		// Zero-padding keeps leading decimal zeros, so 100500 prints as "1.00500".
		text += String.format(Locale.US, "%05d", value%100000);
		return text;
	}

	public static String formatCoordinateWithDegree(int coord32) {
		return CoordinateUtils.formatCoordinate(coord32) + "°";
	}

	public static boolean isValidLatitude(int latitude32) {
		return ((latitude32 <= 9000000) && (latitude32 >= -9000000));
	}

	public static boolean isValidLongitude(int longitude32) {
		return ((longitude32 <= 18000000) && (longitude32 >= -18000000));
	}

}
