// Stand-in for the attribution SDK's event-success object.
package com.adjust.sdk;

import org.json.JSONObject;

public class i {
	public String a;
	public String b;
	public String c;
	public String d;
	public JSONObject e;
}
