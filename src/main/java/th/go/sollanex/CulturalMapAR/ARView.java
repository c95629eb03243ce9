/*
 * Shows a live camera preview on a TextureView and overlays a box for each place passed in the
 * launching intent's "data" JSON. The box's horizontal offset comes from the angle between the
 * device heading and the bearing to the place, and its vertical offset from the device pitch.
 * Rotation-vector events set the azimuth, pitch and roll, location fixes add magnetic declination,
 * and updateBearing throttles changes before calPlacePos moves the boxes that addARPlaces built
 * once in onCreate. onResume starts the camera thread, camera, sensors and location updates, and
 * onPause stops them again. Tapping a box may send a local broadcast and then closes the activity.
 */
package th.go.sollanex.CulturalMapAR;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor and location callbacks are registered without a handler or looper, so they arrive on the
 * main thread and may change views directly.
 */
public class ARView extends Activity implements SensorEventListener,LocationListener {

    /**
     * updateBearing calls this with the bearing in degrees whenever a change passes its throttle
     * and a listener is set.
     */
    public interface ChangeEventListener {
        void onBearingChanged(double bearing);
    }
    String DEBUGLABEL = "ARView";

    public Context context;
    TextureView textureView;
    CameraCaptureSession cameraCaptureSessions;
    CameraDevice cameraDevice;
    Handler mBackgroundHandler;
    HandlerThread mBackgroundThread;
    Size imageDimension;
    RelativeLayout ar_view_pool;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    ImageView ar_close_but;
    public SharedPreferences settings;

    /**
     * Each entry's array index becomes the tag of its box view. calPlacePos needs name, lat and
     * lng from each entry, and getPlaceBox reads name, place_id, distance_text and photos. The
     * array stays empty when the intent has no "data" or its "gmarkers" cannot be read.
     */
    JSONArray gmarkers_data = new JSONArray();
    /**
     * Only the value "main_view" makes a tapped box send the place-detail broadcast.
     */
    String open_from = "";
    String cameraId;

    private Location mLocation;
    private LocationManager mLocationManager;
    private Sensor mSensor,mSensorAccelerometer,mSensorMagneticField;
    private SensorManager mSensorManager;
    private ChangeEventListener mChangeEventListener;
    /**
     * Each rotation-vector azimuth is added here, in radians, into a window of the last 10
     * readings.
     */
    private AverageAngle mAzimuthRadians;
    /**
     * NaN means "not known yet": updateBearing does nothing until mAzimuth is set, and a NaN
     * mLastBearing lets the first change through without the difference test.
     */
    private double mLastBearing = Double.NaN;
    private double mBearing = Double.NaN;
    private double mAzimuth = Double.NaN;
    /**
     * Set in onCreate to 0.5 degrees and 50 ms. The start value of -1 for mLastChangeDispatchedAt
     * makes the first time check pass.
     */
    private double mMinDiffForEvent;
    private double mThrottleTime;
    private long mLastChangeDispatchedAt = -1;
    CaptureRequest.Builder captureRequestBuilder;
    /**
     * These hold copies of the latest accelerometer and magnetometer readings, three values each.
     */
    private float[] mValuesAccelerometer;
    private float[] mValuesMagneticField;
    /**
     * These buffers are allocated once in onCreate and reused for every rotation event, so each
     * event fills them instead of allocating new arrays.
     */
    float[] mRotationMatrixFromVector;
    float[] mRotationMatrix,orientationVals;

    /**
     * Field initialisers run before onCreate, so these use the system display density instead of
     * the activity's resources. At density 3.0, box_w = 435 px and stack_step = 96 px.
     */
    int box_w = dpToPx(145);
    int stack_step = dpToPx(32);
    /**
     * Degrees from the latest rotation event. Pitch sets the vertical base line in calPlacePos,
     * and roll counter-rotates the marker pool.
     */
    double dev_pitch,dev_roll;
    /**
     * Pixel size of the default display, read once in onCreate. dv_h is also the angular scale,
     * with 30 degrees mapped to dv_h pixels.
     */
    float dv_w,dv_h;

    private String googleMapKey = "YOUR_GOOGLE_MAPS_API_KEY";

