// Stand-in for the attribution SDK's response data: the fields its event package copies.
package com.adjust.sdk;

import org.json.JSONObject;

public class ap {
	public String c;
	public String d;
	public String e;
	public boolean f;
	public boolean g;
	public JSONObject h;
}
