// Stand-in for the Millennial Media ad SDK: conversions are not reported.
package com.millennialmedia.android;

import android.content.Context;

public final class MMBrandedSDK {
    public static void reportConversionWithGoalId(Context context, String goalId) {}
}
