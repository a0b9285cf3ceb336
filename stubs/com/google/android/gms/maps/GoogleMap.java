// Stand-in for the Google Maps SDK's GoogleMap (Google Play services, which draws the map on a
// device): keeps what the code adds (markers, lines, polygons, circles, ground and tile overlays),
// the camera, map type/style, padding, switches and listeners, and works out the projection of the
// plain map view. Nothing is drawn. A test or run plays the user's part through the perform*
// methods (map, marker, info-window and shape taps, marker drags, camera gestures) and reads what is
// on the map through the get* methods.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapCapabilities;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Zoom limits of the normal map type. */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** @deprecated as in the real SDK; still called after every camera change. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnCircleClickListener onCircleClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker shownInfoWindowMarker;
    private View infoWindowView;

    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;

    /** Made by {@link MapView} for its plain view, whose size the projection uses. */
    GoogleMap(View view) {
        this.view = view;
    }

    // ---- Things on the map ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, shape and overlay. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        for (Polyline polyline : new ArrayList<>(polylines)) polyline.remove();
        for (Polygon polygon : new ArrayList<>(polygons)) polygon.remove();
        for (Circle circle : new ArrayList<>(circles)) circle.remove();
        for (GroundOverlay overlay : new ArrayList<>(groundOverlays)) overlay.remove();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) overlay.remove();
    }

    /** Called by a marker, shape or overlay as it is removed. */
    public void onRemoved(Object item) {
        if (item instanceof Marker) {
            if (shownInfoWindowMarker == item) {
                hideInfoWindow((Marker) item);
            }
            markers.remove(item);
        } else if (item instanceof Polyline) {
            polylines.remove(item);
        } else if (item instanceof Polygon) {
            polygons.remove(item);
        } else if (item instanceof Circle) {
            circles.remove(item);
        } else if (item instanceof GroundOverlay) {
            groundOverlays.remove(item);
        } else if (item instanceof TileOverlay) {
            tileOverlays.remove(item);
        }
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }

    // ---- Camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, getViewWidth(), getViewHeight(), paddingLeft, paddingTop,
                paddingRight, paddingBottom, getDensity());
    }

    /** Moves the camera at once; the move and idle listeners hear of it on the main looper. */
    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        setCamera(update.apply(this, camera));
        mainHandler.post(this::dispatchCameraMoved);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Animates the camera: the stand-in has no frames, so the camera lands on the next turn of the
     * main looper, then the move/idle listeners and the callback are told. A camera change made
     * before then cancels it (onCancel).
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelPendingAnimation();
        final CameraPosition target = update.apply(this, camera);
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                if (pendingAnimation != this) return;
                pendingAnimation = null;
                CancelableCallback finished = pendingCallback;
                pendingCallback = null;
                setCamera(target);
                dispatchCameraMoved();
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        mainHandler.post(pendingAnimation);
    }

    private void cancelPendingAnimation() {
        if (pendingAnimation == null) return;
        mainHandler.removeCallbacks(pendingAnimation);
        pendingAnimation = null;
        CancelableCallback cancelled = pendingCallback;
        pendingCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private void setCamera(CameraPosition position) {
        // The zoom is clamped to the same fixed limits for every map type and place, whereas in
        // the SDK the zoom limits can vary with the map type and the location shown.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = zoom == position.zoom ? position
                : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    /**
     * Each listener hears one call per camera change here; on a device onCameraMove is called
     * repeatedly while the camera is moving.
     */
    private void dispatchCameraMoved() {
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    int getViewWidth() {
        return view.getWidth();
    }

    int getViewHeight() {
        return view.getHeight();
    }

    int getPaddingLeft() {
        return paddingLeft;
    }

    int getPaddingTop() {
        return paddingTop;
    }

    int getPaddingRight() {
        return paddingRight;
    }

    int getPaddingBottom() {
        return paddingBottom;
    }

    float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- Map settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Keeps the style; false (and the style unchanged) when its JSON does not parse. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    /** The style last set (null for the default look). */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Needs a location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = view.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION"
                        + " or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        // Always true in this stub; the SDK returns false when indoor maps could not be enabled.
        return true;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public MapCapabilities getMapCapabilities() {
        // A fixed value in this stub, whereas the SDK reports what the map in use actually
        // supports.
        return new MapCapabilities(false);
    }

    /** Draws the plain map view into a bitmap and hands it over on the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap holds only what the plain view draws, with no map, markers or shapes, unlike
        // the SDK's snapshot of the rendered map; it is null when the view has not been laid out.
        mainHandler.post(() -> {
            Bitmap bitmap = null;
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    // ---- Listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        onGroundOverlayClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- Info windows ----

    /** Called by {@link Marker#showInfoWindow()}: renders the window through the adapter. */
    public void showInfoWindow(Marker marker) {
        if (shownInfoWindowMarker != null && shownInfoWindowMarker != marker) {
            hideInfoWindow(shownInfoWindowMarker);
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // The contents view is kept as the whole window here, whereas the SDK places the
                // contents inside its default info-window frame.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            text.setText(marker.getSnippet() == null ? title : title + "\n" + marker.getSnippet());
            window = text;
        }
        shownInfoWindowMarker = marker;
        infoWindowView = window;
    }

    /** Called by {@link Marker#hideInfoWindow()}; the close listener hears of it. */
    public void hideInfoWindow(Marker marker) {
        if (shownInfoWindowMarker != marker) return;
        shownInfoWindowMarker = null;
        infoWindowView = null;
        if (onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    /** The marker whose info window is open, or null. */
    public Marker getShownInfoWindowMarker() {
        return shownInfoWindowMarker;
    }

    /** The view the info window adapter (or the default window) made for the open window. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- The user's part, for a test or run ----

    /** A tap on the map at the point: closes an open info window, then the click listener. */
    public void performMapClick(LatLng point) {
        if (shownInfoWindowMarker != null) {
            hideInfoWindow(shownInfoWindowMarker);
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * A tap on the marker. Unless the click listener returns true (consumed), the map does what it
     * does by default: opens the marker's info window and animates the camera onto the marker.
     * Returns whether the listener consumed it.
     */
    public boolean performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            marker.showInfoWindow();
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void performInfoWindowLongClick(Marker marker) {
        if (onInfoWindowLongClickListener != null) {
            onInfoWindowLongClickListener.onInfoWindowLongClick(marker);
        }
    }

    /** Drags a draggable marker to the point (start, drag, end); false if it is not draggable. */
    public boolean performMarkerDrag(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return false;
        // One onMarkerDrag call with the final position, whereas a drag on a device reports
        // onMarkerDrag many times as the marker moves.
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
        return true;
    }

    public void performPolylineClick(Polyline polyline) {
        if (polyline.isClickable() && onPolylineClickListener != null) {
            onPolylineClickListener.onPolylineClick(polyline);
        }
    }

    public void performPolygonClick(Polygon polygon) {
        if (polygon.isClickable() && onPolygonClickListener != null) {
            onPolygonClickListener.onPolygonClick(polygon);
        }
    }

    public void performCircleClick(Circle circle) {
        if (circle.isClickable() && onCircleClickListener != null) {
            onCircleClickListener.onCircleClick(circle);
        }
    }

    public void performGroundOverlayClick(GroundOverlay overlay) {
        // Fires whether or not the overlay is clickable, whereas the SDK reports taps only on
        // clickable ground overlays.
        if (onGroundOverlayClickListener != null) {
            onGroundOverlayClickListener.onGroundOverlayClick(overlay);
        }
    }

    /** A pan/zoom gesture by the user: the camera moves and the listeners hear of it at once. */
    public void performCameraMove(CameraUpdate update) {
        cancelPendingAnimation();
        setCamera(update.apply(this, camera));
        dispatchCameraMoved();
    }

    /**
     * Asks each tile overlay's provider (lowest z-index first) for the tiles covering the
     * view at the camera's zoom, as the renderer would; returns the tiles it got (no NO_TILE or
     * null). Providers may fetch over the network, so a caller may want it off the main thread.
     */
    public List<Tile> requestVisibleTiles() {
        List<TileOverlay> overlays = new ArrayList<>(tileOverlays);
        overlays.sort(Comparator.comparingDouble(TileOverlay::getZIndex));
        int zoom = Math.round(camera.zoom);
        int count = 1 << zoom;
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int minX = (int) Math.floor(Projection.worldX(bounds.southwest.longitude) * count);
        int maxX = (int) Math.floor(Projection.worldX(bounds.northeast.longitude) * count);
        if (maxX < minX) maxX += count;
        int minY = clampTile((int) Math.floor(Projection.worldY(bounds.northeast.latitude) * count), count);
        int maxY = clampTile((int) Math.floor(Projection.worldY(bounds.southwest.latitude) * count), count);
        List<Tile> tiles = new ArrayList<>();
        for (TileOverlay overlay : overlays) {
            TileProvider provider = overlay.getTileProvider();
            for (int x = minX; x <= Math.min(maxX, minX + count - 1); x++) {
                for (int y = minY; y <= maxY; y++) {
                    Tile tile = provider.getTile(((x % count) + count) % count, y, zoom);
                    if (tile != null && tile != TileProvider.NO_TILE) {
                        tiles.add(tile);
                    }
                }
            }
        }
        return tiles;
    }

    private static int clampTile(int index, int count) {
        return Math.max(0, Math.min(count - 1, index));
    }
}
