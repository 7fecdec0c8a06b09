// Stand-in for the map balloon library: a tapped item shows a balloon on the map with its title
// and snippet, its bottom the bottom offset above the item's point, and a tap on the balloon calls
// onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private LinearLayout balloonView;
    private int bottomOffset = 0;
    private GeoPoint balloonPoint;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public void setBalloonBottomOffset(int pixels) {
        bottomOffset = pixels;
    }

    @Override
    protected final boolean onTap(final int index) {
        final Item item = getItem(index);
        balloonPoint = item.getPoint();
        if (balloonView == null) {
            balloonView = new LinearLayout(mapView.getContext());
            balloonView.setOrientation(LinearLayout.VERTICAL);
            balloonView.setBackgroundColor(Color.WHITE);
            balloonView.setPadding(12, 8, 12, 8);
            balloonView.addView(new TextView(mapView.getContext()));
            balloonView.addView(new TextView(mapView.getContext()));
        } else {
            mapView.removeView(balloonView);
        }
        ((TextView) balloonView.getChildAt(0)).setText(item.getTitle());
        ((TextView) balloonView.getChildAt(0)).setTextColor(Color.BLACK);
        ((TextView) balloonView.getChildAt(1)).setText(item.getSnippet());
        ((TextView) balloonView.getChildAt(1)).setTextColor(Color.DKGRAY);
        balloonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        mapView.addView(balloonView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        return true;
    }

    /** Draws the items, then keeps the balloon above its item's point as the map moves. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        if (balloonView != null) {
            Point at = mapView.toPixels(balloonPoint);
            balloonView.setTranslationX(at.x - balloonView.getWidth() / 2f);
            balloonView.setTranslationY(at.y - bottomOffset - balloonView.getHeight());
        }
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }
}
