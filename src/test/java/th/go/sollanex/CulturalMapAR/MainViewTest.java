/*
 * Tests the map screen: how the search centre and pins are chosen, how the camera fits them,
 * marker selection, search hints and text search, the side menu and the news badges. Expected pins
 * come from placesNear, which works out distances on its own from the same data file the server
 * loads, so the app's pin order is compared against an independent calculation. The device
 * position is set through the shadow LocationManager, and DeviceCountry stands in for the
 * Geocoder, reporting the country held in its static field. setDeviceLocation has to run before
 * startMap, because the centre is chosen at start-up.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Registering DeviceCountry for the whole class means geocoding never leaves the test and always
 * answers with the country set by setDeviceLocation.
 */
@Config(shadows = MainViewTest.DeviceCountry.class)
public class MainViewTest extends AppTest {

    /**
     * The map screen from the latest startMap; markerIds and the tests all read from it.
     */
    MainView main;

    /**
     * Waiting for at least one marker means the first places query has been answered.
     */
    MainView startMap() {
        start();
        main = top();
        waitFor(() -> main.gmarkers.size() > 0);
        return main;
    }

    /** Ids of the data file's places within radius metres of lat,lng, nearest first. */
    static List<String> placesNear(double lat, double lng, double radius, String cate) throws Exception {
        // The file is parsed fresh on each call, so writing the distance into each object below
        // leaves both the file and later calls unchanged.
        JSONArray places = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8")).getJSONArray("places");
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            float[] d = new float[1];
            // distanceBetween is the same calculation Android offers to apps, giving metres on the
            // WGS84 ellipsoid.
            Location.distanceBetween(lat, lng, p.getDouble("lat"), p.getDouble("lng"), d);
            p.put("d", d[0]);
            // A cate of "0" accepts every category; any other value must match exactly. A place
            // exactly at the radius is included.
            if (d[0] <= radius && (cate.equals("0") || cate.equals(p.getString("cate")))) near.add(p);
        }
        // The sort is stable, so places at equal distance keep the order they have in the file.
        near.sort(Comparator.comparingDouble(p -> p.optDouble("d")));
        List<String> ids = new ArrayList<>();
        for (JSONObject p : near) ids.add(p.optString("place_id"));
        return ids;
    }

    /**
     * The ids keep gmarkers_data order, so comparing the list with placesNear checks the order as
     * well as the membership.
     */
    List<String> markerIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < main.gmarkers_data.length(); i++) ids.add(main.gmarkers_data.getJSONObject(i).getString("place_id"));
        return ids;
    }

    /**
     * The fix is stamped with the current time and its provider is enabled, so it counts as a
     * fresh last-known location. A null country stands for an address without a country code.
     */
    void setDeviceLocation(double lat, double lng, String country) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        DeviceCountry.code = country;
    }

    /** The Geocoder answers with the device's country. */
    @Implements(Geocoder.class)
    public static class DeviceCountry {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test can only
         * reach them through the class.
         */
        static String code;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setCountryCode(code);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void startPutsOnePinPerPlaceNearBangkokAndFitsTheCamera() throws Exception {
        startMap();
        // With no device location set in this test, the expected pins are those within 10 km of
        // the Bangkok centre, in every category, nearest first.
        assertEquals(placesNear(13.755934, 100.5009577, 10000, "0"), markerIds());
        LatLngBounds seen = main.map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker m : main.gmarkers) {
            LatLng p = m.getPosition();
            // Strict bounds checks show that the camera was fitted to contain every pin.
            assertTrue(p.latitude > seen.southwest.latitude && p.latitude < seen.northeast.latitude);
            assertTrue(p.longitude > seen.southwest.longitude && p.longitude < seen.northeast.longitude);
            // Each marker's tag is its index into gmarkers_data. An authorize value of 1 gets
            // tcr_pin and any other value gets norm_pin.
            int authorize = main.gmarkers_data.getJSONObject((int) m.getTag()).getInt("authorize");
            assertEquals(authorize == 1 ? R.drawable.tcr_pin : R.drawable.norm_pin, m.getIcon().resourceId);
        }
    }

    @Test
    public void aDeviceInThailandIsTheCentreAndPinsSortByItsDistance() throws Exception {
        // A Thai fix becomes the search centre, so pins sort by distance from the device and the
        // camera lands within 0.05 degrees of its latitude.
        setDeviceLocation(18.79, 98.99, "TH");
        startMap();
        assertEquals(placesNear(18.79, 98.99, 10000, "0"), markerIds());
        LatLng target = main.map.getCameraPosition().target;
        assertEquals(18.79, target.latitude, 0.05);
    }

    @Test
    public void aDeviceOutsideThailandStartsAtBangkokWithPinsNearestToIt() throws Exception {
        // With a US country the pins are exactly the Bangkok 10 km set, yet the first pin is the
        // place nearest the device among those within 100 km of it.
        setDeviceLocation(13.7999, 100.5500, "US");
        startMap();
        List<String> ids = markerIds();
        assertEquals(placesNear(13.7999, 100.5500, 100000, "0").subList(0, ids.size()).get(0), ids.get(0));
        assertEquals(new java.util.HashSet<>(placesNear(13.755934, 100.5009577, 10000, "0")), new java.util.HashSet<>(ids));
    }

    @Test
    public void anAddressWithoutACountryStartsAtBangkok() throws Exception {
        // A null country code falls back to the Bangkok centre, just as a foreign one does.
        setDeviceLocation(12.9, 100.7, null);
        startMap();
        assertEquals(13.755934, main.search_location.getLatitude(), 1e-6);
    }

    @Test
    public void oneFoundPlaceCentresTheCameraOnTheSearchCentre() throws Exception {
        // This fix has exactly one place in range, and the camera centres on the search point
        // itself.
        setDeviceLocation(7.83, 98.31, "TH");
        startMap();
        assertEquals(1, main.gmarkers.size());
        assertEquals(7.83, main.map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void pinTapSelectsShowsAndOpensThePlace() throws Exception {
        startMap();
        Marker first = main.gmarkers.get(0), second = main.gmarkers.get(1);
        int firstIcon = first.getIcon().resourceId;
        main.onMarkerClick(first);
        assertEquals(R.drawable.sel_pin, first.getIcon().resourceId);
        assertEquals(main.gmarkers_data.getJSONObject(0).getString("name"), main.desc_box_name.getText().toString());
        // The expected 0 m means the first pin's place lies at the search centre.
        assertEquals("0 m", main.desc_box_dist.getText().toString());
        main.onMarkerClick(second);
        // Moving the selection restores the first pin's own icon (tcr_pin or norm_pin), not one
        // fixed icon.
        assertEquals(firstIcon, first.getIcon().resourceId);
        assertEquals(R.drawable.sel_pin, second.getIcon().resourceId);
        // The description box grows over time, so the test waits until it has height before
        // tapping it.
        waitFor(() -> main.desc_box.getHeight() > 0);

        main.desc_box.performClick();
        PlaceDetailView detail = top();
        assertEquals(main.gmarkers_data.getJSONObject(1).getString("place_id"), detail.this_placeid);
        activity.onBackPressed();

        // A map tap clears the selection to -1 and closes the box to height 0.
        main.onMapClick(new LatLng(0, 0));
        assertEquals(-1, main.sel_marker);
        assertNotEquals(R.drawable.sel_pin, second.getIcon().resourceId);
        waitFor(() -> main.desc_box.getLayoutParams().height == 0);
    }

    @Test
    public void refreshAsksAroundTheCameraAndMyLocationMovesThere() throws Exception {
        setDeviceLocation(13.7999, 100.5500, "US");
        startMap();
        // Refresh queries around the camera target, using the radius from getCurrentMapRadius,
        // rather than around the start centre; at zoom 12 over this point the data holds 2 places.
        main.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(18.79, 98.99), 12));
        main.refresh_but.performClick();
        waitFor(() -> main.gmarkers.size() == 2);
        assertEquals(placesNear(18.79, 98.99, main.getCurrentMapRadius(), "0").size(), 2);

        // My location returns the camera to the device fix, even though the search centre was
        // Bangkok.
        main.myloc_but.performClick();
        assertEquals(13.7999, main.map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void visibleRegionRadiusIsHalfItsLargerSide() {
        startMap();
        // At the equator and zoom 10, the radius is half the larger of the north–south and
        // east–west spans of the visible bounds, rounded to whole metres.
        main.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
        LatLngBounds b = main.map.getProjection().getVisibleRegion().latLngBounds;
        float[] ns = new float[1], ew = new float[1];
        Location.distanceBetween(b.northeast.latitude, 0, b.southwest.latitude, 0, ns);
        Location.distanceBetween(0, b.northeast.longitude, 0, b.southwest.longitude, ew);
        assertEquals(Math.round(Math.max(ns[0], ew[0]) / 2), main.getCurrentMapRadius());
    }

    @Test
    public void searchHintsThenDetailsMoveTheCamera() throws Exception {
        startMap();
        main.search_tb.requestFocus();
        assertEquals(View.VISIBLE, main.hint_view.getVisibility());
        main.search_tb.setText("wa");
        assertEquals(View.VISIBLE, main.clear_but.getVisibility());
        main.search_tb.setText("wat");
        waitFor(() -> main.hintlist.size() > 0);
        assertEquals(View.VISIBLE, main.tblHintList.getVisibility());
        // The hint list is 44 dp per row, capped at maxhint rows; with 7 hints and a maxhint of 5
        // the height would be 5 × dpToPx(44).
        assertEquals(Math.min(main.hintlist.size(), main.maxhint) * activity.dpToPx(44), main.tblHintList.getLayoutParams().height);
        assertTrue(main.hintlist.get(0).getString("text").toLowerCase().contains("wat"));

        String pick = main.hintlist.get(1).getString("place_id");
        layout();
        // Picking hint 1 copies its text into the box, remembers its place id and hides the hint
        // panel.
        main.tblHintList.getChildAt(1).performClick();
        assertEquals(main.hintlist.get(1).getString("text"), main.search_tb.getText().toString());
        assertEquals(pick, main.sel_hint_placeid);
        assertEquals(View.GONE, main.hint_view.getVisibility());

        // Search with a chosen hint selects that place's pin and centres the camera on its
        // latitude.
        main.search_but.performClick();
        waitFor(() -> main.sel_marker != -1);
        assertEquals(pick, main.gmarkers_data.getJSONObject(main.sel_marker).getString("place_id"));
        LatLng target = main.map.getCameraPosition().target;
        assertEquals(main.gmarkers_data.getJSONObject(main.sel_marker).getDouble("lat"), target.latitude, 1e-6);

        // Clearing the text keeps the selection, so the description box still opens the picked
        // place.
        main.clear_but.performClick();
        assertEquals("", main.search_tb.getText().toString());
        main.desc_box.performClick();
        assertEquals(pick, ((PlaceDetailView) top()).this_placeid);
    }

    @Test
    public void typedTextGoesThroughTextSearchAndEmptyTextSendsNothing() throws Exception {
        startMap();
        // Empty text sends nothing, which shows as no growth in activity.local_broadcast_list.
        int before = activity.local_broadcast_list.size();
        main.search_but.performClick();
        assertEquals(before, activity.local_broadcast_list.size());

        // Free text goes through text search: a Chiang Mai name moves the camera north of 18
        // degrees and loads pins there, and a Thai Phuket name moves it south of 8 degrees.
        main.search_tb.setText("Night Bazaar");
        main.search_but.performClick();
        waitFor(() -> main.map.getCameraPosition().target.latitude > 18);
        waitFor(() -> markerIdsSafe().contains("cm_night_bazaar"));

        main.search_tb.setText("พระใหญ่ภูเก็ต");
        main.search_but.performClick();
        waitFor(() -> main.map.getCameraPosition().target.latitude < 8);
    }

    /**
     * Wraps the checked exception so that markerIds can be used inside a BooleanSupplier lambda.
     */
    List<String> markerIdsSafe() {
        try {
            return markerIds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void menuOpensClosesAndCategoriesRequery() throws Exception {
        startMap();
        main.menu_but.performClick();
        assertEquals(View.VISIBLE, main.menu_view.getVisibility());
        // Back closes only the menu; the map screen stays on top. The backdrop and back_but close
        // it as well.
        activity.onBackPressed();
        waitFor(() -> main.menu_view.getVisibility() == View.GONE);
        assertTrue(top() instanceof MainView);

        main.menu_but.performClick();
        main.menu_bg.performClick();
        waitFor(() -> main.menu_view.getVisibility() == View.GONE);
        main.menu_but.performClick();
        main.back_but.performClick();
        waitFor(() -> main.menu_view.getVisibility() == View.GONE);

        main.menu_but.performClick();
        // Choosing museums sets sel_cate to 2, closes the menu and queries again: 3 pins, all in
        // category 2. The chosen item gets the select background and the "all" item the plain one.
        main.menu_cate_mus.performClick();
        assertEquals(2, main.sel_cate);
        assertFalse(activity.menu_is_on);
        waitFor(() -> main.gmarkers.size() == 3);
        for (int i = 0; i < main.gmarkers_data.length(); i++) {
            assertTrue(placesNear(13.755934, 100.5009577, 100000, "2").contains(main.gmarkers_data.getJSONObject(i).getString("place_id")));
        }
        assertEquals(R.drawable.sb_menu_violet_select, shadowOf(main.menu_cate_mus.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.sb_menu_violet, shadowOf(main.menu_cate_all.getBackground()).getCreatedFromResId());

        // Choosing the category that is already selected leaves the menu open.
        main.menu_but.performClick();
        main.menu_cate_mus.performClick();
        assertTrue(activity.menu_is_on);
    }

    @Test
    public void aMapClosedWithItsActivityNoLongerFollowsTheLanguage() throws Exception {
        // The old map belongs to a destroyed activity; after a language change on the new
        // activity, only the new map is relabelled.
        MainView old = startMap();
        controller.pause().stop().destroy();
        startMap();
        activity.setLang("th");
        waitFor(() -> "ข่าวสาร".equals(main.menu_news_txt.getText().toString()));
        assertEquals("News", old.menu_news_txt.getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        startMap();
        // Item i opens screen i. The settle after each one keeps that screen's replies from
        // reaching the next, and back returns to the map.
        View[] items = {main.menu_news, main.menu_fav, main.menu_authorize, main.menu_report, main.menu_settings};
        Class<?>[] screens = {NewsListView.class, FavoriteListView.class, AuthorizeList.class, ReportView.class, SettingsView.class};
        for (int i = 0; i < items.length; i++) {
            main.menu_but.performClick();
            items[i].performClick();
            assertEquals(screens[i], top().getClass());
            settle();
            activity.onBackPressed();
        }
    }

    @Test
    public void badgesShowTheUnreadCountNinePlusAndHideAtZero() throws Exception {
        startMap();
        // The server reports 10 unread items, and both badges cap the text at "9+".
        waitFor(() -> activity.unread_news_count == 10);
        waitFor(() -> "9+".equals(main.menu_badge.getText().toString()));
        assertEquals("9+", main.menu_news_badge.getText().toString());
        // unread_news is replaced by a map of news id to unread flag. From there the badge shows 1
        // after doReadNews(3), and both badges hide after doReadNews(1).
        activity.unread_news = new JSONObject().put("1", 0).put("2", 1);
        activity.doReadNews(3);
        waitFor(() -> "1".equals(main.menu_badge.getText().toString()));
        activity.doReadNews(1);
        waitFor(() -> main.menu_badge.getVisibility() == View.GONE);
        assertEquals(View.GONE, main.menu_badge.getVisibility());
        assertEquals(View.GONE, main.menu_news_badge.getVisibility());
    }
}
