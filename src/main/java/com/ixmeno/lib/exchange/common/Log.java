/*
 * Writes each message to logcat when SettingsExchange.toLog is set and, when file logging is on,
 * appends it with a timestamp to a text file. The tag is the caller's class, method and line,
 * found by walking the current stack. File logging lives in two static fields, bWriteToFile and
 * oLogFile, which checkInit restores from default SharedPreferences and switchStatus toggles and
 * saves there. Both set oLogFile whenever they turn writing on, so writeToFile never sees it null;
 * one of them must run before file output is wanted.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * The class for logging occurred exceptions, warnings and debug information
 */
public final class Log {

	public static final String TAG = SettingsExchange.LOG_TAG;

	/**
	 * SimpleDateFormat is not thread-safe: convertLongToDateTime, which alone uses it, is synchronized.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy HH-mm-ss-SSS ");
	/**
	 * Keys in the default SharedPreferences: STATUS holds whether file logging is on, FILE_NAME
	 * the absolute path of the current log file.
	 */
	private static final String STATUS = "status";
	private static final String FILE_NAME = "file_name";

	private static boolean bWriteToFile = false;
	private static File oLogFile = null;
	
	public static void i(String sMessage) {
		if (SettingsExchange.toLog) {
			String sTag = getLocation();
			android.util.Log.i(sTag, sMessage);
		}
		if (bWriteToFile) {
			writeToFile("i: " + getLocation() + sMessage);
		}
	}

	public static void v(String sMessage) {
		if (SettingsExchange.toLog) {
			String sTag = getLocation();
			android.util.Log.v(sTag, sMessage);
		}
		if (bWriteToFile) {
			writeToFile("v: " + getLocation() + sMessage);
		}
	}

	public static void d(String sMessage) {
		if (SettingsExchange.toLog) {
			String sTag = getLocation();
			android.util.Log.d(sTag, sMessage);
		}
		if (bWriteToFile) {
			writeToFile("d: " + getLocation() + sMessage);
		}
	}

	/**
	 * Sends an error message.
	 * @param sMessage The message to log.
	 */
	public static void e(String sMessage) {
		if (SettingsExchange.toLog) {
			String sTag = getLocation();
			android.util.Log.e(sTag, sMessage);
		}
		if (bWriteToFile) {
			writeToFile("e: " + getLocation() + sMessage);
		}
	}		
	
	public static void printStackTrace(Throwable e) {		

		// Only the frames are written, one line each; the exception's type, message and causes are
		// not.
		StackTraceElement[] traces = e.getStackTrace();
		
		for ( StackTraceElement oEl : traces) {
			if (SettingsExchange.toLog)
				android.util.Log.e(TAG, oEl.toString());
			if (bWriteToFile) {
				writeToFile("e: " + oEl.toString());
			}
		}
	}
	
	/**
	 * Unlike the other methods this writes to logcat only, never to the file.
	 */
	public static void vStackTrace() {
		if (SettingsExchange.toLog) {
			StackTraceElement[] traces = Thread.currentThread().getStackTrace();
			
			for ( StackTraceElement oEl : traces) {
				if (SettingsExchange.toLog)
					android.util.Log.v(TAG, oEl.toString());
			}			
		}
	}
	
	/**
	 * Retrieves the location where the logger was called
	 * 
	 * @return Location of short string format
	 */
	private static String getLocation() {

		String className = Log.class.getName();
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();

		boolean found = false;

		// The stack holds the stack-walking frames first, then Log's own frames, then the caller.
		// The loop skips to the first Log frame and returns the first non-Log frame after it,
		// startsWith also skipping Log's nested classes; a call from extractGzipFile gives
		// "Files:extractGzipFile:63".
		for (int i = 0; i < cause.length; i++) {
			StackTraceElement element = cause[i];

			try {
				if (found) {

					if (!element.getClassName().startsWith(className)) {
						// A class that cannot be loaded drops this frame and the search moves on
						// to the next one.
						Class<?> clazz = Class.forName(element.getClassName());
						return getClassName(clazz) + ":" + element.getMethodName() + ":" + element.getLineNumber();
					}

				} else if (element.getClassName().startsWith(className)) {
					found = true;
				}
			} catch (ClassNotFoundException e) {
				// Ignore the exception.
			}
		}

		// Fallback when no caller frame is found.
		return "[]: ";
	}

