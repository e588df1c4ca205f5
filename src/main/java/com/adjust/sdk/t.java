package com.adjust.sdk;

import org.json.JSONObject;

public class t extends ap {
    public String a;

    /**
     * The cast throws ClassCastException if the event_token entry holds a non-String value.
     */
    public t(c params) {
        a = (String) params.c().get("event_token");
    }

    // Builds an i from the shared fields; only when f is set.
    public i a() {
        i result = null;

        // For a given f, exactly one of a() and b() builds a result and the other returns null.
        if (f == true) {
            result = new i();

            result.a = c;
            result.b = d;
            result.c = e;

            // A null h becomes an empty JSONObject, so result.e is never null.
            if (h != null) {
                result.e = h;
            } else {
                result.e = new JSONObject();
            }

            result.d = a;
        }

        return result;
    }

    // Builds an h from the shared fields; only when f is not set.
    public h b() {
        h result = null;

        if (f == false) {
            result = new h();

            result.a = c;
            result.b = d;
            result.c = e;

            // Only the h variant copies g.
            result.e = g;

            if (h != null) {
                result.f = h;
            } else {
                result.f = new JSONObject();
            }

            result.d = a;
        }

        return result;
    }
}
