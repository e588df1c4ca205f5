/*
 * Declares the calls one handler offers: getters for objects of types g, s, d and as, an Android
 * Context and two strings, plus setters taking ap, ar, at, g, o and a boolean flag.
 */
package com.adjust.sdk;

import android.content.Context;

public interface u {
    public g a();
    public void a(long firstValue, long secondValue, String text);
    public void a(ap packageData);
    public void a(ar result);
    public void a(at data);
    public void a(g config);
    public void a(o listener);
    public void a(boolean enabled);
    public s b();
    public d c();
    public as d();
    public void e();
    public void f();
    public boolean g();
    public void h();
    public void k();
    public Context l();
    public String o();
    public String p();
}