	private static String getClassName(Class<?> clazz) {
		// Anonymous classes have an empty simple name, so the enclosing class is tried instead;
		// recursion ends at a named class or at null, which gives "".
		if (clazz != null) {

			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}

			return getClassName(clazz.getEnclosingClass());
		}

		return "";		
	}
	
	//--------------------------------------------------
	//	Write to file
	//--------------------------------------------------
	/**
	 * Initialise logger from the saved settings.
	 * @param context The application context.
	 */
	public static void checkInit(Context context) {
		SharedPreferences oSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		bWriteToFile = oSharedPreferences.getBoolean(STATUS, false);
		if (bWriteToFile) {
			// A saved path is reused, so the log keeps growing in the same file across restarts;
			// only when none is saved is a new timestamped file made in the external storage root
			// and its path stored.
			String fileName = oSharedPreferences.getString(FILE_NAME, null);
			if (TextUtils.isEmpty(fileName)) {
				oLogFile = new File(Environment.getExternalStorageDirectory(),
						String.format("Log_%s.txt", convertLongToDateTime()));
				oSharedPreferences.edit().putString(FILE_NAME, oLogFile.getAbsolutePath()).commit();
			} else {
				oLogFile = new File(fileName);
			}
		}
	}

	/**
	 * Shows a notice if writing to file is enabled.
	 * @param context The application context.
	 */
	public static void checkStatus(Context context) {
		if (bWriteToFile) {
			Toast.makeText(context, R.string.exch_logger_file_enabled, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Switched on/off file service of the logger 
	 * @param context The application context.
	 */
	public static void switchStatus(Context context) {
		final SharedPreferences oSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		bWriteToFile = !bWriteToFile;
		oSharedPreferences.edit().putBoolean(STATUS, bWriteToFile).commit();
		// Each switch to on starts a new timestamped file and stores its path, so later checkInit
		// calls reuse that file.
		if (bWriteToFile) {
			Toast.makeText(context, R.string.exch_logger_file_enabled, Toast.LENGTH_LONG).show();
			oLogFile = new File(Environment.getExternalStorageDirectory(), String.format("Log %s.txt",
					convertLongToDateTime()));
			oSharedPreferences.edit().putString(FILE_NAME, oLogFile.getAbsolutePath()).commit();
		} else {
			Toast.makeText(context, R.string.exch_logger_file_disabled, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes a line of the logger message file 
	 * @param log The message to write.
	 */
	private static void writeToFile(String log) {

		BufferedWriter bufferWritter = null;
		
		try {
			// Each entry starts on a new line, timestamp first; the format ends with a space,
			// which separates it from the text.
			log = "\n" + convertLongToDateTime() + log;

			if (!oLogFile.exists()) {
				oLogFile.createNewFile();
			}

			// Opened in append mode and closed again within the same call, so nothing stays open
			// between messages.
			FileWriter fileWritter = new FileWriter(oLogFile.getPath(), true);
			bufferWritter = new BufferedWriter(fileWritter);
			bufferWritter.write(log);

		} catch (IOException e) {
			// Reported to logcat only: writing it to the same file would fail again.
			e.printStackTrace();
		} finally {
			try {
				if (bufferWritter != null) {
					bufferWritter.close();
				}
			} catch (IOException ex) {}			
		}
	}

	private static synchronized String convertLongToDateTime() {
		return FORMAT.format(System.currentTimeMillis());
	}
}
