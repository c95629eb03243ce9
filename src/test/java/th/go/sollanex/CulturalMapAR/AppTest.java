package th.go.sollanex.CulturalMapAR;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.config_rcate.length() > 0);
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

    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        activity.getSupportFragmentManager().executePendingTransactions();
        java.util.List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return (T) all.get(all.size() - 1);
    }
}
