// Stand-in for the engine's environment check: reports no error and the package's signature.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class a {
	public static boolean a(Context context) {
		return false;
	}

	public static String b(Context context) {
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			return signatures != null && signatures.length > 0 ? signatures[0].toCharsString() : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
