// Stand-in for the Google Maps SDK class of the same name (the SDK is not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> map.setCamera(target, map.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> map.setCamera(target, zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double north = GoogleMap.mercatorY(bounds.northeast.latitude);
            double south = GoogleMap.mercatorY(bounds.southwest.latitude);
            double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            double ySpan = Math.max(north - south, 1e-9);
            double pad = 2 * padding / map.density();
            double zoomW = Math.log((map.widthDp() - pad) / (lngSpan / 360 * 256)) / Math.log(2);
            double zoomH = Math.log((map.heightDp() - pad) / (ySpan / (2 * Math.PI) * 256)) / Math.log(2);
            LatLng center = new LatLng(GoogleMap.latitudeOf((north + south) / 2),
                    (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
            map.setCamera(center, (float) Math.min(Math.min(zoomW, zoomH), 21));
        });
    }
}
