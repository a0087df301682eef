package com.gmail.rupimanager.rupimanager.storage;

import android.util.Log;

import com.gmail.rupimanager.rupimanager.ApplicationRupiManager;

import java.io.File;
import java.util.Locale;

public class Logger {

	/**
	 * This flag gates debug, verbose, info, verboseDebug, method-entry and process-info output.
	 * error and warn always log.
	 */
	public static boolean enabled = false;

	/**
	 * Returns the file base name from a file
	 * @param file .
	 * @return base name.
	 */
	public static String getBaseName(File file) {
		int count;
		String[] split;
		StringBuilder sb;
		String baseName;

		split = split(file.getName(), ".");
		if (split.length == 1) {
			// No Extension
			baseName = file.getName();
		} else {
			sb = new StringBuilder();
			// Every field but the last two is appended with its dot. The second-to-last is handled
			// below, and the last one (the extension) is dropped. For example, "a.b.txt" gives
			// "a.b".
			for (count = 0; count < split.length - 2; count++) {
				sb.append(split[count]);
				sb.append('.');
			}
			// A second-to-last field of "exp" is dropped too, so "a.exp.txt" gives "a"; "exp.txt"
			// gives "exp".
			if (count == 0 || split[count].compareTo("exp") != 0) {
				sb.append(split[count]);
			} else {
				// If our file extension is exp we don't want the .
				// in the returned filename
				sb.deleteCharAt(sb.length() - 1);
			}
			baseName = sb.toString();
		}
		return baseName;
	}

	/**
	 * Formats bytes as comma separated two digit hex values
	 */
	public static String formatBytes(byte[] bytes) {
		String hex = "";
		for (int i = 0; i < bytes.length; i++) {
			// A byte is formatted as unsigned, so -1 prints as "ff". Every value, including the
			// last, is followed by a comma.
			String hexbyte = String.format("%02x", bytes[i]);
			hex += hexbyte + ",";
		}
		return hex;
	}

	/** Threading utils **/

	/**
	 * Logs the process, thread and user ids and the current thread name under the tag
	 * {@link ApplicationRupiManager#appName}
	 */
	public static void logProcessInfo() {

		if (!enabled) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		int pid = android.os.Process.myPid();
		int tid = android.os.Process.myTid();
		int uid = android.os.Process.myUid();

		sb.append("Pid=");
		sb.append(pid);
		sb.append(", Tid=");
		sb.append(tid);
		sb.append(", Uid=");
		sb.append(uid);
		sb.append(", name=");
		sb.append(Thread.currentThread().getName());

		Log.v(ApplicationRupiManager.appName, callerName() + ":" + sb.toString());
	}

	public static void error(String message) {
		Log.e(ApplicationRupiManager.appName, callerName() + ":" + message);
	}

	public static void error(String message, Throwable t) {
		Log.e(ApplicationRupiManager.appName, callerName() + ":" + message, t);
	}

	public static void error(Throwable t) {
		Log.e(ApplicationRupiManager.appName, callerName(), t);
	}

	/**
	 * Filename utils
	 **/

	private static boolean isSafeFilenameChar(char c) {
		// Returns true if the char is a safe filename char
		char unsafe[] = {'"', '*', '/', '\\', ':', '<', '>', '?', '|'};
		// Control characters 0 to 31 are rejected, along with the reserved characters listed
		// above.
		if (c >= 0 && c <= 31) {
			// No control code chars
			return false;
		}
		if (c == 127) {
			return false; // No delete chars
		}
		for (char safe : unsafe) {
			if (safe == c) {
				return false;
			}
		}
		return true;
	}

	/** String utils **/

	private static boolean isUnprintable(int c) {
		// Returns true if the char code is unprintable
		if (c >= 0 && c <= 31) {
			return true;
		}
		// This range covers DEL and the C1 control characters. The check below catches the
		// noncharacters U+FFFE and U+FFFF.
		if (c >= 127 && c <= 159) {
			return true;
		}
		return (c >= 65534);
	}

	// Splits on a literal (non regex) delimiter
	public static String[] split(String s, String delim) {
		int strLength = s.length();
		int fieldCount;


		// A null or empty delimiter returns the whole string as a single field.
		if ((delim == null) || (delim.length() == 0)) {
			// Empty delimiter
			String ss[] = {s};
			return ss;
		}

		int delimLen = delim.length();
		int delimCount = 0;
		int start = 0;
		// The first pass only counts delimiters so the array can be sized exactly. Adjacent
		// delimiters give empty fields, so "a..b" gives ["a", "", "b"]. An empty input gives [""].
		while (true) {
			int loc = s.indexOf(delim, start);
			if (loc == -1) {
				break;
			}
			delimCount++;
			start = loc + delimLen; // Bump past delim
		}
		// delimCount has a count of delim found
		fieldCount = delimCount + 1; // Number of fields should be 1 more than count
		String ss[] = new String[fieldCount];

		int i = 0;
		start = 0;
		while (true) {
			int loc = s.indexOf(delim, start);
			if (loc == -1) {
				break;
			}
			ss[i] = s.substring(start, loc);
			i++;
			start = loc + delimLen; // Bump past delim
		}
		// Save the last field
		ss[i] = s.substring(start, strLength);
		// Done
		return ss;
	}

