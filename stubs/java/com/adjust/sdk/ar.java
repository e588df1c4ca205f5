// Stand-in for an attribution SDK type that the kept interfaces name.
package com.adjust.sdk;

public class ar {
}
