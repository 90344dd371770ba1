package app;

import android.content.Context;

/**
 * Only one instance is ever made, on the first call, and every later call returns it.
 */
public class Vispect_SDK_AppConfig {

	private static Vispect_SDK_AppConfig instance;

	/** Pause between two polls of the device, in milliseconds. */
	private final long interval_ADAS = 100;

	/**
	 * Synchronized so that two threads calling at once still create only one instance.
	 */
	public static synchronized Vispect_SDK_AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new Vispect_SDK_AppConfig();
		}
		return instance;
	}

	public long getInterval_ADAS() {
		return interval_ADAS;
	}
}
