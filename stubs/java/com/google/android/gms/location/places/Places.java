// Stand-in for the Google Places SDK entry point (the SDK is not served here).
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {
    /** The client asks the Places web service named by the app's "places_base_url" setting. */
    public static GeoDataClient getGeoDataClient(Context context) {
        int id = context.getResources().getIdentifier("places_base_url", "string", context.getPackageName());
        return new GeoDataClient(context.getString(id));
    }
}
