// Stand-in for the Google Maps SDK class of the same name (the SDK is not served here).
package com.google.android.gms.maps;

public final class UiSettings {
    /** There is no location button to show or hide. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
