// Stand-in for the Google Maps SDK's MapView (Google Play services, which draws the map on a
// device): a plain FrameLayout that owns a GoogleMap once onCreate has run and hands it to
// getMapAsync callbacks on the main looper after the view is attached to a window.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** The colour of a map with no tiles drawn. */
    private static final int EMPTY_MAP_COLOR = 0xFFE5E3DF;

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(EMPTY_MAP_COLOR);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(EMPTY_MAP_COLOR);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(EMPTY_MAP_COLOR);
    }

    /** Makes the map; callbacks asked for before this get it now. */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /**
     * Empty in this stub, as are onPause, onDestroy and onLowMemory. The real MapView needs these
     * calls passed on from the host's lifecycle to start, stop and free its map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        // View.post runs once the view is attached, so the map has its size by then as a rule.
        post(() -> callback.onMapReady(map));
    }
}
