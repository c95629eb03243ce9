package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server once, then the app as a person would: MainActivity, then its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            try {
                server = new StubServer(8089, new File("stubs/server/data.json"), new File("target/stub-reports"));
                server.start();
            } catch (BindException e) {
                // The README's server is already running.
            }
        }
        // A new application each test: the support library's per-process singletons start anew too.
        for (String[] single : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"android.support.v4.content.FileProvider", "sCache"}}) {
            Field field = Class.forName(single[0]).getDeclaredField(single[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
            else field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets the calls still queued answer, so no reply reaches the next test. */
    @After
    public void settle() throws Exception {
        MainActivity.apiQueue.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.config_rcate.length() > 0);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // The permission asks of the start.
        }
        return activity;
    }

    /** Runs the main looper, with real time for the server and Picasso, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** A layout pass, as the screen gets before any reply can come. */
    void layout() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(activity.win_w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.win_h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, activity.win_w, activity.win_h);
    }

    /** Opens a place's detail screen and waits until its rows are laid out. */
    PlaceDetailView openPlace(String placeId, String name) {
        activity.goPlaceDetail(placeId, name);
        PlaceDetailView detail = top();
        waitFor(() -> detail.pdlist.length() > 0);
        layout();
        return detail;
    }

    /** Holds the calls queued from now on until the latch counts down. */
    static CountDownLatch holdQueue() {
        CountDownLatch gate = new CountDownLatch(1);
        MainActivity.apiQueue.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        // The new screen's calls wait until it has been laid out once, as on a device.
        CountDownLatch gate = holdQueue();
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
            layout();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            gate.countDown();
        }
        java.util.List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return (T) all.get(all.size() - 1);
    }
}
