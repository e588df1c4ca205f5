/*
 * Declares a component set up with a u handler, an Android Context and a flag, which takes ap
 * packages (optionally with c params) and returns two strings.
 */
package com.adjust.sdk;

import android.content.Context;

public interface x {
    public void a();
    public void a(ap packageData);
    public void a(ap packageData, c params);
    public void a(as state);
    public void a(c params);
    public void a(u handler, Context context, boolean flag);
    public void b();
    public void c();
    public void d();
    public String e();
    public String f();
}
