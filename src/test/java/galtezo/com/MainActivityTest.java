/*
 * Drives MainActivity through Robolectric against the AppTestCase host. The tests cover the first
 * page load and its planets JavaScript bridge, the splash hidden after loading, the retry dialog
 * on load errors, and links handed to other apps. They also cover the login cookie carried into
 * the next start and its absence after logout, the storage permission flow with its dialogs, the
 * update check, and the Back key. Each test starts its own activity; only what the app persists
 * carries over into a second start within a test.
 */
package galtezo.com;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    /**
     * The client the activity installed, so tests can fire page events on it directly.
     */
    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    @Test
    public void startLoadsThePageWithBridgeUnderSplash() {
        // Granting before start lets the activity skip asking for storage.
        grantStorage();
        // The pause and resume round shows that resuming leaves M_URL as the last loaded page.
        MainActivity activity = start().pause().resume().get();
        assertEquals(M_URL, shadowOf(web(activity)).getLastLoadedUrl());
        // The activity itself must be exposed to page scripts under the name planets.
        assertSame(activity, shadowOf(web(activity)).getJavascriptInterface("planets"));
        // The splash is still up because no page-finished event has fired yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_splash).getVisibility());
    }

    @Test
    public void pageFinishedHidesSplash() throws Exception {
        MainActivity activity = start().get();
        // Fires page-finished by hand; waitFor allows the splash to be hidden through a posted
        // task rather than right away.
        client(activity).onPageFinished(web(activity), M_URL);
        waitFor(() -> activity.findViewById(R.id.iv_splash).getVisibility() == View.GONE);
    }

    @Test
    public void loadErrorDialogReloads() throws Exception {
        MainActivity activity = start().get();
        // Reports a host-lookup failure for the main page, which must bring up the load-error
        // dialog.
        client(activity).onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", M_URL);
        CustomDialog dialog = waitForDialog(R.layout.dialog_load_error);
        // Loading about:blank first makes the reload visible: after OK, the last URL must be M_URL
        // again.
        web(activity).loadUrl("about:blank");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(M_URL, shadowOf(web(activity)).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linkOpensInSystemBrowser() {
        MainActivity activity = start().get();
        // True means the WebView does not load the link itself; it must be handed to an
        // ACTION_VIEW intent instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "http://news.example/a"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://news.example/a"), intent.getData());

        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; the weixin: link must still be claimed without the test
        // failing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "weixin://pay"));
    }

    @Test
    public void loginGivesNextStartTheUserCookie() {
        ActivityController<MainActivity> first = start();
        // login is called as page script would through the bridge, with a small JSON payload.
        first.get().login("{\"uid\":7}");
        // The first activity is fully destroyed before the second start, so the cookie must come
        // from stored state, not live objects.
        first.pause().stop().destroy();
        start();
        // The new start must set the cookie as userInfo= followed by the exact JSON.
        assertEquals("userInfo={\"uid\":7}", CookieManager.getInstance().getCookie(M_URL));
    }

    @Test
    public void logoutLeavesNextStartWithoutCookie() {
        ActivityController<MainActivity> first = start();
        first.get().login("{\"uid\":7}");
        // Logging out before the restart must leave nothing for the next start to restore.
        first.get().logout();
        first.pause().stop().destroy();
        start();
        assertNull(CookieManager.getInstance().getCookie(M_URL));
    }

    @Test
    public void refusedStoragePermissionShowsDialogThatCancelCloses() throws Exception {
        // Without grantStorage, starting the activity makes it request the storage permissions.
        MainActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both READ and WRITE external storage are expected in a single request.
        assertEquals(STORAGE.length, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        CustomDialog dialog = waitForDialog(R.layout.dialog_permission);
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // No request reaches the server within 100 ms, so a refusal must not start the update
        // check.
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void permissionSettingsOpenFromDialog() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // OK on the permission dialog must open the app's system settings page.
        waitForDialog(R.layout.dialog_permission).findViewById(R.id.tv_ok).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package URI names the app id galtezo.com.
        assertEquals("package:galtezo.com", intent.getDataString());
    }

    @Test
    public void grantedPermissionStartsUpdateCheck() throws Exception {
        MainActivity activity = start().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted before the result arrives, so any later permission check in the activity sees it
        // as held.
        grantStorage();
        // A reply is queued so the check has something to receive.
        enqueueVersion("1.0.0", "0");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Waits up to 5 s for the app to call the API.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void permissionResult257ReshowsVersionDialogOrToasts() throws Exception {
        grantStorage();
        // 9.0 is expected to be newer than the installed version, so the update dialog appears on
        // start.
        enqueueVersion("9.0", "0");
        MainActivity activity = start().get();
        CustomDialog dialog = waitForDialog(R.layout.dialog_version_up);
        // Cancel dismisses the update dialog so that reshowing it can be observed.
        dialog.findViewById(R.id.tv_cancel).performClick();
        // With request code 257, a grant must bring back the dismissed update dialog.
        activity.onRequestPermissionsResult(257, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.isShowing());
        // The same code with a denial must show the storage-permission toast instead.
        activity.onRequestPermissionsResult(257, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请至权限管理中打开存储权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInPageThenNeedsTwoPressesToExit() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With page history, the first Back goes back in the page and doesn't start the exit
        // countdown.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());

        shadowOf(web(activity)).setCanGoBack(false);
        // A volume key press in between must not count as a Back press.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first Back with no page history only warns, via a toast.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second Back press finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());

        // A cookie set just before destroy must be gone afterwards, so destroying the activity is
        // expected to remove the page's cookies.
        CookieManager.getInstance().setCookie(M_URL, "userInfo=x");
        controller.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(M_URL));
    }
}
