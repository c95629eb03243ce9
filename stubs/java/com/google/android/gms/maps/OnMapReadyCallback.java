// Stand-in for the Google Maps SDK interface of the same name (the SDK is not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
