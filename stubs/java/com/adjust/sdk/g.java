// Stand-in for the attribution SDK's configuration.
package com.adjust.sdk;

import android.content.Context;

public class g {
	public final Context context;
	public final String appToken;
	public final String environment;
	public ac logLevel;

	public g(Context context, String appToken, String environment) {
		this.context = context;
		this.appToken = appToken;
		this.environment = environment;
	}

	public void a(ac level) {
		logLevel = level;
	}
}
