// Stand-in for the attribution SDK's activity package: its parameters.
package com.adjust.sdk;

import java.util.HashMap;
import java.util.Map;

public class c {
	private final Map<String, String> parameters = new HashMap<String, String>();

	public Map<String, String> c() {
		return parameters;
	}
}
