/*
 * Forwards debug messages straight to Android's Log.d under the given tag.
 */
package com.renvilia.reader.service.util;

import android.util.Log;

/**
 * 调试日志
 */
public class NLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
