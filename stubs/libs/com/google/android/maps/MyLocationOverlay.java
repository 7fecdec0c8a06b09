// Stand-in for the Google Maps v1 add-on: the my-location overlay, switched on and off; it draws
// nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    private boolean enabled = false;

    public MyLocationOverlay(Context context, MapView mapView) {}

    public boolean enableMyLocation() {
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }
}
