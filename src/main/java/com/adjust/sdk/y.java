/*
 * Declares a component wired to a u handler and an x sender.
 */
package com.adjust.sdk;

public interface y {
    public void a(c params, int code);
    public void a(u handler, x sender);
}
