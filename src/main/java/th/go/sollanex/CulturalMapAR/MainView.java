/*
 * Shows cultural places on a Google map inside a fragment of MainActivity, with a slide-in menu, a
 * search box with place suggestions and a box describing the tapped marker. On first resume it
 * picks a start point, then getPlaceList posts a list_place request through the activity's queue
 * and, when the reply broadcast arrives, redraws the markers from the returned items sorted
 * nearest first. Searches resolve a suggestion's place ID or free text to coordinates through
 * Places web calls, move search_location there and reload places for the visible radius. gmarkers
 * and gmarkers_data are parallel lists indexed by each marker's tag, and sel_marker, sel_cate and
 * the sel_hint fields carry the current selection between handlers. Each network call registers
 * its own receiver under "api_call_" plus a session ID before the request is queued.
 */
package th.go.sollanex.CulturalMapAR;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map-ready, marker-click, map-click and camera-idle callbacks only take effect once
 * onMapReady has stored the map and set these listeners on it.
 */
public class MainView extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener {

    MainActivity mActivity;
    String DEBUGLABEL = "My App";
    private Context context;
    public SharedPreferences settings;
    /**
     * Guards onResume so the start-location lookup and the first place fetch run once per fragment
     * instance, not on every return to the screen.
     */
    Boolean is_load = false;

    View thisfragment;

    LinearLayout mview;

    TextView menu_badge;
    TextView menu_news_badge;

    ImageView menu_but;
    EditText search_tb;
    ImageView clear_but;
    ImageView search_but;

    MapView mapView;
    GoogleMap map;
    ImageView myloc_but;
    ImageView refresh_but;
    ImageView ar_but;

    FrameLayout desc_box;
    TextView desc_box_name;
    TextView desc_box_dist;

    RelativeLayout hint_view;

    FrameLayout hint_bg;
    RecyclerView tblHintList;
    public RecyclerView.LayoutManager hintLayoutManager;
    public RecyclerView.Adapter hintAdapter;
    /**
     * Rows for the suggestion list, each a Bundle with "text" and "place_id"; placeAutocomplete
     * replaces this list with a new one on each result instead of adding to it.
     */
    ArrayList<Bundle> hintlist = new ArrayList<Bundle>();
    /**
     * Upper bound on visible suggestion rows, recomputed in onCreateView from the window height;
     * the list is sized to at most this many 44 dp rows.
     */
    int maxhint = 6;
    /**
     * True while hint_view is shown; only hintOpen and hintClose change it.
     */
    Boolean hinton = false;

    /**
     * Center for the next place query; searches, refresh, marker display and the start-location
     * logic replace or change it.
     */
    Location search_location = null;

    /**
     * Markers in the order getPlaceList placed them; entry i matches gmarkers_data entry i and
     * carries tag i.
     */
    ArrayList<Marker> gmarkers = new ArrayList<Marker>();
    JSONArray gmarkers_data = new JSONArray();
    /**
     * Index of the highlighted marker in gmarkers and gmarkers_data, or -1 when none is selected.
     */
    int sel_marker = -1;

    /**
     * Last text the search-box watcher accepted; when the box text equals it, the watcher treats
     * the change as coming from a tapped suggestion rather than typing.
     */
    String sel_hint_txt = "";
    /**
     * Place ID of the tapped suggestion, reset to "" on any real edit; when non-empty the search
     * button uses the place-details call, and getPlaceList preselects the marker with this ID.
     */
    String sel_hint_placeid = "";
    /**
     * Selected place's ID and name, passed to the detail screen when the description box is
     * tapped.
     */
    String sel_placeid = "";
    String sel_place_name = "";
    /**
     * Category code sent as cate, as wired by the menu handlers: 0 menu_cate_all, 1 menu_cate_wat,
     * 2 menu_cate_mus, 3 menu_cate_mon, 4 menu_cate_mar.
     */
    int sel_cate = 0;
    BroadcastReceiver change_lang_receiver, close_menu_receiver, news_badge_receiver;

    RelativeLayout menu_view;
    FrameLayout menu_bg;
    LinearLayout menu_box;
    ImageView back_but;

    TextView menu_txt;
    LinearLayout menu_news;
    TextView menu_news_txt;

    LinearLayout menu_fav;
    TextView menu_fav_txt;

    LinearLayout menu_cate_all;
    TextView menu_cate_all_txt;
    LinearLayout menu_cate_wat;
    TextView menu_cate_wat_txt;
    LinearLayout menu_cate_mon;
    TextView menu_cate_mon_txt;
    LinearLayout menu_cate_mus;
    TextView menu_cate_mus_txt;
    LinearLayout menu_cate_mar;
    TextView menu_cate_mar_txt;

    LinearLayout menu_authorize;
    TextView menu_authorize_txt;

    LinearLayout menu_report;
    TextView menu_report_txt;

    LinearLayout menu_settings;
    TextView menu_settings_txt;

    ImageView tutor_view;

    /**
     * Set at the start of the open or close animation, not when it ends.
     */
    Boolean is_menu_on = false;
    /**
     * Duration in milliseconds shared by the slide and fade of the menu.
     */
    int animation_duration = 300;

    /**
     * Start-position update, built by startLocation and onMapReady at zoom level 11.
     */
    CameraUpdate camera;

    /**
     * Start coordinates saved by startLocation; getPlaceList re-centers on them at zoom 11 when
     * exactly one place comes back with bound fitting on.
     */
    double clat;
    double clng;

    /**
     * Bounds around all markers of the last result that was fitted to the view.
     */
    LatLngBounds gbounds;
    /**
     * Visible map region used to bias autocomplete; starts as a zero-size box at 0,0 and is
     * refreshed on camera idle and again before each query.
     */
    LatLngBounds cbounds = new LatLngBounds(
            new LatLng(0, 0),
            new LatLng(0, 0));

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the same view is returned at the end and is the fallback
        // token source in resignKeyboard.
        thisfragment = inflater.inflate(R.layout.main_view, container, false);

        context = getContext();
        mActivity = (MainActivity) getActivity();
        // Preferences file "Uset" holds the tutorial flag and the deviceLanguage code sent with
        // every request.
        if (mActivity != null) settings = mActivity.getSharedPreferences("Uset", Context.MODE_PRIVATE);

