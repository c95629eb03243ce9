/*
 * Hosts the app's screens as fragments stacked in one container and holds the state they share:
 * language, endpoint bases, last location, server configuration, unread-news flags, favourites and
 * the signed-in email, several of them persisted in the "Uset" preferences. Server calls run on
 * one background queue, and each reply is broadcast locally under an action built from a per-call
 * id. callApi pairs that broadcast with a receiver that handles one reply, while postApi leaves
 * listening to its caller. onCreate restores stored state, shows the first screen and then starts
 * the config and news-badge calls. Camera and gallery pictures for reports are turned into app
 * files and announced with their size on "report_img_result".
 */
package th.go.sollanex.CulturalMapAR;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Places;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start and host: every screen is a fragment on its back stack, and every server call
 * goes through apiCallAddQ, whose reply comes back as the local broadcast "api_call_" + session id.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Prefix that toPlacesBase swaps for places_base_url; the match is a plain
     * character-for-character prefix test, scheme included.
     */
    static final String PLACES_WEB = "https://maps.googleapis.com";
    /**
     * Each code serves both as a permission request code and as an activity request code, so
     * onRequestPermissionsResult and onActivityResult tell camera and gallery apart by them.
     */
    static final int REQUEST_CAMERA = 11, REQUEST_GALLERY = 12;

    public Tracker mTracker;
    public GeoDataClient mGeoDataClient;
    public String googleMapKey = DeveloperKey.DEVELOPER_KEY;
    /**
     * Read from string resources in onCreate; every path given to postApi is appended to
     * api_base_url.
     */
    public String api_base_url, api_base_img, places_base_url;
    public int win_w, win_h;
    /**
     * While true, the back key sends "close_menu" instead of popping a screen.
     */
    public Boolean menu_is_on = false;
    /**
     * Action name to receiver for calls made through callApi, so a failed call's receiver can
     * still be found and unregistered by apiCallAddQ.
     */
    public HashMap<String, BroadcastReceiver> local_broadcast_list = new HashMap<>();
    /**
     * Newest last-known fix seen so far; null until getCurrentLocation finds one.
     */
    public Location current_location;
    /**
     * Language code in use, seeded from the stored setting or the device; it also goes with the
     * news request and sets the date format's locale.
     */
    public String oldlang;
    public JSONObject config_atrpv = new JSONObject();
    public JSONArray config_rcate = new JSONArray();
    /**
     * News id to 0 (unread) or 1 (read), persisted as JSON under "unread_news"; unread_news_count
     * holds the number of 0 entries.
     */
    public JSONObject unread_news = new JSONObject();
    public int unread_news_count = 0;
    public JSONArray favlist = new JSONArray();
    public String login_email = "";
    public SharedPreferences settings;

    /** One queue for the app's server calls, sent one after another off the main thread. */
    static final ExecutorService apiQueue = Executors.newSingleThreadExecutor();
    /**
     * Where the camera app is told to write; kept in a field because onActivityResult needs the
     * path after the camera returns.
     */
    File camera_file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are opened first because the stored language, email, favourites and news
        // flags are all read from them.
        settings = getSharedPreferences("Uset", MODE_PRIVATE);
        // Any device language other than Thai falls back to English.
        String device_lang = Locale.getDefault().getLanguage().equals("th") ? "th" : "en";
        oldlang = settings.getString("deviceLanguage", device_lang);
        // The locale is set before setContentView, so the first screen inflates in the stored
        // language.
        applyLocale(oldlang);

        api_base_url = getString(R.string.api_base_url);
        api_base_img = getString(R.string.api_base_img);
        places_base_url = getString(R.string.places_base_url);
        mGeoDataClient = Places.getGeoDataClient(this);
        // Installs the photo URL rewrite before any screen can load an image.
        setPicasso(getApplicationContext(), places_base_url);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        win_w = metrics.widthPixels;
        win_h = metrics.heightPixels;

        login_email = settings.getString("login_email", "");
        favlist = favoritesFrom(settings.getString("favorite", "[]"));
        try {
            // A corrupt stored value leaves the empty object, so the badge count starts at zero.
            unread_news = new JSONObject(settings.getString("unread_news", "{}"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Counted from the stored flags right away, so the badge has a number before the news call
        // answers.
        countUnreadNews();

        setContentView(R.layout.activity_main);
        // After a re-creation the fragment manager restores the stack itself; adding MainView
        // again would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new MainView()).commit();
        }

        // Registered for the whole life of the activity and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(place_receiver, new IntentFilter("goPlaceDetail"));

        // Request code 1 is neither REQUEST_CAMERA nor REQUEST_GALLERY, so
        // onRequestPermissionsResult takes no action on this answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        // Both calls go onto the single-thread apiQueue in this order, so the config reply is
        // broadcast before the news reply.
        loadConfig();
        loadNewsBadge();
    }

    /** Picasso's photo requests for the Places web service go to the base the settings name. */
    static void setPicasso(Context context, String places_base) {
        try {
            // The transformer runs for each request: with base B, a URL starting with the Places
            // prefix becomes B followed by the rest of its path and query, and any other URL loads
            // as it is.
            Picasso.setSingletonInstance(new Picasso.Builder(context)
                    .requestTransformer(request -> request.uri == null ? request
                            : request.buildUpon().setUri(Uri.parse(toPlacesBase(request.uri.toString(), places_base))).build())
                    .build());
        } catch (IllegalStateException e) {
            // Set once per process; later activities share it.
        }
    }

    /** A Places web service URL, sent to the base the settings name; any other URL as it is. */
    static String toPlacesBase(String url, String places_base) {
        return url.startsWith(PLACES_WEB) ? places_base + url.substring(PLACES_WEB.length()) : url;
    }

    /** ARView's box taps, when it was opened from the map. */
    final BroadcastReceiver place_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras "place_id" and "name" become the arguments of a new PlaceDetailView
            // pushed on the stack.
            goPlaceDetail(intent.getStringExtra("place_id"), intent.getStringExtra("name"));
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(place_receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The menu handles "close_menu" itself; the stack stays as it is until the menu is shut.
        if (menu_is_on) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("close_menu"));
        } else {
            super.onBackPressed();
        }
    }

    // ---- navigation: each screen goes on top of the last one, on the back stack ----

    void go(Fragment fragment, Bundle args) {
        // Arguments are set before the commit; a null Bundle leaves the fragment with no
        // arguments.
        fragment.setArguments(args);
        // Uses add rather than replace, so earlier screens stay in the container beneath, and the
        // back-stack entry lets the back key pop just this one.
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    public void goNewsList() {
        go(new NewsListView(), null);
    }

    public void goNewsDetails(int nid) {
        Bundle args = new Bundle();
        args.putInt("nid", nid);
        go(new NewsDetailsView(), args);
    }

    public void goFavList() {
        go(new FavoriteListView(), null);
    }

    public void goAuthorizeList() {
        go(new AuthorizeList(), null);
    }

    public void goReport(String name, String address) {
        Bundle args = new Bundle();
        args.putString("sloc_name", name);
        args.putString("sloc_address", address);
        go(new ReportView(), args);
    }

    public void goSettings() {
        go(new SettingsView(), null);
    }

    public void goAbout() {
        go(new AboutPage(), null);
    }

    public void goTOS() {
        go(new TermOfService(), null);
    }

    public void goPlaceDetail(String place_id, String name) {
        Bundle args = new Bundle();
        args.putString("place_id", place_id);
        args.putString("place_name", name);
        go(new PlaceDetailView(), args);
    }

    // ---- helpers the screens share ----

    public int dpToPx(int dp) {
        // Truncates toward zero: at density 2.625, 10 dp gives 26.25 and returns 26; negatives
        // work the same way, so -145 dp gives -380.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    synchronized public Tracker getDefaultTracker() {
        // Created on the first call only; synchronized so two threads cannot make two trackers.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-CULTURAL-MAP-AR");
        }
        return mTracker;
    }

    public String getSessionID() {
        // A fresh random id on every call; callers use it to name the "api_call_" action of a
        // single request.
        return UUID.randomUUID().toString();
    }

    public String distFromMeter(double meter) {
        // Under a kilometre, whole metres (850.4 gives "850 m"); from 1000 up, kilometres with one
        // decimal (1234 gives "1.2 km"); Locale.US keeps the decimal point a dot.
        if (meter < 1000) return Math.round(meter) + " m";
        return String.format(Locale.US, "%.1f km", meter / 1000);
    }

    public Date dateFromString(String date) {
        try {
            // Expects year-month-day, a space, then 24-hour time; text that fails to parse, or
            // null, yields null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public String getLocaleDateTimeString(Date date) {
        // The null from dateFromString becomes an empty string; otherwise the date is long and the
        // time short, in oldlang's conventions.
        if (date == null) return "";
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, new Locale(oldlang)).format(date);
    }

    public void getCurrentLocation() {
        // With neither location permission the method returns quietly, and current_location keeps
        // its earlier value.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked; the newest fix by time wins, even against one kept
        // from an earlier call.
        for (String provider : lm.getProviders(true)) {
            Location loc = lm.getLastKnownLocation(provider);
            if (loc != null && (current_location == null || loc.getTime() > current_location.getTime())) {
                current_location = loc;
            }
        }
    }

    // ---- language ----

    void applyLocale(String lang) {
        // Copies the current configuration so that only the locale changes.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void setLang(String lang) {
        // Field, stored setting and resources are all updated before "change_lang" goes out, so
        // receivers that redraw text read the new language.
        oldlang = lang;
        settings.edit().putString("deviceLanguage", lang).apply();
        applyLocale(lang);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("change_lang"));
    }

    // ---- server calls ----

    /**
     * Queues req = {url, method, session_id, params}. A POST sends params as form fields, as a
     * multipart form when a value names an existing file, which is then uploaded. The reply JSON,
     * with "request_obj" set to req, goes out as "api_call_" + session_id; any failure sends "{}".
     * A "{}" names no session, so its receivers cannot find themselves in local_broadcast_list; the
     * one under that action is dropped here once it has run.
     */
    public void apiCallAddQ(JSONObject req) {
        // The single-thread queue runs calls strictly one at a time, so a slow upload delays every
        // call queued after it.
        apiQueue.execute(() -> {
            String result = "{}";
            try {
                // Throws if the connection fails or the reply is not a JSON object; either way the
                // broadcast carries "{}".
                JSONObject reply = new JSONObject(apiCall(req));
                // A success always gains request_obj, so a result text of "{}" can only mean
                // failure.
                reply.put("request_obj", req);
                result = reply.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("api_call_" + req.optString("session_id"));
            intent.putExtra("result", result);
            // Sent from the worker thread; LocalBroadcastManager delivers it to receivers on the
            // main thread.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Posting to the UI thread keeps local_broadcast_list, a plain HashMap, touched from
            // the main thread alone.
            if (result.equals("{}")) runOnUiThread(() -> {
                BroadcastReceiver receiver = local_broadcast_list.remove(intent.getAction());
                if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            });
        });
    }

    /**
     * Sends one request and returns the reply body as UTF-8 text; apiCallAddQ calls it on the
     * queue thread.
     */
    String apiCall(JSONObject req) throws Exception {
        String url = req.getString("url");
        // Places web URLs are redirected to places_base_url here as well as in Picasso.
        HttpURLConnection con = (HttpURLConnection) new URL(toPlacesBase(url, places_base_url)).openConnection();
        // A method other than POST sends no body, so params are not sent and the request goes out
        // as the connection's default GET.
        JSONObject params = req.optJSONObject("params");
        if (req.optString("method").equals("POST")) {
            con.setDoOutput(true);
            boolean multipart = false;
            // One value naming an existing file switches the whole body to multipart.
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                if (new File(params.optString(it.next())).isFile()) multipart = true;
            }
            // A new random boundary per request, so file bytes are unlikely to contain it.
            String boundary = "----cmar" + UUID.randomUUID();
            con.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");
            try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
                StringBuilder form = new StringBuilder();
                for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = params.optString(key);
                    File file = new File(value);
                    // Example: {"a":"x y","b":"1&2"} builds a=x+y&b=1%262, which is written once
                    // after the loop.
                    if (!multipart) {
                        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    } else if (file.isFile()) {
                        // Each file becomes a part carrying its file name and a generic binary
                        // type, its bytes streamed straight from disk.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName()
                                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        copy(new FileInputStream(file), out);
                        out.write("\r\n".getBytes("UTF-8"));
                    } else {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
                    }
                }
                // Multipart ends with the closing boundary; a plain form is written here in one
                // piece.
                out.write((multipart ? "--" + boundary + "--\r\n" : form.toString()).getBytes("UTF-8"));
            }
        }
        // The output is closed by now; getInputStream throws for error statuses, which apiCallAddQ
        // turns into "{}".
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(con.getInputStream(), body);
        return body.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes the input but leaves the output open for the caller.
        try (InputStream src = in) {
            byte[] buf = new byte[8192];
            // Stops when read reports end of stream with -1.
            for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    /** Queues a POST to api_base_url + path; the reply comes back on "api_call_" + session_id. */
    void postApi(String path, String session_id, JSONObject params) {
        // Nothing listens here: the caller must register for "api_call_" + session_id before
        // calling, as callApi does, or the reply goes unheard.
        try {
            JSONObject req = new JSONObject();
            req.put("url", api_base_url + path);
            req.put("method", "POST");
            req.put("session_id", session_id);
            req.put("params", params);
            apiCallAddQ(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Registers a one-reply receiver for session_id and queues the POST. */
    void callApi(String path, JSONObject params, OnReply onReply) {
        // A new id per call, so concurrent calls to the same path get separate receivers.
        String session_id = getSessionID();
        String key = "api_call_" + session_id;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first delivery, so each receiver handles one reply.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                local_broadcast_list.remove(key);
                try {
                    JSONObject reply = new JSONObject(intent.getStringExtra("result"));
                    // onReply runs only when the reply's "result" is true; a failure's "{}" reads
                    // as false and is dropped, and anything onReply throws is caught below.
                    if (reply.optBoolean("result")) onReply.run(reply);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered before queueing, so a receiver is already in place when the reply is
        // broadcast.
        local_broadcast_list.put(key, receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(key));
        postApi(path, session_id, params);
    }

    interface OnReply {
        /**
         * Declared to throw so callbacks can use getJSONObject and the like without their own try.
         */
        void run(JSONObject reply) throws Exception;
    }

    /** Provinces (config_atrpv) and report categories (config_rcate). */
    void loadConfig() {
        try {
            // On failure config_atrpv and config_rcate keep their earlier values, empty at start.
            callApi("/api/config", new JSONObject().put("action", "get_config"), reply -> {
                config_atrpv = reply.getJSONObject("atrpv");
                config_rcate = reply.getJSONArray("rcate");
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Each news item on page 1 that has not been seen yet is kept as unread (0). */
    void loadNewsBadge() {
        try {
            // Only page 1 is checked, in the current language.
            callApi("/api/news", new JSONObject().put("action", "list_news").put("page", 1).put("lang", oldlang), reply -> {
                JSONArray items = reply.getJSONArray("results");
                for (int i = 0; i < items.length(); i++) {
                    String nid = items.getJSONObject(i).getString("nid");
                    // Existing flags are kept, so a read item stays read: {"5":1} plus items 5 and
                    // 7 gives {"5":1,"7":0}, a count of 1.
                    if (!unread_news.has(nid)) unread_news.put(nid, 0);
                }
                saveUnreadNews();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doReadNews(int nid) {
        try {
            // The string key matches those loadNewsBadge writes; an id not yet known is added as
            // already read.
            unread_news.put("" + nid, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveUnreadNews();
    }

    void countUnreadNews() {
        unread_news_count = 0;
        for (Iterator<String> it = unread_news.keys(); it.hasNext(); ) {
            // Example: {"5":1,"7":0,"9":0} gives 2.
            if (unread_news.optInt(it.next()) == 0) unread_news_count++;
        }
    }

    void saveUnreadNews() {
        // Stored, then recounted, then "news_badge" is sent, so listeners read the fresh count.
        settings.edit().putString("unread_news", unread_news.toString()).apply();
        countUnreadNews();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("news_badge"));
    }

    // ---- sign-in and favourites ----

    /** "favorite" holds either the array or a reply object with "favorites". */
    static JSONArray favoritesFrom(String stored) {
        try {
            // Examples: "[1,2]" gives [1,2]; "{"favorites":[3]}" gives [3]; text that fails to
            // parse, or an object without the key, gives an empty array.
            if (stored.trim().startsWith("{")) return new JSONObject(stored).getJSONArray("favorites");
            return new JSONArray(stored);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void loginFB(String session_id) {
        // Both providers finish in signedIn with the email and the caller's session id.
        LoginManager.getInstance().logIn(this, email -> signedIn(email, session_id));
    }

    public void loginGoogle(String session_id) {
        GoogleSignIn.signIn(this, email -> signedIn(email, session_id));
    }

    void signedIn(String email, String session_id) {
        login_email = email;
        settings.edit().putString("login_email", email).apply();
        // Uses the same action name as a server reply, but the intent carries only "session_id",
        // not "result".
        Intent intent = new Intent("api_call_" + session_id);
        intent.putExtra("session_id", session_id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void logout() {
        login_email = "";
        favlist = new JSONArray();
        // Unread-news flags and the language survive a logout.
        settings.edit().remove("login_email").remove("favorite").apply();
    }

    public void loadFavorite(String session_id) {
        try {
            // The reply arrives on "api_call_" + session_id, for which the caller registers.
            postApi("/api/favorite", session_id, new JSONObject().put("action", "list_favorite").put("email", login_email));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveFavorite(String session_id) {
        try {
            // The list goes as one JSON text field, since form values are strings.
            postApi("/api/favorite", session_id, new JSONObject().put("action", "save_favorite")
                    .put("email", login_email).put("favorites", favlist.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- report picture ----

    public void getImageFromCamera() {
        // Without the permission it only asks; onRequestPermissionsResult calls back here once the
        // permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        camera_file = newPictureFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A content URI from the app's file provider, plus the write grant, lets the camera app
        // write into app storage.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "th.go.sollanex.CulturalMapAR.provider", camera_file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void getImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result comes from a cancelled request, so the length is checked before reading.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getImageFromCamera();
        }
    }

    File newPictureFile() {
        // A millisecond timestamp keeps file names distinct between pictures.
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "report_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick does nothing.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            File picture = camera_file;
            // A picked image is copied into an app file so the report has a real path, which
            // apiCall then uploads as a file part.
            if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                picture = newPictureFile();
                try (OutputStream out = new FileOutputStream(picture)) {
                    copy(getContentResolver().openInputStream(data.getData()), out);
                }
            } else if (requestCode != REQUEST_CAMERA) {
                // Also reached by a gallery result without data, which stops here too.
                return;
            }
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the header is read, so the size is known without decoding the pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picture.getAbsolutePath(), size);
            Bundle img = new Bundle();
            img.putString("img_path", picture.getAbsolutePath());
            img.putInt("img_w", size.outWidth);
            img.putInt("img_h", size.outHeight);
            // Path, width and height travel together in one bundle.
            Intent intent = new Intent("report_img_result");
            intent.putExtra("report_img", img);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
