// Stand-in for the attribution SDK's entry point: keeps the configuration and whether the app is resumed.
package com.adjust.sdk;

import android.util.Log;

public class e {
	private static g config;
	private static boolean resumed;

	public static void a(g c) {
		config = c;
		Log.i("Adjust", "onCreate " + c.appToken + " " + c.environment);
	}

	public static void b() {
		resumed = true;
		Log.i("Adjust", "onResume");
	}

	public static void c() {
		resumed = false;
		Log.i("Adjust", "onPause");
	}

	public static g getConfig() {
		return config;
	}

	public static boolean isResumed() {
		return resumed;
	}
}
