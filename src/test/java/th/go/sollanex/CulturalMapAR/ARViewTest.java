/*
 * Robolectric tests of the AR screen that reach it as a user would: the app starts with a GPS fix
 * and a rotation sensor, the map's AR button is pressed, and ARView is built from the intent that
 * press started. face turns a heading and a roll into a rotation-vector event. turnTo recomputes
 * where every box belongs from the place's true bearing, the device pitch and the overlaps between
 * boxes, then compares that with the layout margins. The other tests check that box taps hand off
 * to a place detail and that the camera preview opens only after the camera permission and closes
 * on pause.
 */
package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Applies the camera shadow to every test in this class.
 */
@Config(shadows = ARViewTest.SessionOnCallersLooper.class)
public class ARViewTest extends AppTest {

    /** Robolectric's camera posts to the given handler only; a null one means the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class SessionOnCallersLooper extends ShadowCameraDeviceImpl {
        /**
         * Keeps the shadow's behaviour and only fills in a missing handler.
         */
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** About 1 km south of the Democracy Monument, which lies just east of north. */
    static final double LAT = 13.7477, LNG = 100.5002;
    /**
     * Set by openFromMap; face sends its events as this sensor, so face works only after
     * openFromMap.
     */
    Sensor rotation;

    /** The map's AR button, with the device in Bangkok; the AR screen is started as Android would. */
    ActivityController<ARView> openFromMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // Enabled and given a fix before start, so the app finds this position when it first asks.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before ARView starts, so ARView finds a rotation-vector sensor to listen to.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        start();
        MainView main = top();
        // The button passes on the map's markers, so the test waits until there are some.
        waitFor(() -> main.gmarkers.size() > 0);
        main.ar_but.performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ARView.class, intent).setup();
    }

    /** A phone held upright, its camera facing the azimuth, turned by roll about the screen's normal. */
    void face(ARView ar, double azimuth, double roll) {
        // p and r are half-angles, as quaternions use; c is cos 45° = sin 45°, the half-angle of
        // the 90° tilt that stands the phone up. a is in w, x, y, z order; with azimuth 0 it is a
        // plain 90° turn about east, which points the back camera north.
        double p = Math.toRadians(-azimuth) / 2, r = Math.toRadians(roll) / 2, c = Math.sqrt(0.5);
        // q = z(-azimuth) * x(90°) * z(roll)
        double[] a = {Math.cos(p) * c, Math.cos(p) * c, Math.sin(p) * c, Math.sin(p) * c};
        // Multiplies a on the right by z(roll), a turn about the screen's normal.
        double[] q = {a[0] * Math.cos(r) - a[3] * Math.sin(r), a[1] * Math.cos(r) + a[2] * Math.sin(r),
                a[2] * Math.cos(r) - a[1] * Math.sin(r), a[3] * Math.cos(r) + a[0] * Math.sin(r)};
        // The sensor takes x, y, z and then w, so q's w goes last.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(1)
                .setValues(new float[]{(float) q[1], (float) q[2], (float) q[3], (float) q[0]}).build();
        SensorManager sm = (SensorManager) ar.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(event);
    }

    static double bearing(JSONObject place) throws Exception {
        // bearingTo gives the initial bearing in degrees east of true north, between -180 and 180.
        Location here = new Location("");
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        Location there = new Location("");
        there.setLatitude(place.getDouble("lat"));
        there.setLongitude(place.getDouble("lng"));
        return here.bearingTo(there);
    }

    static double wrap(double d) {
        // One step into -180..180: 350 gives -10 and -200 gives 160; inputs must lie within ±540.
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    @Test
    public void boxesFollowBearingPitchAndRollAndStack() throws Exception {
        ARView ar = openFromMap().get();
        // One box per marker.
        assertEquals(ar.gmarkers_data.length(), ar.ar_view_pool.getChildCount());
        // Looks for the first marker with photos, whose box should load an image.
        int shown = 0;
        while (ar.gmarkers_data.getJSONObject(shown).getJSONArray("photos").length() == 0) shown++;
        FrameLayout box = (FrameLayout) ar.ar_view_pool.findViewWithTag(shown);
        assertEquals(ar.gmarkers_data.getJSONObject(shown).getString("name"), ((TextView) box.getChildAt(2)).getText().toString());
        assertEquals(ar.gmarkers_data.getJSONObject(shown).getString("distance_text"), ((TextView) box.getChildAt(3)).getText().toString());
        // Before any sensor event, the box sits at its starting margin.
        assertEquals(ar.dpToPx(-145), ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin);
        // The photo loads asynchronously.
        waitFor(() -> ((ImageView) box.getChildAt(1)).getDrawable() != null);

        // Index of the monument, which should land right of centre when facing 350°.
        int north = 0;
        while (!ar.gmarkers_data.getJSONObject(north).getString("place_id").equals("bkk_democracy_monument")) north++;
        double[] x = turnTo(ar, 350);
        // Upright gives zero pitch; the 12° roll comes back in magnitude, and the pool is
        // counter-rotated by it to keep boxes level.
        assertEquals(0, ar.dev_pitch, 0.5);
        assertEquals(12, Math.abs(ar.dev_roll), 0.5);
        assertEquals(-(float) ar.dev_roll, ar.ar_view_pool.getRotation(), 0.01);
        // Positive means right of centre; under 1.5 * dv_h means within reach of placement.
        assertTrue(x[north] > 0 && x[north] < 1.5 * ar.dv_h);
        Thread.sleep(60);
        turnTo(ar, 45);
        // The counters add up over both turns: at least one box was out of reach and at least one
        // was stacked.
        assertTrue(farOff > 0 && stacked > 0);
    }

    /**
     * Fields, so both turnTo calls count into them over the whole test.
     */
    int farOff, stacked;

    /** Turns the phone and checks every box: placed from its true bearing, lifted per overlap, or left. */
    double[] turnTo(ARView ar, double facing) throws Exception {
        // The test treats facing as the magnetic heading; adding the local declination gives the
        // true heading that bearings are measured against.
        double trueNorth = facing + new GeomagneticField((float) LAT, (float) LNG, 0, System.currentTimeMillis()).getDeclination();
        int n = ar.gmarkers_data.length();
        int[] before = new int[n];
        // Margins before the turn, kept to show that out-of-reach boxes are left where they were.
        for (int i = 0; i < n; i++) before[i] = ((RelativeLayout.LayoutParams) ar.ar_view_pool.findViewWithTag(i).getLayoutParams()).leftMargin;
        face(ar, facing, 12);
        double[] x = new double[n];
        // dv_h / 30 pixels per degree: with dv_h 1200 that is 40 px, so a place at 5° while facing
        // -10° true lands at 15 * 40 = 600.
        for (int i = 0; i < n; i++) x[i] = wrap(bearing(ar.gmarkers_data.getJSONObject(i)) - wrap(trueNorth)) * ar.dv_h / 30;
        for (int i = 0; i < n; i++) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ar.ar_view_pool.findViewWithTag(i).getLayoutParams();
            // From 1.5 * dv_h, which is 45° off centre, a box is not moved.
            if (Math.abs(x[i]) >= 1.5 * ar.dv_h) {
                assertEquals(before[i], lp.leftMargin);
                farOff++;
                continue;
            }
            int lifted = 0;
            // Each later marker closer than a box width horizontally lifts this box by one
            // stack_step.
            for (int j = i + 1; j < n; j++) if (Math.abs(x[i] - x[j]) < ar.box_w) lifted++;
            if (lifted > 0) stacked++;
            // Allows 0.3° of bearing plus one pixel of rounding.
            assertEquals(x[i], lp.leftMargin, 0.3 * ar.dv_h / 30 + 1);
            // Vertical centre, minus the pitch at the same pixels per degree, minus the lift.
            assertEquals(ar.dv_h / 2 - ar.dev_pitch * ar.dv_h / 30 - lifted * ar.stack_step, lp.topMargin, 1.5);
        }
        return x;
    }

    @Test
    public void aBoxTapFromTheMapOpensThePlaceAndCloseCloses() throws Exception {
        ActivityController<ARView> controller = openFromMap();
        ARView ar = controller.get();
        // The second box's place, whose tap should open its detail.
        String id = ar.gmarkers_data.getJSONObject(1).getString("place_id");
        ar.ar_view_pool.findViewWithTag(1).performClick();
        assertTrue(ar.isFinishing());
        // A tap from the map finishes AR, and the main activity now shows that place.
        assertEquals(id, ((PlaceDetailView) top()).this_placeid);

        // The same markers, as if opened from a place detail.
        Intent fromDetail = new Intent(activity, ARView.class).putExtra("data",
                new JSONObject().put("gmarkers", ar.gmarkers_data).put("open_from", "place_detail").toString());
        ARView second = Robolectric.buildActivity(ARView.class, fromDetail).setup().get();
        // From a detail a tap only closes AR: the top screen is still box 1's place, not box 0's.
        second.ar_view_pool.findViewWithTag(0).performClick();
        assertTrue(second.isFinishing());
        assertEquals(id, ((PlaceDetailView) top()).this_placeid);
        ARView third = Robolectric.buildActivity(ARView.class, fromDetail).setup().get();
        // The close button finishes AR too.
        third.ar_close_but.performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void theCameraPreviewOpensOnceCameraPermissionIsGrantedAndClosesOnPause() throws Exception {
        // One camera with a single 640x480 output size.
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowChars = Shadow.extract(chars);
        shadowChars.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf(cm).addCamera("0", chars);
        // No markers and no origin, so only the camera path runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ARView.class).putExtra("data", "{\"gmarkers\":[],\"open_from\":\"\"}");
        ActivityController<ARView> controller = Robolectric.buildActivity(ARView.class, intent).create().start();
        ARView ar = controller.get();
        // The surface exists before resume, so the preview can start as soon as the camera opens.
        ar.textureView.setSurfaceTexture(new SurfaceTexture(false));
        // Storage is granted but the camera is not, so resume must ask for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.resume();
        assertEquals(Manifest.permission.CAMERA, shadowOf(ar).getLastRequestedPermission().requestedPermissions[0]);
        // Runs pending work; still no device without the permission.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ar.cameraDevice);
        // Pause and resume again after granting, as when coming back from the permission dialog.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.resume();
        // The session is created through the shadow, on the test's looper.
        waitFor(() -> ar.cameraCaptureSessions != null);
        assertNotNull(ar.cameraDevice);
        // The preview size comes from the stream configuration map.
        assertEquals(640, ar.imageDimension.getWidth());

        controller.pause();
        // Pausing closes the device.
        assertNull(ar.cameraDevice);
        controller.resume();
        // Resuming opens it again.
        waitFor(() -> ar.cameraDevice != null);
    }
}
