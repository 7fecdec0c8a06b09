// Stand-in for Urban Airship push: push is switched on and off here and gets a push id once it
// is enabled; no message is ever received.
package com.urbanairship.push;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private final PushPreferences preferences = new PushPreferences();

    public static PushManager shared() {
        if (!UAirship.isFlying())
            throw new IllegalStateException("UAirship.takeOff must be called first");
        return instance;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }

    public static void startService() {}

    public static void stopService() {}

    public static void enablePush() {
        PushPreferences prefs = shared().preferences;
        prefs.pushEnabled = true;
        if (prefs.pushId == null)
            prefs.pushId = UUID.randomUUID().toString();
    }

    public static void disablePush() {
        shared().preferences.pushEnabled = false;
    }
}
