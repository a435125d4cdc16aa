package galtezo.com;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric, against the stub API server (see README):
 * java stubs/ApiServer.java PORT DIR &amp; mvn -B test -Dtest=LaunchApp -Dapi.port=PORT
 * It does the host's part and the user's (grants storage), then prints what the screen shows.
 * Not named like a test, so that the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws InterruptedException {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", System.getProperty("api.port", "8080"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        WebView web = activity.findViewById(R.id.web);
        System.out.println("MainActivity loaded: " + shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("Dialog:" + texts);
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
