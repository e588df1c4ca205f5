/*
 * Declares a component set up with a u handler, c params and a flag.
 */
package com.adjust.sdk;

public interface v {
    public void a();
    public void a(ar result);
    public void a(at data);
    public void a(u handler, c params, boolean flag);
    public void b();
    public void c();
}
