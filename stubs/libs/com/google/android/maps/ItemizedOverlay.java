// Stand-in for the Google Maps v1 add-on: an overlay of marked items, each drawn as its marker at
// its point; a tap on the map is matched against the items' marker bounds.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++)
            items.add(createItem(i));
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        if (marker != null)
            marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                    marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    private Drawable markerOf(Item item) {
        return item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null)
                continue;
            Point at = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(at.x, at.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.toPixels(p);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null)
                continue;
            Point at = mapView.toPixels(item.getPoint());
            Rect bounds = marker.getBounds();
            int x = tap.x - at.x, y = tap.y - at.y;
            if (x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom)
                return onTap(i);
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
