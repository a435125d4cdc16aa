/*
 * Main screen: a WebView loading a fixed site, with a splash image that is hidden once a page
 * finishes. Before loading, initData asks for storage permissions, which leads to the version
 * check, and copies the stored user JSON into a userInfo cookie. Page script keeps that store
 * current through login and logout, exposed under the name "planets". The version check can open a
 * download dialog, with progress and a forced mode that quits on back or cancel, or a dialog to
 * install an APK already recorded as downloaded. Back steps through web history, then needs a
 * second press within 1600 ms to exit.
 */
package galtezo.com;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import galtezo.com.bean.BaseBean;
import galtezo.com.bean.GFile;
import galtezo.com.bean.UpdateAppBean;
import galtezo.com.bean.UserInfo;
import galtezo.com.common.DownloadService;
import galtezo.com.common.OkHttpCallBack;
import galtezo.com.common.OkHttpUtils;
import galtezo.com.common.OkProgressCallBack;
import galtezo.com.utils.AppUtil;
import galtezo.com.utils.GreenDaoUtil;
import galtezo.com.utils.LogUtil;
import galtezo.com.utils.NetUtil;
import galtezo.com.utils.PermissionPageUtils;
import galtezo.com.utils.ToastUtil;

public class MainActivity extends AppCompatActivity implements CustomDialog.OnDialogViewClickListener {
    private static final String TAG = "=====";
    /**
     * Set by the first back press when there is no web history; a second press while it is true
     * finishes the activity. It is also set just before finishing on a forced update.
     */
    private Boolean isExit = false;
    private String mUrl = "http://pro-app.sample-host.example";
    private Context mContext;
    private WebView webView;
    private CookieManager cookieManager;
    private CustomDialog permissionDialog;
    private CustomDialog versionDialog;
    /**
     * True when the server marks the latest version as forced; it decides whether cancelling or
     * pressing back in the update dialogs quits the app.
     */
    private boolean mustApk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        webView = findViewById(R.id.web);
        ivSplash = findViewById(R.id.iv_splash);
        initData();
        setListener();
        LogUtil.i(TAG, NetUtil.isWifiConnected(mContext) + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 在此页面中，调用onResume
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 调用了onPause继续页面统计
        MobclickAgent.onPause(this);
    }

