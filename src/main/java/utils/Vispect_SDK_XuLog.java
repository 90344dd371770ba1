/*
 * Thin wrappers over android.util.Log; the one-argument e always logs under the tag SDK.
 */
package utils;

import android.util.Log;

public class Vispect_SDK_XuLog {

	private static final String TAG = "SDK";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
