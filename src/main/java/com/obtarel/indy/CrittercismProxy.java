/*
 * Forwards a username to Crittercism and logs each call first.
 */
package com.obtarel.indy;

import android.util.Log;

import com.crittercism.app.Crittercism;

public class CrittercismProxy {
	/**
	 * Tags logs with Crittercism's simple name rather than this class's name.
	 */
	protected static final String TAG = Crittercism.class.getSimpleName();

	/**
	* Crittercisimのユーザー名を設定する。
	*/
	public static void SetUsername(String username) {
		Log.d(TAG, "call " + TAG + ".SetUsername" + username);
		Crittercism.setUsername(username);
	}
}
