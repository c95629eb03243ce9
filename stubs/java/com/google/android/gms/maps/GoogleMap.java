// Stand-in for the Google Maps SDK class of the same name. The map renderer is not rebuilt: it
// keeps the markers, the camera target and zoom, and works out the visible region from them and
// the size of its MapView (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, the camera target and zoom, and derives the visible region from them and the
 * view's size in dp.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnCameraIdleListener idleListener;
    LatLng target = new LatLng(0, 0);
    float zoom = 2;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The listener is dropped, so marker taps never reach the app, unlike the SDK, which calls it
     * when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** There is no location dot to draw. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The idle listener runs inside moveCamera here, whereas the SDK calls it later, once the
     * camera has settled.
     */
    public void moveCamera(CameraUpdate update) {
        update.move.apply(this);
        if (idleListener != null) idleListener.onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        double world = 256 * Math.pow(2, zoom);
        double halfLng = widthDp() / world * 180;
        double y = mercatorY(target.latitude);
        double halfY = heightDp() / world * Math.PI;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(latitudeOf(y - halfY), target.longitude - halfLng),
                new LatLng(latitudeOf(y + halfY), target.longitude + halfLng));
        return new Projection(new VisibleRegion(bounds));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size in dp; before the first layout, the screen's. */
    double widthDp() {
        int w = view.getWidth();
        return (w > 0 ? w : view.getResources().getDisplayMetrics().widthPixels) / density();
    }

    double heightDp() {
        int h = view.getHeight();
        return (h > 0 ? h : view.getResources().getDisplayMetrics().heightPixels) / density();
    }

    static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
