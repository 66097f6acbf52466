package com.dalnetia.kingdomwardeluxe.util;

import android.content.Intent;
import android.os.Debug;

/**
 * Helper class for Debug use. All Debug utility methods can be called from this
 * class. You are encouraged to use this class when introducing Debug print code
 * in your source. Debug print should not be used in released source code.
 */
public class D {

	/**
	 * Default TAG for class
	 */
	private static final String TAG = "KingdomWar";

	/**
	 * Log hook for a value; does nothing in this build.
	 * 
	 * @param text value to log
	 */
	public static <T> void log(T text) {
	}

	/**
	 * Log hook for an Intent; does nothing in this build.
	 * 
	 * @param tag label for the entry
	 * @param intent intent to log
	 */
	public static void log(String tag, Intent intent) {
	}

	/**
	 * Start tracing function call
	 */
	public static void startTrace(String trace) {
		// Tracing continues until stopTrace is called, which ends it and writes out the trace file
		// named by trace.
		Debug.startMethodTracing(trace);
	}

	/**
	 * Stop tracing function call
	 */
	public static void stopTrace() {
		// Ends the trace opened by startTrace.
		Debug.stopMethodTracing();
	}
}
