// Stand-in for Urban Airship's push preferences: whether push is on, and its push id.
package com.urbanairship.push;

public class PushPreferences {
    boolean pushEnabled = false;
    String pushId = null;

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getPushId() {
        return pushId;
    }
}
