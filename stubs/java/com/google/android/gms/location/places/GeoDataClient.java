// Stand-in for the Google Places SDK client of the same name: predictions come from the
// autocomplete endpoint of the Places web service that the app's settings name.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class GeoDataClient {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final String baseUrl;

    GeoDataClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * boundsMode and filter are ignored here, unlike the SDK, which applies them to the
     * predictions.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            String query, LatLngBounds bounds, int boundsMode, AutocompleteFilter filter) {
        return Tasks.call(EXECUTOR, () -> {
            String url = baseUrl + "/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(query, "UTF-8")
                    + "&locationbias=" + URLEncoder.encode("rectangle:" + bounds.southwest.latitude + "," + bounds.southwest.longitude
                    + "|" + bounds.northeast.latitude + "," + bounds.northeast.longitude, "UTF-8");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new URL(url).openStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            JSONArray items = new JSONObject(body.toString("UTF-8")).optJSONArray("predictions");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject p = items.getJSONObject(i);
                predictions.add(new AutocompletePrediction(p.getString("place_id"),
                        p.getJSONObject("structured_formatting").getString("main_text")));
            }
            return new AutocompletePredictionBufferResponse(predictions);
        });
    }
}
