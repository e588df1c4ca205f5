// Stand-in for the attribution SDK's event-failure object.
package com.adjust.sdk;

import org.json.JSONObject;

public class h {
	public String a;
	public String b;
	public String c;
	public String d;
	public boolean e;
	public JSONObject f;
}