        // Default search center at fixed fallback coordinates, so onMapReady has a position even
        // when it runs before currentOrBangkok.
        search_location = new Location("current_location");
        search_location.setLatitude(13.755934);
        search_location.setLongitude(100.5009577);

        mview = thisfragment.findViewById(R.id.mview);
        menu_but = thisfragment.findViewById(R.id.menu_but);
        search_tb = thisfragment.findViewById(R.id.search_tb);
        clear_but = thisfragment.findViewById(R.id.clear_but);
        search_but = thisfragment.findViewById(R.id.search_but);
        mapView = thisfragment.findViewById(R.id.mapView);
        myloc_but = thisfragment.findViewById(R.id.myloc_but);
        refresh_but = thisfragment.findViewById(R.id.refresh_but);
        ar_but = thisfragment.findViewById(R.id.ar_but);
        desc_box = thisfragment.findViewById(R.id.desc_box);
        desc_box_name = thisfragment.findViewById(R.id.desc_box_name);
        desc_box_dist = thisfragment.findViewById(R.id.desc_box_dist);
        menu_badge = thisfragment.findViewById(R.id.menu_badge);
        menu_news_badge = thisfragment.findViewById(R.id.menu_news_badge);

        menu_view = thisfragment.findViewById(R.id.menu_view);
        menu_bg = thisfragment.findViewById(R.id.menu_bg);
        menu_box = thisfragment.findViewById(R.id.menu_box);
        back_but = thisfragment.findViewById(R.id.back_but);
        menu_txt = thisfragment.findViewById(R.id.menu_txt);
        menu_news = thisfragment.findViewById(R.id.menu_news);
        menu_news_txt = thisfragment.findViewById(R.id.menu_news_txt);
        menu_fav = thisfragment.findViewById(R.id.menu_fav);
        menu_fav_txt = thisfragment.findViewById(R.id.menu_fav_txt);
        menu_cate_all = thisfragment.findViewById(R.id.menu_cate_all);
        menu_cate_all_txt = thisfragment.findViewById(R.id.menu_cate_all_txt);
        menu_cate_wat = thisfragment.findViewById(R.id.menu_cate_wat);
        menu_cate_wat_txt = thisfragment.findViewById(R.id.menu_cate_wat_txt);
        menu_cate_mon = thisfragment.findViewById(R.id.menu_cate_mon);
        menu_cate_mon_txt = thisfragment.findViewById(R.id.menu_cate_mon_txt);
        menu_cate_mus = thisfragment.findViewById(R.id.menu_cate_mus);
        menu_cate_mus_txt = thisfragment.findViewById(R.id.menu_cate_mus_txt);
        menu_cate_mar = thisfragment.findViewById(R.id.menu_cate_mar);
        menu_cate_mar_txt = thisfragment.findViewById(R.id.menu_cate_mar_txt);
        menu_authorize = thisfragment.findViewById(R.id.menu_authorize);
        menu_authorize_txt = thisfragment.findViewById(R.id.menu_authorize_txt);
        menu_report = thisfragment.findViewById(R.id.menu_report);
        menu_report_txt = thisfragment.findViewById(R.id.menu_report_txt);
        menu_settings = thisfragment.findViewById(R.id.menu_settings);
        menu_settings_txt = thisfragment.findViewById(R.id.menu_settings_txt);

        hint_view = thisfragment.findViewById(R.id.hint_view);
        hint_bg = thisfragment.findViewById(R.id.hint_bg);
        tblHintList = thisfragment.findViewById(R.id.tblHintList);
        tutor_view = thisfragment.findViewById(R.id.tutor_view);

        // Counts 44-unit rows that fit in the window height less 46 dp, rounded down; if win_h
        // minus dpToPx(46) is 1782, then 1782 / 44 = 40.5 floors to 40.
        maxhint = (int) Math.floor((mActivity.win_h - mActivity.dpToPx(46)) / 44);

        hintLayoutManager = new LinearLayoutManager(context);
        tblHintList.setLayoutManager(hintLayoutManager);
        // Initial adapter over the empty list; placeAutocomplete installs a new adapter for each
        // result.
        hintAdapter = new hintAdapter(hintlist);
        tblHintList.setAdapter(hintAdapter);

        // The menu button, backdrop and back arrow are the only ways besides the close_menu
        // broadcast and item taps to open or close the menu.
        menu_but.setOnClickListener(view -> menuOpen());

        menu_bg.setOnClickListener(view -> menuClose());

        back_but.setOnClickListener(view -> menuClose());

        // A tap anywhere on the tutorial image hides it; the stored flag already keeps it from
        // returning.
        tutor_view.setOnClickListener(view -> tutor_view.setVisibility(View.GONE));

        // Shows the clear button whenever the box is non-empty, and on real edits drops any chosen
        // place ID and may query suggestions.
        search_tb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String stxt = charSequence.toString();
                if (stxt.length() > 0) {
                    clear_but.setVisibility(View.VISIBLE);
                } else {
                    clear_but.setVisibility(View.GONE);
                }
                // Text equal to sel_hint_txt comes from a tapped suggestion, which set
                // sel_hint_txt before setText, so the chosen place ID survives and no new query
                // starts.
                if (!stxt.equals(sel_hint_txt)) {
                    sel_hint_placeid = "";
                    sel_hint_txt = stxt;
                    // Queries start at three characters: "ab" sends nothing, "abc" calls
                    // placeAutocomplete.
                    if (stxt.length() > 2) {
                        placeAutocomplete(stxt);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Gaining focus shows the suggestion overlay and losing it hides it; since hintClose
        // clears focus, a close can call back here once more with false, which only repeats the
        // hide.
        search_tb.setOnFocusChangeListener((view, b) -> {
            Log.d(DEBUGLABEL, "focus = " + b);
            if(!b) {
                hintClose();
            } else {
                hintOpen();
            }
        });

        // Setting "" goes through the watcher, which hides this button and clears
        // sel_hint_placeid.
        clear_but.setOnClickListener(view -> search_tb.setText(""));

        // A tapped suggestion is resolved by its place ID; otherwise the typed text goes to text
        // search, which does nothing for an empty string.
        search_but.setOnClickListener(view -> {
            if(hinton){
                hintClose();
            }
            if(sel_hint_placeid != null && !sel_hint_placeid.equals("")){
                resignKeyboard();
                getPlaceIDLocation(sel_hint_placeid);
            } else {
                resignKeyboard();
                getTextSearchLocation(sel_hint_txt);
            }
        });

        // Tapping the dimmed area outside the list dismisses both the keyboard and the
        // suggestions.
        hint_bg.setOnClickListener(view -> {
            resignKeyboard();
            hintClose();
        });

        // Navigation items hand off to the activity first and then slide the menu closed.
        menu_news.setOnClickListener(view -> {
            mActivity.goNewsList();
            menuClose();
        });

        menu_fav.setOnClickListener(view -> {
            mActivity.goFavList();
            menuClose();
        });

        // Each category item acts only when it is not already selected: it resets the old
        // highlight, marks itself, closes the menu and reloads places for the visible area with
        // the new cate value.
        menu_cate_all.setOnClickListener(view -> {
            if(sel_cate != 0){
                clearOldMenuHilight(sel_cate);
                menu_cate_all.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet_select));
                sel_cate = 0;
                menuClose();
                doRefresh();
            }
        });

