// Stand-in for the Google Maps v1 add-on. It draws no tiles: it keeps its centre and zoom, holds
// its overlays and draws them in order under its child views, hands touches to them, pans when a
// finger drags it and turns a short touch into a tap on the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int TOUCH_SLOP = 8;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setBuiltInZoomControls(boolean on) {}

    /** Pixels per degree at this zoom, on a 256-pixel world tile. */
    private double scale() {
        return 256.0 * (1 << zoom) / 360.0;
    }

    public Point toPixels(GeoPoint p) {
        return new Point(
                (int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale()),
                (int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale()));
    }

    GeoPoint fromPixels(float x, float y) {
        return new GeoPoint(
                (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale() * 1E6),
                (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale() * 1E6));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : overlays)
            overlay.draw(canvas, this, false);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--)
            if (overlays.get(i).onTouchEvent(event, this))
                return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > TOUCH_SLOP || Math.abs(event.getY() - downY) > TOUCH_SLOP)
                    dragging = true;
                if (dragging) {
                    center = fromPixels(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = fromPixels(event.getX(), event.getY());
                    for (int i = overlays.size() - 1; i >= 0; i--)
                        if (overlays.get(i).onTap(tapped, this))
                            break;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
