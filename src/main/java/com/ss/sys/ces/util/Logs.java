/*
 * Logging entry points with empty bodies, so calls have no effect.
 */
package com.ss.sys.ces.util;

public class Logs {
	public static String tag = "";
	public final static void logInfo(String msg) {
	}
	
	
	public final static void logWarn(String msg) {
	}

	
}