    /**
     * Any message hides the splash image, whatever its content; onPageFinished sends one, so the
     * splash stays until a page has loaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ivSplash.setVisibility(View.GONE);
        }
    };
    private ImageView ivSplash;

    /**
     * Attached to the version dialog only in forced mode: back on that dialog closes it and
     * finishes the activity through dismissDialog. Returning false leaves the key to the dialog's
     * default handling.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissDialog();
            }
            return false;
        }
    };

    private void initData() {
        // The permission request and syncCookie both run before loadUrl, so the update check
        // starts with the screen and the first request already carries the userInfo cookie.
        requestPermission();
        syncCookie();
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        //隐藏水平滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes this activity's @JavascriptInterface methods (login, logout) to page script as
        // the object planets.
        webView.addJavascriptInterface(this, "planets");
        webView.loadUrl(mUrl);
        // Created here, before setListener attaches the WebViewClient whose onReceivedError shows
        // it. Its OK button reloads the start address.
        errorDialog = new CustomDialog(mContext, R.layout.dialog_load_error, new int[]{R.id.tv_ok});
        errorDialog.setOnDialogViewClickListener(
                new CustomDialog.OnDialogViewClickListener() {
                    @Override
                    public void OnDialogViewClick(CustomDialog dialog, View v) {
                        if (v.getId() == R.id.tv_ok) {
                            webView.loadUrl(mUrl);
                            dialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Reads the user JSON saved by login. When it is present, it is stored as the cookie
     * userInfo=<json> for the start address and synced. When it is absent, session cookies are
     * removed instead.
     */
    public void syncCookie() {
        String infoJson = GreenDaoUtil.getInfoJson();
        LogUtil.i(TAG, "infoJson: " + infoJson);
        cookieManager = CookieManager.getInstance();
        if (!TextUtils.isEmpty(infoJson)) {
            cookieManager.setCookie(mUrl, "userInfo=" + infoJson);
            String cookies = cookieManager.getCookie(mUrl);
            CookieSyncManager.createInstance(mContext).sync();
            LogUtil.i(TAG, "cookie " + cookies);
        } else {
            cookieManager.removeSessionCookie();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every cookie when the screen is destroyed, so the next start depends on
        // syncCookie alone to restore the user cookie.
        cookieManager.removeAllCookie();
    }

    private void setListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.i(TAG, "url: " + url);
                //启动系统浏览器打开网页，实现从内部网页跳转到外部的网页
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //没有能打开此链接的应用
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(url);
                LogUtil.i(TAG, "cookie " + cookieStr);
                super.onPageFinished(view, url);
                Log.i(TAG, "onPageFinished: " + url);
                // Sent after every finished page; after the first one it has no visible effect,
                // because the splash is already gone.
                handler.sendEmptyMessage(0x111);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorDialog.show();
            }
        });
    }

    /**
     * 登陆 login
     */
    @JavascriptInterface
    public void login(String str) {
        // Page script calls this as planets.login(json); the saved JSON is what syncCookie turns
        // into the userInfo cookie on the next start.
        LogUtil.i("======", str);
        UserInfo userInfo = new UserInfo();
        userInfo.setInfoJson(str);
        GreenDaoUtil.setUserInfo(userInfo);
    }

    /**
     * 退出登陆 logout
     */
    @JavascriptInterface
    public void logout() {
        LogUtil.i("======", "退出登录");
        // Page script calls this as planets.logout() to clear the data held through GreenDaoUtil.
        GreenDaoUtil.clearGreenDao();
    }

    private CustomDialog errorDialog;

    /**
     * When both storage permissions are already granted, the update check runs at once. Otherwise
     * one request asks for both, and RxPermissions emits a single Boolean that is true only if
     * every permission was granted. That value leads either to the check or to the settings
     * dialog.
     */
    private void requestPermission() {
        RxPermissions rxPermissions = new RxPermissions(MainActivity.this);
        boolean readGranted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean writeGranted = rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readGranted && writeGranted) {
            checkUpdateApp();
        } else {
            rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Boolean granted) {
                            if (granted) {
                                checkUpdateApp();
                            } else {
                                toSetPermission();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    private void toSetPermission() {
        // Built once and reused, so repeated denials show the same dialog instead of stacking new
        // ones.
        if (permissionDialog == null) {
            permissionDialog = new CustomDialog(mContext, R.layout.dialog_permission,
                    new int[]{R.id.tv_ok, R.id.tv_cancel});
            permissionDialog.setOnDialogViewClickListener(
                    new CustomDialog.OnDialogViewClickListener() {
                        @Override
                        public void OnDialogViewClick(CustomDialog dialog, View v) {
                            switch (v.getId()) {
                                case R.id.tv_cancel:
                                    dialog.dismiss();
                                    break;
                                case R.id.tv_ok:
                                    // Opens the system page where the user can grant storage
                                    // permission by hand.
                                    new PermissionPageUtils(mContext).jumpPermissionPage();
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
        }
        permissionDialog.show();
    }

    public void checkUpdateApp() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "1");
        // Queries the version endpoint with type=1. A response without data and any failure are
        // both ignored, so the app carries on with no update prompt.
        OkHttpUtils.get(new OkHttpCallBack<BaseBean<UpdateAppBean>>(mContext, "v2/config/version", params) {
            @Override
            public void onSuccessCallBack(BaseBean baseBean) {
                UpdateAppBean updateAppBean = (UpdateAppBean) baseBean.data;
                if (updateAppBean != null) {
                    checkUpdateAppSuccess(updateAppBean);
                }
            }

            @Override
            public void onFailCallback(Exception e, String msg) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it goes back in web history when possible, and otherwise starts
        // or completes the double-press exit. Other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitByClick();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void exitByClick() {
        if (!isExit) {
            isExit = true;
            ToastUtil.showToast("再按一次退出");
            // The timer clears the flag 1600 ms later on its own thread, then cancels itself so
            // that thread ends. A second press inside that window finishes the activity.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    timer.cancel();
                }
            };
            timer.schedule(task, 1600);
        } else {
            // Cancels the pending "press again" toast so it does not linger after the activity
            // closes.
            ToastUtil.cancle();
            finish();
        }
    }

    private String downloadUrl = "";

    public void checkUpdateAppSuccess(UpdateAppBean bean) {
        final String newversion = bean.getVersion();
        String oldversion = AppUtil.getVersionName(this);
        //是否强制更新
        if ("1".equals(bean.getIs_force())) {
            // Only the exact string "1" turns forced mode on; any other value, null included,
            // takes the else branch.
            mustApk = true;
        } else {
            mustApk = false;
        }
        boolean isNewVersion = AppUtil.isNewVersion(oldversion, newversion);
        // Kept in a field because the dialog buttons, the background service and the download
        // callback all read it later.
        downloadUrl = bean.getLink();
        if (isNewVersion) {
            //判断本地里面有无这个安装包
            final GFile fileApk = GreenDaoUtil.getFileApk(newversion);
            // A recorded file for this version means an earlier download finished, so the user is
            // offered a direct install instead of a new download.
            if (fileApk == null) {
                versionDialog = new CustomDialog(this, R.layout.dialog_version_up, new int[]{R.id.tv_cancel, R.id.tv_ok});
                versionDialog.setOnDialogViewClickListener(MainActivity.this);
                if (mustApk) {
                    versionDialog.setOnKeyListener(onKeyListener);
                }
                versionDialog.show();
            } else {
                final CustomDialog installDialog = new CustomDialog(this, R.layout.dialog_is_download, new int[]{R.id.tv_cancel, R.id.tv_ok});
                installDialog.setOnDialogViewClickListener(new CustomDialog.OnDialogViewClickListener() {
                    @Override
                    public void OnDialogViewClick(CustomDialog dialog, View v) {
                        switch (v.getId()) {
                            case R.id.tv_cancel:
                                installDialog.dismiss();
                                break;
                            case R.id.tv_ok:
                                installDialog.dismiss();
                                //直接安装
                                String fileName = fileApk.getFileName();
                                // The path is rebuilt from the stored file name the same way
                                // downloadSuccess builds it. For example, the name app.apk gives
                                // <external storage>/download/app.apk.
                                installApk(new File(Environment.getExternalStorageDirectory() + "/download/" + fileName));
                                break;
                        }
                    }
                });
                installDialog.show();
            }
        }
    }

    /**
     * Click handler for versionDialog's two buttons. In forced mode, Cancel quits the app. In
     * optional mode, Cancel closes the dialog and, only on Wi-Fi, starts DownloadService with the
     * saved link to fetch the update in the background. OK closes the dialog and starts the
     * foreground download.
     */
    @Override
    public void OnDialogViewClick(CustomDialog dialog, View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (mustApk) {
                    dismissDialog();
                } else {
                    versionDialog.dismiss();
                    if (NetUtil.isWifiConnected(MainActivity.this)) {//判断是否wifi 之后启动后台更新
                        Intent intent = new Intent(MainActivity.this, DownloadService.class);
                        intent.putExtra("downloadUrl", downloadUrl);
                        startService(intent);
                    }
                }
                break;
            case R.id.tv_ok:
                //下载更新
                versionDialog.dismiss();
                downloadApk();
                break;
        }
    }

    private void installApk(File apkfile) {
        if (apkfile == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this, "com.ksd.gcdd.provider", apkfile);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 257. When its first result is granted, a version dialog that
        // already exists is shown again; any other outcome asks the user to enable storage in
        // settings.
        if (requestCode == 257) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (versionDialog != null) {
                    versionDialog.show();
                }
            } else {
                ToastUtil.showToast("请至权限管理中打开存储权限");
            }
        }
    }

    private void downloadApk() {
        final UpdateDownDialog updateDialog = new UpdateDownDialog(this);
        // show() must come before setVersionStatus, because show() runs UpdateDownDialog.onCreate,
        // which looks up the close button that setVersionStatus hides or shows.
        updateDialog.show();
        updateDialog.setVersionStatus(mustApk);
        if (mustApk) {
            // A Dialog keeps only one key listener, so this replaces the one UpdateDownDialog set
            // in its own onCreate. In forced mode, back therefore closes the dialog and finishes
            // the activity instead of being swallowed.
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isFinishing()) {
                            return false;
                        }
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                            isExit = true;
                            MainActivity.this.finish();
                        }
                    }
                    return false;
                }
            });
        }
        // Progress and the result arrive through this callback; the URL is the one saved by
        // checkUpdateAppSuccess.
        OkHttpUtils.downLoadFile(downloadUrl, new OkProgressCallBack(2) {
            @Override
            public void downloadFailed() {
                ToastUtil.showToast("下载失败");
            }

            @Override
            public void downloadSuccess(String fileName) {
                ToastUtil.showToast("下载完成");
                String filePath = Environment.getExternalStorageDirectory() + "/download/" + fileName;
                // Recording the file lets the next start offer to install it without downloading
                // again.
                GFile gFile = new GFile();
                gFile.setFileName(fileName);
                gFile.setDownloadUrl(downloadUrl);
                gFile.setFileUri(filePath);
                GreenDaoUtil.addFile(gFile);
                updateDialog.dismiss();
                installApk(new File(filePath));
            }

            @Override
            public void downloadProgress(long total, long current) {
                updateDialog.setDownLoadProgress(total, current);
            }
        });
    }

    /**
     * 强制更新时 窗口关闭
     */
    public void dismissDialog() {
        // Returns early when the activity is already finishing, so a repeated back or cancel does
        // not finish it twice. Otherwise it acts only while the version dialog is still showing.
        if (isFinishing()) {
            return;
        }
        if (versionDialog != null && versionDialog.isShowing()) {
            versionDialog.dismiss();
            isExit = true;
            MainActivity.this.finish();
        }
    }
}
