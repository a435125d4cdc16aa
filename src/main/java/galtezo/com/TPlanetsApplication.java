/*
 * Saves the application context in a static field for code without its own Context, and sets the
 * analytics scenario once at process start.
 */
package galtezo.com;

import android.app.Application;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class TPlanetsApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        //设置统计场景为普通场景
        MobclickAgent.setScenarioType(appContext, MobclickAgent.EScenarioType.E_UM_NORMAL);

    }
}
