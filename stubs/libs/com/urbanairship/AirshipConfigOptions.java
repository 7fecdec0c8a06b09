// Stand-in for Urban Airship's configuration: there are no options to load.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
