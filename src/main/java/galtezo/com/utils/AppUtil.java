/*
 * Static helpers for screen width, dp-to-pixel conversion, the installed version name, and
 * comparing dotted version strings.
 */
package galtezo.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

public class AppUtil {

    /**
     * 屏幕宽度 px
     */
    public static int getWindowWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 当前安装的版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string instead of an exception when the package can't be looked up, so
            // callers always get a non-null value.
            return "";
        }
    }

    /**
     * newVersion是否比oldVersion高，按点分隔的各段数字比较，缺的段算0
     */
    public static boolean isNewVersion(String oldVersion, String newVersion) {
        // split takes a regex, so the dot has to be escaped to split on a literal dot.
        String[] olds = oldVersion.split("\\.");
        String[] news = newVersion.split("\\.");
        for (int i = 0; i < Math.max(olds.length, news.length); i++) {
            // Missing parts count as 0, so "1.0" and "1.0.0" compare equal; a part that isn't a
            // whole number makes parseInt throw NumberFormatException.
            int o = i < olds.length ? Integer.parseInt(olds[i].trim()) : 0;
            int n = i < news.length ? Integer.parseInt(news[i].trim()) : 0;
            // The first differing part decides: old "1.2.9" against new "1.10" gives 10 > 2, so
            // the result is true.
            if (n != o) {
                return n > o;
            }
        }
        // Equal versions are not counted as new.
        return false;
    }
}
