// Stand-in for the attribution SDK's log levels.
package com.adjust.sdk;

public enum ac {
	ASSERT
}
