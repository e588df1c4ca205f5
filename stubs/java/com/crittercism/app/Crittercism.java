// Stand-in for the crash-reporting SDK: keeps what the game hands it and logs it.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
	private static final String TAG = "Crittercism";
	private static String appId;
	private static CrittercismConfig config;
	private static String username;

	/**
	 * Only stores and logs, unlike the real SDK, which starts crash reporting.
	 */
	public static void initialize(Context context, String id, CrittercismConfig c) {
		appId = id;
		config = c;
		Log.i(TAG, "initialize " + id + " version " + c.customVersionName);
	}

	public static void setUsername(String name) {
		username = name;
		Log.i(TAG, "username " + name);
	}

	public static String getAppId() {
		return appId;
	}

	public static CrittercismConfig getConfig() {
		return config;
	}

	public static String getUsername() {
		return username;
	}
}
