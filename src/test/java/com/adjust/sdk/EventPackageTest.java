/*
 * Checks the object built from a parameter map. It must take a from the map's event_token entry,
 * and its two getters must exclude each other. With f true, a() returns the values of c, d, e, the
 * token and the same h object, and b() returns null. With f false, b() returns those values, and
 * a() returns null.
 */
package com.adjust.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventPackageTest {

    @Test
    public void eventPackageGivesTheSuccessOrTheFailureForm() {
        c params = new c();
        params.c().put("event_token", "abc123");
        t event = new t(params);
        assertEquals("abc123", event.a);
        event.c = "message";
        event.d = "timestamp";
        event.e = "adid";
        event.g = true;
        JSONObject json = new JSONObject();
        event.h = json;

        event.f = true;
        i success = event.a();
        assertEquals("message", success.a);
        assertEquals("timestamp", success.b);
        assertEquals("adid", success.c);
        assertEquals("abc123", success.d);
        assertSame(json, success.e);
        assertNull(event.b());

        // Clearing h checks that the failure form does not depend on it.
        event.f = false;
        event.h = null;
        h failure = event.b();
        assertEquals("message", failure.a);
        assertEquals("timestamp", failure.b);
        assertEquals("adid", failure.c);
        assertEquals("abc123", failure.d);
        assertTrue(failure.e);
        // Even with h null, the failure result must carry an f of length 0.
        assertEquals(0, failure.f.length());
        assertNull(event.a());
    }
}
