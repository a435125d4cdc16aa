/*
 * Opens the system settings details page for this app, using the context passed in.
 */
package galtezo.com.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到本应用的系统设置页，在那里打开权限
 */
public class PermissionPageUtils {
    private Context context;

    public PermissionPageUtils(Context context) {
        this.context = context;
    }

    public void jumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme selects this app's page; the URI reads like package:galtezo.com.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK allows the start from a non-Activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
