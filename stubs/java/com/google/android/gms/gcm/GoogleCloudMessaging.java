// Stand-in for Google Cloud Messaging (play-services-gcm): register answers a registration id made from the sender id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The id is "APA91-" followed by the sender ids; a missing sender id fails as GCM's INVALID_SENDER does. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Built locally with no network call, unlike GCM, which blocks while asking its servers.
        return "APA91-" + String.join(",", senderIds);
    }
}
