// Stand-in for Google Analytics EasyTracker: tracking calls do nothing here.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker tracker = new EasyTracker();

    public static EasyTracker getTracker() {
        return tracker;
    }

    public void setContext(Context context) {}

    public void trackActivityStart(Activity activity) {}

    public void trackActivityStop(Activity activity) {}

    public void trackActivityRetainNonConfigurationInstance() {}

    public void trackEvent(String category, String action, String label, int value) {}
}
