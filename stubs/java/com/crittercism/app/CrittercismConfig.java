// Stand-in for the crash-reporting SDK's configuration.
package com.crittercism.app;

public class CrittercismConfig {
	public boolean logcatReportingEnabled;
	public boolean versionCodeIncluded;
	public String customVersionName;

	public void setLogcatReportingEnabled(boolean enabled) {
		logcatReportingEnabled = enabled;
	}

	public void setVersionCodeToBeIncludedInVersionString(boolean included) {
		versionCodeIncluded = included;
	}

	public void setCustomVersionName(String name) {
		customVersionName = name;
	}
}