    // Opens the camera as soon as the preview surface is ready
    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    @Override
    public void onLocationChanged(Location location) {
        // Storing the fix first lets updateBearing apply the declination for the new position
        // straight away.
        mLocation = location;
        updateBearing();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
 
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait so that the width and height read below, which are never read again,
        // keep matching the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.ar_view);

        context = getApplicationContext();
        settings = getSharedPreferences("Uset",MODE_PRIVATE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        dv_w = metrics.widthPixels;
        dv_h = metrics.heightPixels;

        // The extra must be a JSON object with "gmarkers" and "open_from". If "open_from" is
        // missing, the markers already read are kept and open_from stays "".
        if(getIntent().hasExtra("data")){
            try {
                JSONObject obj = new JSONObject(getIntent().getStringExtra("data"));
                gmarkers_data = obj.getJSONArray("gmarkers");
                open_from = obj.getString("open_from");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        textureView = findViewById(R.id.textureView);
        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(textureListener);
        ar_view_pool = findViewById(R.id.ar_view_pool);

        ar_close_but = findViewById(R.id.ar_close_but);
        ar_close_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if(mSensorManager != null){
            // Only rotation-vector events set the orientation and move the markers; the other two
            // sensors just have their values copied.
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        else{
            Log.d(DEBUGLABEL,"Not support ROTATION_VECTOR");
        }
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mLocationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mRotationMatrixFromVector = new float[9];
        mRotationMatrix = new float[9];
        orientationVals = new float[3];

        mValuesAccelerometer = new float[3];
        mValuesMagneticField = new float[3];

        mMinDiffForEvent = 0.5d;
        mThrottleTime = 50d;
        // The window holds 10 readings; the average is built from sines and cosines so that angles
        // near ±π do not cancel out.
        mAzimuthRadians = new AverageAngle(10);

        // Width and height both become the screen height, which makes the pool a square wider than
        // the portrait screen.
        RelativeLayout.LayoutParams ar_pool_layout = (RelativeLayout.LayoutParams) ar_view_pool.getLayoutParams();
        ar_pool_layout.width = (int) dv_h;
        ar_pool_layout.height = (int) dv_h;
        ar_view_pool.setLayoutParams(ar_pool_layout);

        // Marker views are built only here; later updates just change their margins.
        addARPlaces();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(DEBUGLABEL,"onResume");
        // A new thread is needed on every resume because onPause joins the old one and clears it.
        startBackgroundThread();

        // When the surface already exists, for example after a pause, the listener will not fire
        // again, so the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }

        mSensorManager.registerListener(this,mSensor,SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this,mSensorAccelerometer,SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this,mSensorMagneticField,SensorManager.SENSOR_DELAY_UI);

        // getProviders(true) returns only enabled providers. Updates are requested from every
        // enabled provider among GPS, passive and network, with no minimum time and a 100 m
        // minimum distance.
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                // The stored location is seeded from the first provider that has a cached fix. A
                // null result leaves mLocation null, so the next provider gets a try.
                if (mLocation == null) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocation = mLocationManager.getLastKnownLocation(provider);
                    }
                }
                mLocationManager.requestLocationUpdates(provider, 0L, 100.0F, ARView.this);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e(DEBUGLABEL,"onPause");
        // Closing the device also ends its capture session; onResume opens the camera again.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // The thread is stopped after the camera is closed, because the repeating preview request
        // was given this thread's handler.
        stopBackgroundThread();
        super.onPause();
        // Removing all listeners stops sensor and location callbacks from moving views while the
        // activity is not visible.
        mSensorManager.unregisterListener(this,mSensor);
        mSensorManager.unregisterListener(this,mSensorAccelerometer);
        mSensorManager.unregisterListener(this, mSensorMagneticField);
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // Remapping X and Z treats the phone as held upright with the camera pointing
                // ahead, so the azimuth is the direction the camera faces. getOrientation then
                // gives azimuth, pitch and roll in radians, with the azimuth in -π..π; for
                // example, -1.5708 rad becomes -90 degrees, which is west.
                SensorManager.getRotationMatrixFromVector( mRotationMatrixFromVector , event.values);
                SensorManager.remapCoordinateSystem(mRotationMatrixFromVector, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);
                SensorManager.getOrientation(mRotationMatrix,orientationVals);

                mAzimuthRadians.add(orientationVals[0]);
                mAzimuth = Math.toDegrees(orientationVals[0]);
                dev_pitch = Math.toDegrees(orientationVals[1]);
                dev_roll = Math.toDegrees(orientationVals[2]);

                // dev_roll holds element 2 of getOrientation, the roll about the remapped axis.
                // Counter-rotating the pool keeps markers level with the horizon.
                ar_view_pool.setRotation(-1 * (float) dev_roll);
                updateBearing();
             break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                // The values are copied because the system may reuse a SensorEvent and its values
                // array after the callback returns.
                System.arraycopy(event.values, 0, mValuesMagneticField, 0, 3);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mValuesAccelerometer, 0, 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Uses the system density and truncates the result; for example, 145 dp at density 2.625 gives
     * 380.6, which becomes 380 px.
     */
    public int dpToPx(int dp){
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Dispatch a bearing change only if it differs from the last one by at least mMinDiffForEvent.
     * Also throttle the updates with a second threshold (mThrottleTime).
     */
    private void updateBearing() {
        // Nothing happens until the first rotation-vector event has set the azimuth.
        if (Double.isNaN(mAzimuth)) return;

        // Without a fix the magnetic azimuth is used as it is, with no declination correction.
        if(mLocation == null){
            Log.d(DEBUGLABEL,"Location is NULL bearing is not true north!");
            mBearing = mAzimuth;
        }else{
            mBearing = getBearingForLocation(mLocation);
        }

        // Example: last dispatch at t=1000 ms, now t=1040 gives 40, which is not over 50, so the
        // update is skipped however much the bearing moved. At t=1060 a change of 0.3 degrees is
        // skipped and 0.6 is dispatched. mLastBearing changes only on dispatch, so small drifts
        // add up until they reach 0.5.
        if (System.currentTimeMillis() - mLastChangeDispatchedAt > mThrottleTime
                && (Double.isNaN(mLastBearing)
                || Math.abs(mLastBearing - mBearing) >= mMinDiffForEvent)) {
            mLastBearing = mBearing;
            if (mChangeEventListener != null) {
                mChangeEventListener.onBearingChanged(mBearing);
            }
            // Markers are moved only on a dispatched change, so at most about once every 50 ms.
            this.calPlacePos();
            mLastChangeDispatchedAt = System.currentTimeMillis();
        }
    }

    /**
     * Adds the local declination, east positive, to the magnetic azimuth to give a true-north
     * bearing. Example: azimuth 10 and declination -1.2 give 8.8. The sum can fall just outside
     * -180..180, which calPlacePos wraps.
     */
    private double getBearingForLocation(Location location) {

        return mAzimuth + getGeomagneticField(location).getDeclination();
    }

    /**
     * A new field model is built on every call from the fix's latitude, longitude and altitude and
     * the current time.
     */
    private GeomagneticField getGeomagneticField(Location location) {
        return new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(),
                System.currentTimeMillis());
    }

    /**
     * @return The initial bearing in degrees (-180..180, 0 = north) from the current
     * location to the given location, or 0 when the current location is unknown.
     */
    public double getBearingTo(Location location) {
        if (mLocation == null)
            return 0d;

        double lat1 = Math.toRadians(mLocation.getLatitude());
        double lon1 = Math.toRadians(mLocation.getLongitude());
        double lat2 = Math.toRadians(location.getLatitude());
        double lon2 = Math.toRadians(location.getLongitude());

        // Initial great-circle bearing. Example: from (0,0) to (0,1), y = sin(1°) and x = 0, so
        // atan2 gives 90 degrees, which is east.
        double y = Math.sin(lon2-lon1) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * The first pass turns each marker's angle off the heading into a pixel x offset, in array
     * order. The second pass works out each y offset with stacking and applies both as margins to
     * the view tagged with that index.
     */
    public void calPlacePos(){

        JSONArray arr_ar_items = new JSONArray();
        // Pitch is negated so the base line moves the opposite way to the raw pitch value.
        double pitch = dev_pitch*-1d;
        int g_size = this.gmarkers_data.length();
        try{
            for(int i = 0;i<g_size;i++) {
                JSONObject obj = this.gmarkers_data.getJSONObject(i);

                String obj_name = obj.getString("name");
                double obj_lat = obj.getDouble("lat");
                double obj_lng = obj.getDouble("lng");
                Location obj_location = new Location(obj_name);
                obj_location.setLatitude(obj_lat);
                obj_location.setLongitude(obj_lng);
                double place_bearing = this.getBearingTo(obj_location);
                // Brings the -180..180 result of getBearingTo into 0..360.
                if (place_bearing < 0) {
                    place_bearing += 360;
                } else if (place_bearing > 360) {
                    place_bearing -= 360;
                }

                // mBearing can be a little outside -180..180 after the declination is added, and
                // one ±360 step brings it back into range.
                double bearing = this.mBearing;
                if (bearing < 0) {
                    bearing += 360;
                } else if (bearing > 360) {
                    bearing -= 360;
                }
                // Wraps to -180..180 so the shorter way round is used. Example: place 10 and
                // heading 350 give -340, which becomes +20; place 350 and heading 10 give -20,
                // which is kept.
                double difference = place_bearing-bearing;
                if (difference < -180) {
                    difference = difference + 360;
                } else if (difference > 180) {
                    difference = difference - 360;
                }
                // 30 degrees equals dv_h pixels. With dv_h = 1920, a place 15 degrees to the right
                // gets x = 960.
                arr_ar_items.put(difference*dv_h/30);
            }

            // Example: dv_h = 1920 and dev_pitch = -6 give pitch 6, so top = 960 + 6 × 64 = 1344.
            double top = dv_h/2d+(pitch*(dv_h/30d));
            for(int i = g_size-1;i>=0;i--) {
                double dist_x = arr_ar_items.getDouble(i);
                // Shift up for every later item that overlaps horizontally
                double place_top = top;
                // Each later marker whose x lies within one box width (box_w) either side lifts
                // this marker by stack_step. The last marker stays on the base line, and earlier
                // overlapping ones stack above it.
                for (int j = g_size-1; j > i; j--) {
                    // Example with box_w 435 and stack_step 96: markers 0 and 1 at x 100 and 300
                    // overlap, so marker 1 stays at top and marker 0 moves up to top - 96. The
                    // bounds are strict, so x values exactly box_w apart do not stack.
                    double dist_c = arr_ar_items.getDouble(j);
                    if (dist_x > (dist_c - box_w) && dist_x < (dist_c + box_w)) {
                        place_top = place_top - stack_step;
                    }
                }
                // The tag is the boxed index set by addARPlaces. A marker whose box was not added
                // finds nothing here and is skipped.
                FrameLayout txt_place = (FrameLayout) ar_view_pool.findViewWithTag(i);
                if(txt_place != null){
                    // 1.5 × dv_h is 45 degrees on the angle scale. Boxes outside this range in
                    // either direction keep their old margins instead of being moved.
                    if(dist_x>-1.5*dv_h && dist_x<1.5*dv_h
                    && place_top>-1.5*dv_h && place_top<1.5*dv_h){
                        // The view was given FrameLayout params, but adding it to the
                        // RelativeLayout pool converts them, which is why this cast matches.
                        RelativeLayout.LayoutParams txt_place_layout = (RelativeLayout.LayoutParams) txt_place.getLayoutParams();
                        txt_place_layout.topMargin = (int)place_top;
                        txt_place_layout.leftMargin = (int)dist_x;
                        txt_place.setLayoutParams(txt_place_layout);
                    }

                }
            }
        }catch (JSONException e){
            // A missing name, lat or lng aborts the whole pass, so no marker moves on that call.
            e.printStackTrace();
        }
    }

    /**
     * Fields are read in order, so the first missing key leaves that field and every later one as
     * an empty string; a missing "index" leaves all of them empty. An empty photos array leaves
     * only the photo blank.
     */
    public FrameLayout getPlaceBox(JSONObject obj,int tag){
        String place_photo_ref = "",name = "",place_id = "",distance_text = "";
        try {
            obj.getInt("index");
            name = obj.getString("name");
            place_id = obj.getString("place_id");
            distance_text = obj.getString("distance_text");
            JSONArray photos = obj.getJSONArray("photos");
            if(photos!=null && photos.length()>0){
                JSONObject photo_data = photos.getJSONObject(0);
                place_photo_ref = photo_data.getString("photo_reference");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        FrameLayout txt_place = new FrameLayout(this);

        // The box is box_w by 185 dp. Its start margins place it fully above and left of the
        // pool's origin, so it stays out of view until calPlacePos gives it real margins.
        FrameLayout.LayoutParams txt_place_layout = new FrameLayout.LayoutParams(box_w, dpToPx(185));
        txt_place_layout.topMargin = dpToPx(-185);
        txt_place_layout.leftMargin = -box_w;
        txt_place_layout.gravity = Gravity.CENTER_HORIZONTAL;
        txt_place.setLayoutParams(txt_place_layout);
        txt_place.setClipChildren(true);
        txt_place.setClipToPadding(true);

        ImageView place_box = new ImageView(this);
        LinearLayout.LayoutParams place_box_layout = new LinearLayout.LayoutParams(box_w, dpToPx(185));
        place_box.setLayoutParams(place_box_layout);
        place_box.setAdjustViewBounds(false);
        place_box.setClipToOutline(true);
        place_box.setImageResource(R.drawable.arobj_bg);
        txt_place.addView(place_box);

        // The photo is a 118 dp square set 32 dp down and 13 dp in, inside the background image.
        int photo_size = dpToPx(118);
        ImageView place_photo = new ImageView(this);
        LinearLayout.LayoutParams place_photo_layout = new LinearLayout.LayoutParams(photo_size,photo_size);
        place_photo_layout.topMargin = dpToPx(32);
        place_photo_layout.leftMargin = dpToPx(13);
        place_photo.setLayoutParams(place_photo_layout);
        place_photo.setAdjustViewBounds(false);
        place_photo.setClipToOutline(true);
        // With no photo reference the photo view stays empty. Otherwise Picasso loads the image
        // asynchronously, center-cropped to photo_size pixels on each side.
        if(place_photo_ref != null && !place_photo_ref.equals("")){

            String photos_url = "https://maps.googleapis.com/maps/api/place/photo?photoreference="+place_photo_ref+"&sensor=false&maxheight="+photo_size+"&maxwidth="+photo_size+"&key="+this.googleMapKey;
            Picasso.get().load(photos_url).centerCrop().resize(photo_size,photo_size).into(place_photo);
        }
        txt_place.addView(place_photo);

        TextView place_name = new TextView(this);
        // The name line sits 14 dp from the top and the distance line at 154 dp; both are 111 dp
        // wide, 14 dp tall and centred.
        LinearLayout.LayoutParams place_name_layout = new LinearLayout.LayoutParams(dpToPx(111),dpToPx(14));
        place_name_layout.leftMargin = dpToPx(17);
        place_name_layout.topMargin = dpToPx(14);
        place_name.setLayoutParams(place_name_layout);
        place_name.setSingleLine(false);
        place_name.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        place_name.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        if(name!=null){
            place_name.setText(name);
        }
        txt_place.addView(place_name);

        TextView place_distances = new TextView(this);
        LinearLayout.LayoutParams place_distances_layout = new LinearLayout.LayoutParams(dpToPx(111),dpToPx(14));
        place_distances_layout.leftMargin = dpToPx(17);
        place_distances_layout.topMargin = dpToPx(154);
        place_distances.setLayoutParams(place_distances_layout);
        place_distances.setSingleLine(false);
        place_distances.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        place_distances.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        place_distances.setTextColor(Color.RED);
        if(distance_text!=null){
            place_distances.setText(distance_text);
        }
        txt_place.addView(place_distances);

        // These final copies exist because the click listener captures them, and place_id and name
        // are reassigned inside the try block, so they are not effectively final.
        final String place_id2 = place_id;
        final String name2 = name;
        txt_place.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The broadcast needs a non-empty place_id and open_from of "main_view", and
                // LocalBroadcastManager delivers it only inside this app's process. The activity
                // closes on every tap either way.
                if(place_id2 != null && !place_id2.equals("") && open_from.equals("main_view")){
                    Intent intent= new Intent("goPlaceDetail");
                    intent.putExtra("name",name2);
                    intent.putExtra("place_id", place_id2);
                    LocalBroadcastManager.getInstance(ARView.this.context).sendBroadcast(intent);
                }
                finish();
            }
        });

        // This tag must match the index calPlacePos uses in findViewWithTag.
        txt_place.setTag(tag);

        return txt_place;
    }

    /**
     * Clears the pool first so a repeat call does not add duplicate boxes. A bad entry is skipped,
     * leaving its index without a view while later entries keep their own indexes.
     */
    public void addARPlaces(){

        this.ar_view_pool.removeAllViews();
        for(int i =0;i<this.gmarkers_data.length();i++){

            try {
                FrameLayout txt_place = this.getPlaceBox(this.gmarkers_data.getJSONObject(i),i);
                this.ar_view_pool.addView(txt_place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The handler from this thread is passed to setRepeatingRequest in updatePreview.
     */
    protected void startBackgroundThread(){
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets queued messages finish and join waits for the thread to end. If the join is
     * interrupted, both fields stay set.
     */
    protected void stopBackgroundThread(){
        mBackgroundThread.quitSafely();
        try{
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }
    protected void createCameraPreview(){

        try{
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // The buffer size must be set before the Surface is made so the preview frames come in
            // the chosen output size.
            surfaceTexture.setDefaultBufferSize(imageDimension.getWidth(),imageDimension.getHeight());
            Surface surface = new Surface(surfaceTexture);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);

            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // onPause may have closed and cleared the device while the session was being
                    // set up, and in that case no preview starts.
                    if(cameraDevice == null) return;
                    cameraCaptureSessions = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.d(DEBUGLABEL,"Configuration change");
                }
            },null);

        }catch(CameraAccessException e){
            e.printStackTrace();
        }
    }

    private void openCamera(){
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Log.e(DEBUGLABEL,"is camera open");
        try{
            // Uses the first camera ID the manager lists and the first output size it offers for
            // SurfaceTexture.
            cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            imageDimension = map.getOutputSizes(SurfaceTexture.class)[0];

            // Without camera permission it only asks and returns. The next onResume with an
            // available surface calls openCamera again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                return;
            }

            // With a null handler the state callbacks run on the calling thread's looper. On
            // disconnect or error the device is closed and cleared so onPause does not close it
            // twice.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Log.e(DEBUGLABEL,"onOpened");
                    cameraDevice = camera;
                    createCameraPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            },null);
        }catch(CameraAccessException e){
            e.printStackTrace();
        }
        Log.e(DEBUGLABEL,"openCamera X");
    }

    protected void updatePreview(){
        if(cameraDevice == null){
            Log.e(DEBUGLABEL,"updatePreview error, return");
        }
        // Automatic mode leaves exposure, focus and white balance to the camera.
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        try{
            // The repeating request keeps sending frames to the TextureView surface until the
            // session ends when the device is closed.
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(),null,mBackgroundHandler);
        }catch(CameraAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Averages angles in radians with a fixed-size ring buffer.
     */
    public class AverageAngle{
        private double[] mValues;
        private double mAverageValue = Double.NaN;
        private int mNumberOfFrames,mCurrentIndex;
        private boolean mIsFull;

        public AverageAngle(int numberOfFrames) {
            mNumberOfFrames = numberOfFrames;
            mCurrentIndex = 0;
            mValues = new double[numberOfFrames];
        }
        public void add(double value) {
            mValues[mCurrentIndex] = value;
            // After the last slot is written the index wraps to 0, and from then on the buffer
            // counts as full.
            if(mCurrentIndex == (mNumberOfFrames-1)){
                mCurrentIndex = 0;
                mIsFull = true;
            }else{
                mCurrentIndex++;
            }
            updateAverageValue();
        }
        public double getAverage() {
            return mAverageValue;
        }

        private void updateAverageValue() {
            int n = mNumberOfFrames;
            if(!mIsFull){
                n = mCurrentIndex + 1;
            }
            if(n == 1){
                mAverageValue = mValues[0];
                return;
            }
            // Summing sines and cosines, then taking atan2, gives the circular mean. Example: 3.1
            // and -3.1 have sines that cancel and cosines near -1 each, so the result is π, not
            // the 0 a plain average would give.
            double sumCos = 0.0d,sumSin = 0.0d;
            for(int i=0;i<n;i++){
                double d = mValues[i];
                sumSin += Math.sin(d);
                sumCos += Math.cos(d);
            }
            mAverageValue = Math.atan2(sumSin,sumCos);
        }
    }
}
