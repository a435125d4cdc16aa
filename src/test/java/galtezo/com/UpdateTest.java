/*
 * Tests the app's update check under Robolectric against a mock HTTP server. Each test queues a
 * version reply, starts MainActivity and waits for the dialog that reply leads to. It then clicks
 * buttons or sends back keys to drive downloading, installing, closing the app or starting a
 * background download. The server answers queued replies in order, so the version reply must be
 * queued before the APK body. The GreenDao file record written after a download decides whether a
 * later check offers to install or to download again.
 */
package galtezo.com;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import galtezo.com.bean.BaseBean;
import galtezo.com.bean.GFile;
import galtezo.com.bean.UpdateAppBean;
import galtezo.com.common.DownloadService;
import galtezo.com.common.OkHttpCallBack;
import galtezo.com.common.OkHttpUtils;
import galtezo.com.utils.AppUtil;
import galtezo.com.utils.GreenDaoUtil;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestCase {
    /**
     * 2 * 1048576 bytes is 2 MiB, which the progress text shows as "2.00MB/2.00MB" and which the
     * saved file's length must equal.
     */
    private static final int APK_SIZE = 2 * 1048576;
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The version reply is queued before the activity starts, so the check made at launch takes
     * it; force "1" marks a forced update.
     */
    private MainActivity checkUpdate(String version, String force) {
        grantStorage();
        enqueueVersion(version, force);
        return start().get();
    }

    /**
     * The body is APK_SIZE zero bytes, since only its length is checked; it must be queued after
     * the version reply to be served to the download.
     */
    private void enqueueApk() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[APK_SIZE])));
    }

    /**
     * Expects an ACTION_VIEW intent with the APK MIME type and a content URI made from the
     * provider authority, a download path and the file name.
     */
    private static void assertInstalls(MainActivity activity, String fileName) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK_TYPE, intent.getType());
        assertEquals("content://com.ksd.gcdd.provider/download/" + fileName, intent.getDataString());
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // "1.0.1" must count as newer than the installed version, because "1.0.0" shows no dialog
        // in the next test.
        checkUpdate("1.0.1", "0");
        assertEquals("GET http://api.example/v2/config/version?type=1 HTTP/1.1",
                server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
        waitForDialog(R.layout.dialog_version_up);
    }

    @Test
    public void sameVersionShowsNothingAndNetworkFailureToasts() throws Exception {
        checkUpdate("1.0.0", "0");
        server.takeRequest(5, TimeUnit.SECONDS);
        // After shutdown, the second start's version request cannot connect, which yields the
        // failure toast while neither start shows a dialog.
        server.shutdown();
        start();
        waitFor(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unparseableReplyFails() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        // A one-element array lets the anonymous callback store a result that the lambda can read;
        // null means no callback has run yet.
        final String[] failure = {null};
        OkHttpUtils.get(new OkHttpCallBack<BaseBean<UpdateAppBean>>(RuntimeEnvironment.getApplication(), "v2/config/version", null) {
            @Override
            public void onSuccessCallBack(BaseBean<UpdateAppBean> bean) {
                failure[0] = "parsed";
            }

            @Override
            public void onFailCallback(Exception e, String msg) {
                failure[0] = msg;
            }
        });
        waitFor(() -> failure[0] != null);
        // The HTML body fails JSON parsing, so it reaches onFailCallback with the parser
        // exception's name in the message.
        assertTrue(failure[0].contains("JsonSyntaxException"));
    }

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text;
        // an extra part makes "1.0.1" newer, but "1.0.0" is not newer than "1.0".
        assertTrue(AppUtil.isNewVersion("1.9", "1.10"));
        assertTrue(AppUtil.isNewVersion("1.0", "1.0.1"));
        assertFalse(AppUtil.isNewVersion("1.0.0", "1.0"));
        assertFalse(AppUtil.isNewVersion("2.0", "1.99"));
    }

    @Test
    public void updateNowDownloadsRecordsAndInstalls() throws Exception {
        MainActivity activity = checkUpdate("1.1.0", "0");
        enqueueApk();
        // Clicking tv_ok starts the download, which takes the queued APK reply.
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_ok).performClick();
        UpdateDownDialog progress = (UpdateDownDialog) ShadowDialog.getLatestDialog();
        // A non-forced update shows the close icon, and back sends the download to the background
        // with a toast instead of cancelling it.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.iv_close).getVisibility());
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("后台下载中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("2.00MB/2.00MB", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        assertFalse(progress.isShowing());
        // This drains the version request, so the next request taken is the APK download.
        server.takeRequest();
        assertEquals("GET http://api.example/planets-1.1.0.apk HTTP/1.1", server.takeRequest().getRequestLine());
        GFile file = GreenDaoUtil.getFileApk("1.1.0");
        // The file at the stored record's URI holds all APK_SIZE bytes.
        assertEquals(APK_SIZE, new File(file.getFileUri()).length());
        assertInstalls(activity, file.getFileName());
    }

    @Test
    public void failedDownloadToasts() throws Exception {
        checkUpdate("1.1.0", "0");
        // A 404 reply makes the download fail, and no file record is saved.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_ok).performClick();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GreenDaoUtil.getFileApk("1.1.0"));

        // The reset keeps waitFor from matching the toast left by the first half.
        ShadowToast.reset();
        checkUpdate("1.1.0", "0");
        CustomDialog dialog = waitForDialog(R.layout.dialog_version_up);
        // The server shuts down after the dialog appears, so this download fails to connect rather
        // than getting an HTTP error, and it shows the same toast.
        server.shutdown();
        dialog.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GreenDaoUtil.getFileApk("1.1.0"));
    }

    @Test
    public void forcedUpdateClosesAppOnCancelOrBack() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MainActivity activity = checkUpdate("2.0", "1");
        // With force "1", cancel finishes the activity instead of only closing the dialog.
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());

        activity = checkUpdate("2.0", "1");
        waitForDialog(R.layout.dialog_version_up).dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());

        activity = checkUpdate("2.0", "1");
        // NO_RESPONSE keeps the download pending, so the progress dialog stays open for the back
        // key; the forced dialog hides its close icon.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_ok).performClick();
        UpdateDownDialog progress = (UpdateDownDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, progress.findViewById(R.id.iv_close).getVisibility());
        progress.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterDownloadsInBackgroundOnlyOnWifi() throws Exception {
        checkUpdate("1.2", "0");
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_cancel).performClick();
        // Without a Wi-Fi network, cancel ("later") starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        checkUpdate("1.2", "0");
        waitForDialog(R.layout.dialog_version_up).findViewById(R.id.tv_cancel).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());

        enqueueApk();
        // Robolectric only records a started service, so the test builds it by hand with the
        // captured intent and runs its start command.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        waitFor(() -> GreenDaoUtil.getFileApk("1.2") != null);
        assertEquals("http://api.example/planets-1.2.apk", GreenDaoUtil.getFileApk("1.2").getDownloadUrl());

        // A null intent passed to onStartCommand, as on a system restart, makes the service stop
        // itself.
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void downloadedApkIsInstalledUnlessItsFileIsGone() throws Exception {
        // A file and a record already exist whose URL carries version 3.0, so a "3.0" reply opens
        // the install dialog instead of the update dialog.
        File apk = new File(downloadDir, "planets_1.apk");
        apk.createNewFile();
        GFile record = new GFile(null, apk.getName(), "http://api.example/planets-3.0.apk", apk.getPath());
        GreenDaoUtil.addFile(record);

        checkUpdate("3.0", "0");
        CustomDialog dialog = waitForDialog(R.layout.dialog_is_download);
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());

        MainActivity activity = checkUpdate("3.0", "0");
        waitForDialog(R.layout.dialog_is_download).findViewById(R.id.tv_ok).performClick();
        assertInstalls(activity, apk.getName());

        // Once the file is deleted, the record alone is not enough, and the check falls back to
        // the update dialog.
        apk.delete();
        checkUpdate("3.0", "0");
        waitForDialog(R.layout.dialog_version_up);
        // The record passed to addFile with a null first argument now holds a non-null id.
        assertNotNull(record.get_id());
    }
}
