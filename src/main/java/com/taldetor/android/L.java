package com.taldetor.android;

import android.util.Log;

/**
 * Logging. The arguments of each call are joined into one message, logged under LOGTAG. A
 * Throwable among them is logged with its stack trace. Debug lines only while debugLogEnabled.
 */
public class L {

	public static String LOGTAG = "app";
	public static boolean debugLogEnabled = false;

	public static void d(Object... args) {
		if (debugLogEnabled) {
			log(Log.DEBUG, args);
		}
	}

	public static void i(Object... args) {
		log(Log.INFO, args);
	}

	public static void w(Object... args) {
		log(Log.WARN, args);
	}

	public static void e(Object... args) {
		log(Log.ERROR, args);
	}

	private static void log(int priority, Object[] args) {
		StringBuilder msg = new StringBuilder();
		Throwable t = null;
		for (Object o : args) {
			if (o instanceof Throwable) {
				t = (Throwable) o;
			} else {
				msg.append(o);
			}
		}
		if (t != null) {
			msg.append('\n').append(Log.getStackTraceString(t));
		}
		Log.println(priority, LOGTAG == null ? "app" : LOGTAG, msg.toString());
	}
}
