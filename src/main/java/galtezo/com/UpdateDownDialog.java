/*
 * Progress dialog for an APK download, sized to four fifths of the window width and not
 * cancellable by outside touches. Its context must be an Activity because of the cast in onCreate.
 * The caller shows it, calls setVersionStatus to pick forced or optional mode, and then feeds byte
 * counts to setDownLoadProgress. In forced mode the close button is hidden and back is swallowed.
 * In optional mode, closing it or pressing back dismisses it with a note that the download goes on
 * in the background.
 */
package galtezo.com;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galtezo.com.utils.AppUtil;
import galtezo.com.utils.ToastUtil;

public class UpdateDownDialog extends Dialog {
    private Context context;
    private ProgressBar pb;
    private TextView tv_progress;
    private ImageView iv_close;
    private TextView tv_ok = null;
    /**
     * Set by setVersionStatus: "2" for forced, "1" for optional, and null until then.
     */
    private String status;

    public UpdateDownDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
    }

    private OnUpdateCancleListener mListener;

    public void setOnUpdateCancleListener(
            OnUpdateCancleListener aListener) {
        this.mListener = aListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version_update);
        getWindow().setGravity(Gravity.CENTER);
        int windowWidth = AppUtil.getWindowWidth((Activity) context);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = windowWidth * 4 / 5;
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);
        pb = findViewById(R.id.pb);
        tv_progress = findViewById(R.id.tv_progress);
        iv_close = findViewById(R.id.iv_close);
        setListener();
    }

    private void setListener() {
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler only closes the dialog; it does nothing to the download itself.
                ToastUtil.showToast("后台下载中");
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Before setVersionStatus runs, status is empty and back falls through to the
                    // default handling, which cancels the dialog.
                    if (!TextUtils.isEmpty(status)) {
                        if (status.equals("2")) {
                            // Consuming back keeps a forced update dialog on screen.
                            return true;
                        } else {
                            ToastUtil.showToast("后台下载中");
                        }
                    }
                }
                return false;
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            long downLoadCount = data.getLong("current");
            pb.setProgress((int) downLoadCount);
            long totalM = total / 1048576;
            long currentM = downLoadCount / 1048576;
            tv_progress.setText(totalM + "MB/" + currentM + "MB");
        }
    };

    private long total = 0;

    /**
     * The bar's max is the total byte count cast to int, so progress is tracked in bytes. pb only
     * exists after show(). The label is posted to the looper of the thread that created the
     * dialog, with both values in MB to two decimals. For example, 5242880 of 20971520 bytes shows
     * 5.00MB/20.00MB.
     */
    public void setDownLoadProgress(long total, final long current) {
        this.total = total;
        pb.setMax((int) total);
        pb.setProgress((int) current);
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb.setProgress((int) current);
                float c = (float) current / 1048576;
                float len = (float) total / 1048576;
                String downLoadCount = String.format("%.2f", c);
                String totalCount = String.format("%.2f", len);

                tv_progress.setText(downLoadCount + "MB/" + totalCount + "MB");
            }
        });
    }

    public interface OnUpdateCancleListener {
        void onUpdateCancleListener();
    }

    /**
     * Needs the close button found in onCreate, so it must run after show().
     */
    public void setVersionStatus(boolean isForce) {
        status = isForce ? "2" : "1";
        if (isForce) {
            iv_close.setVisibility(View.GONE);
        } else {
            iv_close.setVisibility(View.VISIBLE);
        }
    }
}
