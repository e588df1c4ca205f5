/*
 * Serves as the game's Cocos2d-x activity, setting up native SDKs and exposing static getters to
 * other code. onCreate stores the instance in a static field and reads manifest meta-data. It may
 * stop early when a.a(this) returns true, then sets up Crittercism, then the adjust config through
 * e.a, then the native initializeSakasho call, and only then calls super.onCreate. Resume and
 * pause go to the sakasho GameLifecycle and to e.b and e.c. The static block loads four native
 * libraries when the class is initialized, before any native call.
 */
package com.obtarel.indy;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.ac;
import com.adjust.sdk.e;
import com.adjust.sdk.g;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.obtarel.ga2.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.a;

public class Indy extends Cocos2dxActivity {

	protected static final String TAG = Indy.class.getSimpleName();

	/**
	 * Assigned at the start of onCreate; until then the static getters below read or return null.
	 */
	private static Indy me = null;
	private boolean isMobageEmojiEnabled = false;

	/**
	 * Returns the mobageemoji meta-data flag read in onCreate.
	 */
	public static boolean isMobageEmojiEnabled() {
		return me.isMobageEmojiEnabled;
	}

	public static String getSignature() {
		return a.b(me);
	}

	public static void sendLaunchEvent() {
	}

	public static void sendResumeEvent() {
	}

	public static void sendCustomEventForPlaytimeCampaign(int minute, int finishedShipId, int maxVeteranRank, int shipNum) {
	}

	/**
	 * Returns the installed package's versionCode, or 0 if the package lookup throws.
	 */
	public static int getVersionCode() {
		int ret = 0;
		try {
			ret = me.getPackageManager().getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Returns the installed versionName, or "0" if the package lookup throws.
	 */
	public static String getReleaseVersion() {
		String ret = "0";
		try {
			ret = me.getPackageManager().getPackageInfo(me.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Decimal string of getVersionCode; versionCode 42 gives "42", and a failed lookup gives "0".
	 */
	public static String getBuildVersion() {

		return String.valueOf(getVersionCode());
	}

	public static Object getActivity() {
		return me;
	}

	/**
	 * onCreate passes this to Integer.parseInt, so the resource must be a decimal integer or
	 * onCreate throws NumberFormatException.
	 */
	public static String getSakashoServerMode() {
		return me.getString(R.string.sakasho_server_mode);
	}

	public static String getSakashoGameId() {
		return me.getString(R.string.sakasho_game_id);
	}

	public static String getSakashoCommonKey() {
		return me.getString(R.string.sakasho_common_key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()" + " intent: " + getIntent());

		// Set first because the getSakasho getters called later in this method read through me.
		me = this;

		ApplicationInfo appInfo = null;
		try {
			// GET_META_DATA is needed for appInfo.metaData to hold the manifest meta-data entries.
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		isMobageEmojiEnabled = appInfo.metaData.getBoolean("mobageemoji");

		// When a.a(this) is true, the error is always logged, but the activity finishes before any
		// SDK setup only if mobageemoji is enabled.
		if (a.a(this)) {
			Log.d(TAG, "onCreate | error");
			if (isMobageEmojiEnabled == true) {
				finish();
				return;
			}
		}

		// Bundle.getBoolean gives false for a missing key, so Crittercism starts unless the
		// manifest sets this flag.
		if (!appInfo.metaData.getBoolean("DISABLE_CRITTERCISM")) {
			CrittercismConfig config = new CrittercismConfig();
			config.setLogcatReportingEnabled(true);

			config.setVersionCodeToBeIncludedInVersionString(true);
			// カスタムバージョン名をmetaDataから読込
			boolean useCustomVersion = appInfo.metaData.getBoolean("CrittercismUseCustomVersion");
			// Read in every case, but applied only when CrittercismUseCustomVersion is true.
			String crittercismCustomVersion = appInfo.metaData.getString("CrittercismCustomVersionName");
			// カスタムバージョン名を設定
			if (useCustomVersion) {
				config.setCustomVersionName(crittercismCustomVersion);
			}

			Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), config);
		}

		// adjust
		String appToken = me.getString(R.string.adjust_app_token);
		// The token and environment come from string resources, and the config gets the
		// application context.
		String environment = me.getString(R.string.adjust_env);
		g adjustConfig = new g(me.getApplicationContext(), appToken, environment);
		adjustConfig.a(ac.ASSERT);
		// e.a gets the finished config; onResume calls e.b and onPause calls e.c.
		e.a(adjustConfig);

		// sakasho
		initializeSakasho(Integer.parseInt(getSakashoServerMode()), getSakashoGameId(), getSakashoCommonKey());

		// This and all SDK setup run before super.onCreate, which is the last step.
		setResourceID(R.drawable.icon, R.string.app_name);

		super.onCreate(savedInstanceState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		GL2JNIViewUtils.setSurfaceFormat(glSurfaceView, false, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		// GameLifecycle.onResume runs before super.onResume and e.b after it; onPause calls
		// GameLifecycle.onPause and e.c before super.onPause.
		jp.obtarel.sakasho.a.GameLifecycle.onResume();
		super.onResume();
		e.b();

		sendResumeEvent();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		jp.obtarel.sakasho.a.GameLifecycle.onPause();
		e.c();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");
		// super.onNewIntent is not called; handleIntent stores the intent itself with setIntent.
		handleIntent(intent);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null intent is ignored; otherwise it replaces the current intent, so later getIntent calls
	 * return it. Its message and extras strings are logged, or a note is logged if it has no
	 * extras.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		setIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Log.i(TAG, "Intent extras is empty");
		} else {
			String message = bundle.getString("message");
			String extras = bundle.getString("extras");
			Log.i(TAG, "message" + message + " " + extras);
		}
	}

	/**
	 * Implemented in one of the native libraries loaded below; calling it before they load throws
	 * UnsatisfiedLinkError.
	 */
	private native void initializeSakasho(int mode, String gameId, String commonKey);
	static {
		// Runs once when the class is initialized; if any library is missing, UnsatisfiedLinkError
		// is thrown and the class cannot be used.
		System.loadLibrary("mobageemoji");
		System.loadLibrary("deal");
		System.loadLibrary("sakasho");
		System.loadLibrary("IndyCppLib");
	}
}