        menu_cate_wat.setOnClickListener(view -> {
            if(sel_cate != 1){
                clearOldMenuHilight(sel_cate);
                menu_cate_wat.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet_select));
                sel_cate = 1;
                menuClose();
                doRefresh();
            }
        });

        menu_cate_mon.setOnClickListener(view -> {
            if(sel_cate != 3){
                clearOldMenuHilight(sel_cate);
                menu_cate_mon.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet_select));
                sel_cate = 3;
                menuClose();
                doRefresh();
            }
        });

        menu_cate_mus.setOnClickListener(view -> {
            if(sel_cate != 2){
                clearOldMenuHilight(sel_cate);
                menu_cate_mus.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet_select));
                sel_cate = 2;
                menuClose();
                doRefresh();
            }
        });

        menu_cate_mar.setOnClickListener(view -> {
            if(sel_cate != 4){
                clearOldMenuHilight(sel_cate);
                menu_cate_mar.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet_select));
                sel_cate = 4;
                menuClose();
                doRefresh();
            }
        });

        menu_authorize.setOnClickListener(view -> {
            mActivity.goAuthorizeList();
            menuClose();
        });

        menu_report.setOnClickListener(view -> {
            mActivity.goReport("","");
            menuClose();
        });

        menu_settings.setOnClickListener(view -> {
            mActivity.goSettings();
            menuClose();
        });

        // Recentering waits for a usable device location; see goMyLoc.
        myloc_but.setOnClickListener(view -> {
            goMyLoc();
        });

        // Reloads for the current view and category without moving the camera.
        refresh_but.setOnClickListener(view -> {
            doRefresh();
        });

        // Hands the current marker data to ARView as a JSON string extra, so the AR screen gets
        // the same places in the same order as the map.
        ar_but.setOnClickListener(v -> {

            try {

                JSONObject temp = new JSONObject();
                temp.put("gmarkers", gmarkers_data);
                temp.put("open_from", "main_view");
                temp.put("parent", mActivity);

                Intent in = new Intent(context, ARView.class);
                in.putExtra("data", temp.toString());
                startActivity(in);

                // Reports a screen view for the AR screen each time it is opened from here; any
                // failure while building or starting is only logged.
                mActivity.mTracker = mActivity.getDefaultTracker();
                mActivity.mTracker.setScreenName("AR View");
                mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // Does nothing until a marker has set sel_placeid, because goPlaceDetail ignores an empty
        // ID.
        desc_box.setOnClickListener(view -> {
            goPlaceDetail(sel_placeid, sel_place_name);
        });

        // MapView needs its lifecycle forwarded by hand; onCreate with the saved state and an
        // immediate onResume let it start drawing before the fragment's own onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady runs later, so map stays null until then and every method that touches it
        // directly needs the map to be ready first.
        mapView.getMapAsync(this);

        // Shows the tutorial overlay on the first launch.
        checkTutorial();

        // The three receivers listen for the local actions "change_lang", "close_menu" and
        // "news_badge" until onDestroy.
        change_lang_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changeLang();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(change_lang_receiver, new IntentFilter("change_lang"));

        close_menu_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                menuClose();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(close_menu_receiver, new IntentFilter("close_menu"));

        news_badge_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changeNewsBadge();
            }
        };
        // Registered on the activity's manager, and onDestroy unregisters it through the same one.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(news_badge_receiver, new IntentFilter("news_badge"));

        // Reports a screen view for the map page each time the view is created.
        mActivity.mTracker = mActivity.getDefaultTracker();
        mActivity.mTracker.setScreenName("Main Page");
        mActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        return thisfragment;
    }

    /**
     * Forwards resume to the MapView and, on the first resume only, picks the start location and
     * loads places.
     */
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if(!is_load){
            currentOrBangkok();
            is_load = true;
        }
    }

    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Unregisters the three receivers from onCreateView; the per-call API receivers live in
     * mActivity.local_broadcast_list and are removed by their own reply handling.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(change_lang_receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(close_menu_receiver);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(news_badge_receiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Moves the camera, keeping its zoom, to the device location. While the location is null or
     * either coordinate is exactly 0 it asks the activity again and retries every 500 ms on a new
     * Handler, with no limit on attempts.
     */
    public void goMyLoc(){
        mActivity.getCurrentLocation();
        if(mActivity.current_location != null){
            if(mActivity.current_location.getLatitude() != 0 && mActivity.current_location.getLongitude() != 0){
                CameraUpdate camera = CameraUpdateFactory.newLatLng(new LatLng(mActivity.current_location.getLatitude(),mActivity.current_location.getLongitude()));
                map.moveCamera(camera);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goMyLoc();
                    }
                }, 500);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goMyLoc();
                }
            }, 500);
        }
    }

    /**
     * Runs on a change_lang broadcast: relabels from the activity's resources and reloads places
     * so names come back in the language now stored in settings.
     */
    public void changeLang(){
        relabel();
        doRefresh();
    }

    /**
     * Re-reads each label from mActivity's resources so they follow its current locale; the final
     * checkTutorial call hides the overlay once the tutorial flag has been stored.
     */
    public void relabel(){
        search_tb.setHint(mActivity.getResources().getText(R.string.Search));
        menu_txt.setText(mActivity.getResources().getText(R.string.Menu));
        menu_news_txt.setText(mActivity.getResources().getText(R.string.News));
        menu_fav_txt.setText(mActivity.getResources().getText(R.string.Favorites));
        menu_cate_all_txt.setText(mActivity.getResources().getText(R.string.All_Categories));
        menu_cate_wat_txt.setText(mActivity.getResources().getText(R.string.Thai_Temples));
        menu_cate_mon_txt.setText(mActivity.getResources().getText(R.string.Monuments));
        menu_cate_mus_txt.setText(mActivity.getResources().getText(R.string.Museums));
        menu_cate_mar_txt.setText(mActivity.getResources().getText(R.string.Markets));
        menu_authorize_txt.setText(mActivity.getResources().getText(R.string.Authorized_Places));
        menu_report_txt.setText(mActivity.getResources().getText(R.string.Report_Feedback));
        menu_settings_txt.setText(mActivity.getResources().getText(R.string.Settings));
        checkTutorial();
    }

    /**
     * Mirrors mActivity.unread_news_count on both badges: 5 shows "5", 12 shows "9+", and 0 or
     * less hides them.
     */
    public void changeNewsBadge(){
        if(mActivity.unread_news_count > 0){
            String bc = mActivity.unread_news_count + "";
            if(mActivity.unread_news_count > 9){
                bc = "9+";
            }
            menu_badge.setText(bc);
            menu_badge.setVisibility(View.VISIBLE);
            menu_news_badge.setText(bc);
            menu_news_badge.setVisibility(View.VISIBLE);
        } else {
            menu_badge.setVisibility(View.GONE);
            menu_news_badge.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tutorial when the "tutorial" key is missing or holds 0, picking the image by
     * mActivity.oldlang ("th" or anything else), and stores 1 so later calls hide it instead. The
     * write uses apply, so it reaches storage asynchronously.
     */
    public void checkTutorial(){
        Boolean has_t = false;
        if(settings.contains("tutorial")){
            int st = settings.getInt("tutorial", 0);
            if(st == 0){
                has_t = true;
            } else {
                tutor_view.setVisibility(View.GONE);
            }
        } else {
            has_t = true;
        }
        if(has_t){
            if(mActivity.oldlang.equals("th")){
                tutor_view.setImageResource(R.drawable.tutorial_th);
            } else {
                tutor_view.setImageResource(R.drawable.tutorial_en);
            }
            tutor_view.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("tutorial", 1);
            editor.apply();
        }
    }

    /**
     * Restores the unselected background on the item for a category code; codes outside 0 to 4
     * change nothing.
     */
    public void clearOldMenuHilight(int cate){
        switch (cate){
            case 0:
                menu_cate_all.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet));
                break;
            case 1:
                menu_cate_wat.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet));
                break;
            case 2:
                menu_cate_mus.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet));
                break;
            case 3:
                menu_cate_mon.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet));
                break;
            case 4:
                menu_cate_mar.setBackground(mActivity.getResources().getDrawable(R.drawable.sb_menu_violet));
                break;
        }
    }

    /**
     * Forwards to the activity only for a non-null, non-empty ID.
     */
    public void goPlaceDetail(String placeid, String placename){
        if(placeid != null && !placeid.equals("")){
            mActivity.goPlaceDetail(placeid, placename);
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or the fragment root when
     * nothing has focus, so a token is always available.
     */
    public void resignKeyboard(){
        View view = mActivity.getCurrentFocus();
        if (view == null) view = thisfragment;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Makes the menu visible, starts the backdrop fully transparent, then slides menu_box to
     * translationX 0 while fading the backdrop in.
     */
    public void menuOpen(){
        resignKeyboard();
        menu_view.setVisibility(View.VISIBLE);
        menu_bg.setAlpha(0f);
        ObjectAnimator animatorTransLeft = ObjectAnimator.ofFloat(menu_box, "translationX", 0 * Resources.getSystem().getDisplayMetrics().density);
        animatorTransLeft.setDuration(animation_duration);
        animatorTransLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animFad = ObjectAnimator.ofFloat(menu_bg, "alpha", 1f);
        animFad.setDuration(animation_duration);
        animFad.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorTransLeft.start();
        animFad.start();
        is_menu_on = true;
        mActivity.menu_is_on = true;
    }
    /**
     * Slides menu_box left and fades out the backdrop; menu_view becomes GONE only when the fade
     * ends, so the backdrop still catches taps during the animation. Called while already closed,
     * it replays the animations towards the same end values.
     */
    public void menuClose(){
        resignKeyboard();
        // The offset of 295 is scaled by the system display density: with density 2 it is -590 px.
        ObjectAnimator animatorTransLeft = ObjectAnimator.ofFloat(menu_box, "translationX", -295 * Resources.getSystem().getDisplayMetrics().density);
        animatorTransLeft.setDuration(animation_duration);
        animatorTransLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animFad = ObjectAnimator.ofFloat(menu_bg, "alpha", 0f);
        animFad.setDuration(animation_duration);
        animFad.setInterpolator(new AccelerateDecelerateInterpolator());
        animFad.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                menu_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorTransLeft.start();
        animFad.start();
        is_menu_on = false;
        mActivity.menu_is_on = false;
    }

    /**
     * Resolves a place ID through the Places details web call and recenters the map there. The
     * request goes through mActivity.apiCallAddQ as a JSON object with url, method, session_id and
     * empty params, and the reply arrives as a local broadcast whose action is "api_call_" plus
     * the session ID.
     */
    public void getPlaceIDLocation(String placeid){
        if(placeid != null && !placeid.equals("")){
            // The response language follows the stored deviceLanguage, defaulting to "en".
            String api_url = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + placeid  + "&key=" + mActivity.googleMapKey + "&language=" + settings.getString("deviceLanguage", "en");
            String apicall_id = mActivity.getSessionID();
            JSONObject apiObj = null;
            try {
                apiObj = new JSONObject("{}");
                apiObj.put("url", api_url);
                apiObj.put("method","GET");
                apiObj.put("session_id",apicall_id);
                apiObj.put("params", new JSONObject("{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only intents carrying a result string other than "{}" are parsed.
                    if (intent != null && intent.hasExtra("result")) {
                        String str = intent.getStringExtra("result");
                        if (str != null && !str.equals("{}")) {
                            try {
                                JSONObject returnObj = new JSONObject(str);
                                // The echoed request_obj carries the session ID, used to find,
                                // unregister and forget this receiver before the payload is
                                // handled, so a second broadcast on the same action is not
                                // processed.
                                JSONObject returnRObj = returnObj.getJSONObject("request_obj");
                                String session_id = returnRObj.getString("session_id");
                                String akey = "api_call_" + session_id;
                                BroadcastReceiver receiver = mActivity.local_broadcast_list.get(akey);
                                if (receiver != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                }
                                mActivity.local_broadcast_list.remove(akey);
                                // A missing status counts as FAIL and only "OK" continues. Details
                                // replies carry one "result" object, text-search replies a
                                // "results" array of which only the first entry is used.
                                String status = "FAIL";
                                if (returnObj.has("status")) {
                                    status = returnObj.getString("status");
                                }
                                if (status.equals("OK")) {
                                    JSONObject place = null;
                                    if (returnObj.has("result")) {
                                        place = returnObj.getJSONObject("result");
                                    } else if (returnObj.has("results")) {
                                        JSONArray places = returnObj.getJSONArray("results");
                                        if (places.length() > 0) {
                                            place = places.getJSONObject(0);
                                        }
                                    }
                                    if (place != null) {
                                        JSONObject geometry =  place.getJSONObject("geometry").getJSONObject("location");
                                        double the_lat = geometry.getDouble("lat");
                                        double the_lng = geometry.getDouble("lng");
                                        search_location.setLatitude(the_lat);
                                        search_location.setLongitude(the_lng);
                                        // The radius comes from the view before the camera moves;
                                        // newLatLng keeps the zoom, so the span after recentering
                                        // matches. Passing false keeps getPlaceList from refitting
                                        // the view.
                                        int the_radius = getCurrentMapRadius();
                                        getPlaceList(the_radius,false);
                                        CameraUpdate camera = CameraUpdateFactory.newLatLng(
                                                new LatLng(search_location.getLatitude(), search_location.getLongitude())
                                        );
                                        map.moveCamera(camera);
                                    }
                                }
                            } catch(Exception e){
                                // A parse error, missing geometry or unready map ends handling
                                // here with only a logged stack trace.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Same receiver bookkeeping as getPlaceList: the key is both the entry in
            // local_broadcast_list and the broadcast action.
            String api_call_react_key = "api_call_" + apicall_id;
            mActivity.local_broadcast_list.put(api_call_react_key, mReceiver);
            BroadcastReceiver api_call_receiver = mActivity.local_broadcast_list.get(api_call_react_key);
            if(api_call_receiver != null){
                LocalBroadcastManager.getInstance(context).registerReceiver(api_call_receiver, new IntentFilter(api_call_react_key));
            }
            mActivity.apiCallAddQ(apiObj);
        }
    }

    /**
     * Free-text counterpart of getPlaceIDLocation using the Places text search web call; reply
     * handling is the same and the first result wins. A null or empty query does nothing.
     */
    public void getTextSearchLocation(String textsearch){
        if(textsearch != null && !textsearch.equals("")){
            // Uri.encode escapes the query, so spaces, ampersands and non-ASCII text stay inside
            // the query parameter.
            String api_url = "https://maps.googleapis.com/maps/api/place/textsearch/json?query=" + Uri.encode(textsearch) + "&key=" + mActivity.googleMapKey + "&language=" + settings.getString("deviceLanguage", "en");
            String apicall_id = mActivity.getSessionID();
            JSONObject apiObj = null;
            try {
                apiObj = new JSONObject("{}");
                apiObj.put("url", api_url);
                apiObj.put("method","GET");
                apiObj.put("session_id",apicall_id);
                apiObj.put("params", new JSONObject("{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.hasExtra("result")) {
                        String str = intent.getStringExtra("result");
                        if (str != null && !str.equals("{}")) {
                            try {
                                JSONObject returnObj = new JSONObject(str);
                                JSONObject returnRObj = returnObj.getJSONObject("request_obj");
                                String session_id = returnRObj.getString("session_id");
                                String akey = "api_call_" + session_id;
                                BroadcastReceiver receiver = mActivity.local_broadcast_list.get(akey);
                                if (receiver != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                }
                                mActivity.local_broadcast_list.remove(akey);
                                String status = "FAIL";
                                if (returnObj.has("status")) {
                                    status = returnObj.getString("status");
                                }
                                if (status.equals("OK")) {
                                    JSONObject place = null;
                                    if (returnObj.has("result")) {
                                        place = returnObj.getJSONObject("result");
                                    } else if (returnObj.has("results")) {
                                        JSONArray places = returnObj.getJSONArray("results");
                                        if (places.length() > 0) {
                                            place = places.getJSONObject(0);
                                        }
                                    }
                                    if (place != null) {
                                        JSONObject geometry =  place.getJSONObject("geometry").getJSONObject("location");
                                        double the_lat = geometry.getDouble("lat");
                                        double the_lng = geometry.getDouble("lng");
                                        search_location.setLatitude(the_lat);
                                        search_location.setLongitude(the_lng);
                                        int the_radius = getCurrentMapRadius();
                                        getPlaceList(the_radius,false);
                                        CameraUpdate camera = CameraUpdateFactory.newLatLng(
                                                new LatLng(search_location.getLatitude(), search_location.getLongitude())
                                        );
                                        map.moveCamera(camera);
                                    }
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            String api_call_react_key = "api_call_" + apicall_id;
            mActivity.local_broadcast_list.put(api_call_react_key, mReceiver);
            BroadcastReceiver api_call_receiver = mActivity.local_broadcast_list.get(api_call_react_key);
            if(api_call_receiver != null){
                LocalBroadcastManager.getInstance(context).registerReceiver(api_call_receiver, new IntentFilter(api_call_react_key));
            }
            mActivity.apiCallAddQ(apiObj);

            // Logs each text search as an analytics event labelled with the raw query.
            mActivity.mTracker = mActivity.getDefaultTracker();
            mActivity.mTracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Map")
                            .setLabel(textsearch)
                            .build());

        }
    }

    /**
     * Fetches place suggestions biased to the visible map area and rebuilds the suggestion list
     * when the task succeeds. The map must be ready, since the projection is read first; failures
     * add no listener and leave the old list shown.
     */
    public void placeAutocomplete(String stxt){
        Log.d(DEBUGLABEL, "placeAutocomplete stxt = " + stxt);
        cbounds = map.getProjection().getVisibleRegion().latLngBounds;
        Task<AutocompletePredictionBufferResponse> results =
                mActivity.mGeoDataClient.getAutocompletePredictions(stxt, cbounds, 1, null);
        results.addOnSuccessListener(autocompletePredictions -> {
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // A fresh list for each result; earlier suggestions are not merged.
            hintlist = new ArrayList<>();
            if(iterator.hasNext()) {
                while (iterator.hasNext()) {
                    AutocompletePrediction prediction = iterator.next();
                    Bundle temp = new Bundle();
                    // getPrimaryText applies the given style to matched spans; this style draws
                    // nothing different, so toString yields the plain name.
                    String name = prediction.getPrimaryText(new CharacterStyle() {
                        @Override
                        public void updateDrawState(TextPaint textPaint) {

                        }
                    }).toString();
                    String pid = prediction.getPlaceId();
                    temp.putString("text", name);
                    temp.putString("place_id", pid);
                    hintlist.add(temp);
                }
            }

            // List height is min(count, maxhint) rows of 44 dp: 8 suggestions with maxhint 6 give
            // 264 dp, 3 give 132 dp. With no suggestions the list is hidden while hint_view keeps
            // its state.
            if(hintlist.size() > 0){
                int ic = hintlist.size();
                if(ic > maxhint) ic = maxhint;
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) tblHintList.getLayoutParams();
                layout.height = ic * mActivity.dpToPx(44);
                tblHintList.setLayoutParams(layout);

                // A new adapter over the new list, because the adapter set earlier still holds the
                // previous list object.
                RecyclerView.Adapter adp = new hintAdapter(hintlist);
                tblHintList.setAdapter(adp);
                tblHintList.setVisibility(View.VISIBLE);
            } else {
                tblHintList.setVisibility(View.GONE);
            }
            // Releases the prediction buffer once the data has been copied into Bundles; the
            // predictions must not be read after this.
            autocompletePredictions.release();

        });
    }

    /**
     * Suggestion rows, one hintcell layout per Bundle; tapping a row fills the search box and
     * remembers its place ID for the search button.
     */
    public class hintAdapter extends RecyclerView.Adapter<hintAdapter.MyViewHolder> {

        ArrayList<Bundle> mDataset;

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout mView;
            MyViewHolder(LinearLayout v) {
                super(v);
                mView = v;
            }
        }

        hintAdapter(ArrayList<Bundle> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type, so holders are reused freely.
            return 0;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.hintcell, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Reads the fragment's hintlist while getItemCount uses mDataset; they are the same
            // list because placeAutocomplete creates the list and passes it to the new adapter
            // together, and any change must keep them matched.
            final Bundle data = hintlist.get(position);

            LinearLayout cell = holder.mView.findViewById(R.id.hcell_box);
            TextView cell_name = holder.mView.findViewById(R.id.name);

            String name = data.getString("text");
            String pid = data.getString("place_id");

            cell_name.setText(name);

            cell.setOnClickListener(view -> {
                // sel_hint_txt is set before setText, so the watcher sees matching text and
                // neither clears the place ID nor starts another query.
                sel_hint_txt = name;
                search_tb.setText(name);
                // This ID is what makes the search button use the details call instead of text
                // search.
                if(pid != null){
                    sel_hint_placeid = pid;
                }
                if(hinton){
                    hintClose();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    /**
     * Only visibility and the flag change; the list keeps the rows from the last query.
     */
    public void hintOpen(){
        hint_view.setVisibility(View.VISIBLE);
        hinton = true;
    }
    /**
     * Also drops focus from the search box, which fires the focus listener when the box had focus.
     */
    public void hintClose(){
        hint_view.setVisibility(View.GONE);
        hinton = false;
        search_tb.clearFocus();
    }


    /**
     * The country code stays "" when there is no location, no address or an exception, and is null
     * for an address without one. Each of those cases starts at the fallback coordinates.
     */
    public void currentOrBangkok(){
        // Start at the device location only when it is inside Thailand, otherwise at Bangkok
        mActivity.getCurrentLocation();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String countryCode = "";
        try {
            if (mActivity.current_location != null) {
                // Reverse-geocodes at most one address; Geocoder can block on the network and
                // throws on failure, which the catch below logs.
                List<Address> addresses = geocoder.getFromLocation(mActivity.current_location.getLatitude(), mActivity.current_location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    countryCode = addresses.get(0).getCountryCode();
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        // Constant-first equals also handles a null country code, sending it to the fallback
        // branch.
        if(!"TH".equals(countryCode)){
            search_location = new Location("current_location");
            search_location.setLatitude(13.755934);
            search_location.setLongitude(100.5009577);
        } else {
            // Asks again before adopting the location. search_location then refers to the
            // activity's own Location object, so later setLatitude calls on search_location change
            // that object too.
            mActivity.getCurrentLocation();
            if(mActivity.current_location != null){
                search_location = mActivity.current_location;
            } else {
                search_location = new Location("current_location");
                search_location.setLatitude(13.755934);
                search_location.setLongitude(100.5009577);
            }
        }
        startLocation();
    }

    /**
     * Saves the start coordinates in clat and clng, moves the camera there at zoom 11 if the map
     * is ready, and loads places within 10000 m with bound fitting on.
     */
    public void startLocation(){
        if(search_location != null){
            clat = search_location.getLatitude();
            clng = search_location.getLongitude();
            camera = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(search_location.getLatitude(), search_location.getLongitude()), 11);
            // Before onMapReady the map is null; onMapReady then moves to search_location on its
            // own.
            if(map != null){
                map.moveCamera(camera);
            }
            getPlaceList(10000,true);
        }
    }

    /**
     * Stores the map, wires its listeners and centers at zoom 11 on search_location, which is the
     * onCreateView default or the start point if startLocation already ran.
     */
    @Override
    public void onMapReady(GoogleMap mmap) {

        map = mmap;
        // The built-in my-location button is off; myloc_but and goMyLoc take its place.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnCameraIdleListener(this);
        // The device-location layer is turned on only when both fine and coarse location are
        // granted.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        camera = CameraUpdateFactory.newLatLngZoom(
                new LatLng(search_location.getLatitude(), search_location.getLongitude()), 11);
        map.moveCamera(camera);
    }

    /**
     * Marker tags are indexes into gmarkers_data set by getPlaceList, and a marker without a tag
     * is ignored. The previous selection gets its normal icon back (tcr_pin when authorize is 1,
     * else norm_pin), the tapped one gets sel_pin and the description box opens; a failure
     * restoring the old icon is logged and the new selection still goes ahead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        int the_tag = -1;
        if(marker.getTag() != null) {
            the_tag = (int) marker.getTag();
        }
        if(the_tag != -1) {
            if(sel_marker != -1){
                try {
                    Marker m = gmarkers.get(sel_marker);
                    JSONObject mdata = gmarkers_data.getJSONObject(sel_marker);
                    int tc_chk = mdata.getInt("authorize");
                    if(tc_chk == 1){
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tcr_pin));
                    } else {
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.norm_pin));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            JSONObject place = null;
            try {
                place = gmarkers_data.getJSONObject(the_tag);
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.sel_pin));
                displaySelPin(the_tag);
                sel_marker = the_tag;
                sel_placeid = place.getString("place_id");
                sel_place_name = place.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning false lets the map run its default marker handling after this, such as moving
        // the camera to the marker.
        return false;
    }

    /**
     * A tap on empty map clears any selection: restores the icon, collapses the description box
     * and resets sel_marker, while sel_placeid keeps its last value.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if(sel_marker != -1){
            Marker m = gmarkers.get(sel_marker);
            try {
                JSONObject mdata = gmarkers_data.getJSONObject(sel_marker);
                int tc_chk = mdata.getInt("authorize");
                if(tc_chk == 1){
                    m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tcr_pin));
                } else {
                    m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.norm_pin));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            displaySelPin(-1);
            sel_marker = -1;
        }
    }
    /**
     * Caches the visible bounds after each camera move for the autocomplete bias.
     */
    @Override
    public void onCameraIdle() {
        if(map != null) cbounds = map.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Fills and expands the description box for a gmarkers_data index, or collapses it for -1. The
     * height animates from its current value to 100 dp or 0 with the default animator duration, so
     * a repeated call starts from wherever the last one stopped.
     */
    public void displaySelPin(int position){
        if(position != -1) {
            try {
                mActivity.getCurrentLocation();
                JSONObject data = gmarkers_data.getJSONObject(position);
                desc_box_name.setText(data.getString("name"));
                search_location = new Location("current_location");
                Location tloc = new Location(data.getString("name"));
                tloc.setLatitude(data.getDouble("lat"));
                tloc.setLongitude(data.getDouble("lng"));

                double distance = 0;
                // Distance in meters from the device, 0 when no location is known, formatted by
                // mActivity.distFromMeter.
                if(mActivity.current_location != null) distance = mActivity.current_location.distanceTo(tloc);

                desc_box_dist.setText(mActivity.distFromMeter(distance));

                // 100 dp scaled by the system density: density 3 gives 300 px.
                ValueAnimator anim = ValueAnimator.ofInt(desc_box.getHeight(),
                        (int) (100 * Resources.getSystem().getDisplayMetrics().density));

                anim.addUpdateListener(valueAnimator -> {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) desc_box.getLayoutParams();
                    layoutParams.height = val;
                    desc_box.setLayoutParams(layoutParams);
                });

                anim.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ValueAnimator anim = ValueAnimator.ofInt(desc_box.getHeight(),0);

            anim.addUpdateListener(valueAnimator -> {
                int val = (Integer) valueAnimator.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) desc_box.getLayoutParams();
                layoutParams.height = val;
                desc_box.setLayoutParams(layoutParams);
            });

            anim.start();
        }
    }

    /**
     * Half of the larger visible span in meters. The north-south span is measured between the two
     * edge latitudes on longitude 0, the east-west span between the edge longitudes on the
     * equator. A view 0.2 degrees tall and 0.1 wide gives about 22,200 m and 11,100 m, so the
     * radius is about 11,100.
     */
    public int getCurrentMapRadius(){
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        Location loc1 = new Location("loc1");
        loc1.setLatitude(ne.latitude);
        loc1.setLongitude(0);
        Location loc2 = new Location("loc2");
        loc2.setLatitude(sw.latitude);
        loc2.setLongitude(0);
        float ns_meters = loc1.distanceTo(loc2);

        loc1 = new Location("loc1");
        loc1.setLatitude(0);
        loc1.setLongitude(ne.longitude);
        loc2 = new Location("loc2");
        loc2.setLatitude(0);
        loc2.setLongitude(sw.longitude);

        float ew_meters = loc1.distanceTo(loc2);

        int the_radius = (int) Math.round(ns_meters / 2);

        if(ew_meters > ns_meters){
            the_radius = (int) Math.round(ew_meters / 2);
        }

        return the_radius;
    }

    /**
     * Reloads places around the current camera center within the visible radius, without refitting
     * the camera; the map must be ready.
     */
    public void doRefresh(){
        search_location = new Location("search_location");
        search_location.setLatitude(map.getCameraPosition().target.latitude);
        search_location.setLongitude(map.getCameraPosition().target.longitude);
        int the_radius = getCurrentMapRadius();
        getPlaceList(the_radius, false);
    }

    /**
     * Posts a list_place request to the app server and, on a successful reply, replaces every
     * marker. Does nothing while search_location is null.
     */
    public void getPlaceList(int radius, Boolean is_move_bound){
        if(search_location != null){
            String apicall_id = mActivity.getSessionID();
            JSONObject temp = null;
            try {
                temp = new JSONObject("{}");
                // The location goes as "lat,lng", radius in meters, lang from settings and cate
                // from the selected menu category.
                temp.put("url", mActivity.api_base_url + "/api/location");
                temp.put("method","POST");
                temp.put("session_id",apicall_id);
                // is_move_bound travels in the request object and is read back from request_obj in
                // the reply, so each reply uses the flag of its own request even when several are
                // in flight.
                temp.put("is_move_bound",is_move_bound);
                JSONObject pObj = new JSONObject("{}");
                pObj.put("action","list_place");
                pObj.put("location", search_location.getLatitude() + "," + search_location.getLongitude());
                pObj.put("radius", radius);
                pObj.put("lang", settings.getString("deviceLanguage", "en"));
                pObj.put("cate",sel_cate);
                temp.put("params",pObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.hasExtra("result")) {
                        String str = intent.getStringExtra("result");
                        if (str != null && !str.equals("{}")) {
                            try {
                                JSONObject returnObj = new JSONObject(str);
                                JSONObject returnRObj = returnObj.getJSONObject("request_obj");
                                String session_id = returnRObj.getString("session_id");
                                String akey = "api_call_" + session_id;
                                BroadcastReceiver receiver = mActivity.local_broadcast_list.get(akey);
                                if (receiver != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                                }
                                mActivity.local_broadcast_list.remove(akey);

                                // The server signals success with a boolean "result"; a missing
                                // key counts as failure and leaves the map untouched.
                                Boolean result = false;
                                if (returnObj.has("result")) {
                                    result = returnObj.getBoolean("result");
                                }
                                if (result) {
                                    if (returnObj.has("items")) {
                                        mActivity.getCurrentLocation();
                                        JSONArray items = returnObj.getJSONArray("items");
                                        Boolean is_move_bound = returnRObj.getBoolean("is_move_bound");
                                        // Clears every marker, including a selected one, before
                                        // rebuilding both parallel lists from scratch.
                                        map.clear();
                                        gmarkers = new ArrayList<Marker>();
                                        gmarkers_data = new JSONArray();
                                        // First pass adds "distance" (meters from the device, 0 if
                                        // unknown) and "distance_text" to each item object itself,
                                        // so the sorted copies below carry them.
                                        for (int i = 0; i < items.length(); i++) {
                                            final JSONObject place = items.getJSONObject(i);
                                            double lat = place.getDouble("lat");
                                            double lng = place.getDouble("lng");
                                            String name = place.getString("name");
                                            Location loc = new Location(name);
                                            loc.setLatitude(lat);
                                            loc.setLongitude(lng);
                                            double loc_distance = 0;
                                            if(mActivity.current_location != null) loc_distance = loc.distanceTo(mActivity.current_location);
                                            place.put("distance", loc_distance);
                                            String loc_dText = mActivity.distFromMeter(loc_distance);
                                            place.put("distance_text", loc_dText);
                                        }
                                        ArrayList<JSONObject> aItems = new ArrayList<JSONObject>();
                                        for (int i = 0; i < items.length(); i++) {
                                            try {
                                                JSONObject place = items.getJSONObject(i);
                                                aItems.add(place);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Nearest first; getInt truncates the stored double, so
                                        // 12.9 m and 12.1 m compare equal, and a missing distance
                                        // also compares as equal.
                                        Collections.sort(aItems, (o1, o2) -> {
                                            try {
                                                int d1 = o1.getInt("distance");
                                                int d2 = o2.getInt("distance");
                                                return d1 - d2;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return 0;
                                        });
                                        // Reset before the loop because an old index no longer
                                        // matches the new list.
                                        sel_marker = -1;
                                        for (JSONObject place : aItems) {
                                            double lat = place.getDouble("lat");
                                            double lng = place.getDouble("lng");
                                            int crt = place.getInt("authorize");
                                            // Authorized places (authorize 1) get tcr_pin and
                                            // others norm_pin, looked up by resource name.
                                            String pname = "norm_pin";
                                            if (crt == 1) pname = "tcr_pin";
                                            // The index equals the current list size, so the tag,
                                            // the gmarkers position, the gmarkers_data position
                                            // and the item's "index" all agree.
                                            int ic = gmarkers.size();
                                            place.put("index", ic);
                                            int resourceId = mActivity.getResources().getIdentifier(pname, "drawable", mActivity.getPackageName());
                                            Marker m = map.addMarker(
                                                    new MarkerOptions().position(
                                                            new LatLng(lat, lng)
                                                    ).title("").icon(BitmapDescriptorFactory.fromResource(resourceId))
                                            );
                                            m.setTag(ic);
                                            gmarkers.add(ic, m);
                                            gmarkers_data.put(ic, place);
                                            // The first item whose place_id matches the chosen
                                            // suggestion is preselected, so the description box
                                            // opens for the place just searched.
                                            if (sel_marker == -1) {
                                                if (place.getString("place_id").equals(sel_hint_placeid)) {
                                                    sel_marker = ic;
                                                    sel_placeid = place.getString("place_id");
                                                    sel_place_name = place.getString("name");
                                                }
                                            }
                                        }
                                        // With no match sel_marker is -1 and this collapses the
                                        // box.
                                        displaySelPin(sel_marker);
                                        // Only startLocation's initial load asks for bound
                                        // fitting.
                                        if (is_move_bound && gmarkers_data.length() > 0) {
                                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                            for (int i = 0; i < gmarkers_data.length(); i++) {
                                                try {
                                                    JSONObject place = gmarkers_data.getJSONObject(i);
                                                    double lat = place.getDouble("lat");
                                                    double lng = place.getDouble("lng");
                                                    boundsBuilder.include(new LatLng(lat, lng));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            gbounds = boundsBuilder.build();

                                            CameraUpdate camera;
                                            // One place re-centers at the saved start coordinates
                                            // at zoom 11 instead of fitting a zero-size box; two
                                            // or more fit all markers with 32 px padding.
                                            if (gmarkers_data.length() > 0) {
                                                if (gmarkers_data.length() == 1) {
                                                    camera = CameraUpdateFactory.newLatLngZoom(new LatLng(clat, clng), 11);
                                                } else {
                                                    camera = CameraUpdateFactory.newLatLngBounds(gbounds, 32);
                                                }
                                            } else {
                                                camera = CameraUpdateFactory.newLatLngZoom(new LatLng(clat, clng), 11);
                                            }
                                            map.moveCamera(camera);
                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                // An item missing lat, lng, name, authorize or place_id stops
                                // processing at that point, and the markers added before it stay
                                // on the map.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // The key is both the map key in local_broadcast_list and the broadcast action. The
            // receiver is registered before the call is queued, so a reply cannot arrive with no
            // listener. It unregisters itself using the session_id echoed in request_obj; after a
            // "{}" result the activity drops it.
            String api_call_react_key = "api_call_" + apicall_id;
            mActivity.local_broadcast_list.put(api_call_react_key, mReceiver);
            BroadcastReceiver api_call_receiver = mActivity.local_broadcast_list.get(api_call_react_key);
            if(api_call_receiver != null){
                LocalBroadcastManager.getInstance(context).registerReceiver(api_call_receiver, new IntentFilter(api_call_react_key));
            }
            mActivity.apiCallAddQ(temp);
        }
    }

}
