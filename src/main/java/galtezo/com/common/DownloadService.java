/*
 * Android service that downloads the file at the "downloadUrl" intent extra and records it in the
 * local database. Each start hands the URL to OkHttpUtils.downLoadFile with an apk-type callback
 * that shows no toast. On success the callback builds a GFile with the saved path and stores it
 * through GreenDaoUtil. The service stops itself on success, on failure and when the URL is
 * missing.
 */
package galtezo.com.common;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import galtezo.com.bean.GFile;
import galtezo.com.utils.GreenDaoUtil;

/***
 * 下载
 */
public class DownloadService extends Service {
    private String downloadUrl;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, yields a null URL, which
        // downloadApk treats as nothing to do.
        downloadUrl = intent == null ? null : intent.getStringExtra("downloadUrl");
        downloadApk(downloadUrl);
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 下载文件
     *
     * @param url
     */
    private void downloadApk(final String url) {
        if(TextUtils.isEmpty(url)){
            stopSelf();
            return;
        }

        //apk=2  pic=1
        OkHttpUtils.downLoadFile(url, new OkProgressCallBack(2,false) {
            @Override
            public void downloadProgress(long total, long current) {

            }

            @Override
            public void downloadSuccess(String fileName) {
                // Rebuilds the path OkProgressCallBack writes to, external storage plus
                // /download/, so fileUri points at the saved file.
                String dir = Environment.getExternalStorageDirectory() + "/download/";
                String fileUri = dir + fileName;

                GFile file = new GFile();

                file.setFileName(fileName);
                file.setDownloadUrl(url);
                file.setFileUri(fileUri);
                GreenDaoUtil.addFile(file);
                stopSelf();
            }

            @Override
            public void downloadFailed() {
                stopSelf();
            }
        });
    }

}
