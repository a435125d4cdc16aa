/*
 * Shows one short toast at a time from any thread. Calls made off the main thread repost
 * themselves to it, and each new toast cancels the one before, so only the latest message stays on
 * screen.
 */
package galtezo.com.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import galtezo.com.TPlanetsApplication;

public class ToastUtil {
    private static Toast toast;

    /**
     * 主线程中显示，替换之前的toast
     */
    public static void showToast(final String msg) {
        // Reposting keeps toast creation and the shared static field on the main thread only, so
        // the cancel-then-replace steps don't race.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
            return;
        }
        // Cancelling first keeps rapid calls from queueing up stale toasts.
        cancle();
        toast = Toast.makeText(TPlanetsApplication.appContext, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancle() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