	// Custom locale independent Compare
	public static int compareIgnoreCase(String a, String b) {

		// A fixed locale keeps case folding the same on every device; for example, the Turkish
		// dotted and dotless i would otherwise compare differently.
		a = a.toUpperCase(Locale.US);
		b = b.toUpperCase(Locale.US);

		return a.compareTo(b);
	}

	/*
 	 Debug Logger Routines
 	*/

	// Logging methods
	public static void logMethodEntry() {

		if (!enabled) {
			return;
		}
		String fullName = callerName();
		Log.v(ApplicationRupiManager.appName, fullName);

	}

	// Warning message sent to logcat
	public static void warn(String message) {
		Log.w(ApplicationRupiManager.appName, callerName() + ":" + message);
	}

	/**
	 * Debugger
	 **/

	// Log a debugging message
	public static void debug(String message) {

		if (!enabled) {
			return;
		}
		Log.d(ApplicationRupiManager.appName, callerName() + ":" + message);
	}

	private static String callerName() {
		// Index 4 is taken to be the code that called the public Logger method. This holds only
		// while that method calls callerName() itself; any extra wrapper in between shifts the
		// frame and reports the wrong caller.
		int i = 4;
		StackTraceElement stackTraceElement;
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();
		stackTraceElement = ste[i];
		String fullName = stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
		// Names are shortened by swapping the package prefix for "RM." so log lines stay short.
		return fullName.replace("com.gmail.rupimanager.rupimanager.", "RM.");
	}

	// Log a verbose message
	public static void verbose(String message) {
		if (!enabled) {
			return;
		}
		Log.v(ApplicationRupiManager.appName, callerName() + ":" + message);
	}

	// Log Information
	public static void info(String message) {
		if (!enabled) {
			return;
		}
		Log.i(ApplicationRupiManager.appName, callerName() + ":" + message);

	}

	public static void verboseDebug(String message) {
		if (!enabled) {
			return;
		}
		Log.v(ApplicationRupiManager.appName, callerName() + ":" + message);
	}


	/**
	 * @param filename --- Filename
	 * @return The file extension
	 */
	public static String getExtension(String filename) {

		String[] split;

		split = split(filename, ".");
		// A name without a dot has no extension. A trailing dot gives an empty extension.
		if (split.length == 1) {



			// No Extension
			return "";
		}
		return split[split.length - 1];
	}

	public static String toCodePointHex(String src) {

		String hex = "";
		int i;

		try {
			int cp_len = src.codePointCount(0, src.length());
			for (i = 0; i < cp_len; i++) {

				int codePointValue = src.codePointAt(src.offsetByCodePoints(0, i));
				String hex4 = String.format("%04x", codePointValue) + " ";
				hex = hex + hex4;
			}

		} catch (Exception e) {
			hex = "Error : " + e.getMessage();
		}
		return hex;
	}

	public static String escapeXml(String ss) {
		// Make the string safe for xml output
		ss = ss.replace("&", "&amp;");
		ss = ss.replace("\"", "&quot;");
		ss = ss.replace("'", "&apos;");
		ss = ss.replace("<", "&lt;");
		ss = ss.replace(">", "&gt;");
		return ss;
	}

	public static String stripQuotes(String s) {
		// Strips leading and trailing quotes
		if (s.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			int c = sb.charAt(i);
			if (Logger.isUnprintable(c)) {
				// Make unprintable chars a space
				sb.setCharAt(i, ' ');
			}
		}
		// Quotes are removed only when both the first and last characters are quotes. A lone
		// leading or trailing quote, or a single quote character, stays.
		if (sb.charAt(0) == '"') {
			if (sb.length() > 1 && sb.charAt(sb.length() - 1) == '"') {
				// Strip both quotes
				sb.deleteCharAt(sb.length() - 1);
				sb.deleteCharAt(0);
			}
		}
		return sb.toString();
	}

	public static String replaceUnsafeChars(String in) {
		// Replaces chars that are unsafe in a filename with '-'
		String rtn = "";
		StringBuilder sb = new StringBuilder(rtn);
		int inLength = in.length();
		for (int i = 0; i < inLength; i++) {
			char c = in.charAt(i);
			// Each unsafe character becomes one '-', so the output is always the same length as
			// the input.
			if (Logger.isSafeFilenameChar(c)) {
				sb.append(c);
			} else {
				sb.append("-");
			}
		}
		return sb.toString();
	}
}
