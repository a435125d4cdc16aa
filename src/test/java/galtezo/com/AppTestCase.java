/*
 * Base for the Robolectric tests of MainActivity. Before each test it starts a MockWebServer and
 * points the JVM HTTP proxy at it, so any plain-HTTP request the app makes reaches that server,
 * whatever host it names. It also creates the download folder on emulated storage and resets
 * FileProvider's static cache. After each test it clears GreenDaoUtil's session and closes its
 * database, removes the proxy settings and stops the server. Helpers grant storage, start the
 * activity, queue version replies, and run the main looper until a condition holds.
 */
package galtezo.com;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import galtezo.com.greendao.DaoSession;
import galtezo.com.utils.GreenDaoUtil;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the API (http://api.example/) is a MockWebServer that the app
 * reaches through the JVM's standard proxy settings, the device has its download/ folder, and
 * the app's statics start as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The page MainActivity is expected to load; tests compare the loaded URL and cookies against
     * it.
     */
    static final String M_URL = "http://pro-app.sample-host.example";
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * A new server per test instance; replies are served in the order they are enqueued.
     */
    final MockWebServer server = new MockWebServer();
    File downloadDir;

    @Before
    public void setUpHost() throws Exception {
        server.start();
        // The http.proxyHost and http.proxyPort properties send plain-HTTP connections through
        // this host and port, so the app's real API host never needs to resolve.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
        downloadDir.mkdirs();
        // FileProvider keeps its path strategies in a static map; replacing it with an empty one
        // stops paths resolved in one test from leaking into the next.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDownHost() throws Exception {
        // Nulling the static makes getDaoSession open the database again in the next test; the old
        // session's database is closed here so it isn't left open.
        DaoSession daoSession = (DaoSession) setStatic(GreenDaoUtil.class, "daoSession", null);
        if (daoSession != null) {
            daoSession.getDatabase().close();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** Sets a static field, returning what it held. */
    static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a null target, get and set act on the static field.
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    static ActivityController<MainActivity> start() {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the first page load and permission request have already happened.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    void enqueueVersion(String version, String force) {
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":{\"version\":\"" + version
                + "\",\"link\":\"http://api.example/planets-" + version + ".apk\",\"is_force\":\"" + force + "\"}}"));
    }

    /** Plays the main thread until done() holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; each idle runs the main-thread tasks queued so
        // far, including posts from background threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still isn't met after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** The CustomDialog that shows the given layout, once it is on screen. */
    static CustomDialog waitForDialog(int layoutId) throws Exception {
        // layoutId is private, so it is read by reflection to tell the dialogs apart.
        Field layout = CustomDialog.class.getDeclaredField("layoutId");
        layout.setAccessible(true);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            try {
                // All three checks must hold for the latest dialog, so an older dialog still
                // showing doesn't count.
                return dialog instanceof CustomDialog && dialog.isShowing() && layout.getInt(dialog) == layoutId;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }
}
