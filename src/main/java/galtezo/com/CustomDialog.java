/*
 * Dialog built from any layout, in which a chosen set of view ids all report clicks to one
 * listener. The context passed in must be an Activity, because onCreate casts it to read the
 * window width. The dialog is sized to four fifths of that width and cannot be cancelled by
 * touching outside it. The text and visibility helpers look views up in the inflated layout, so
 * they only work after onCreate, that is after the first show().
 */
package galtezo.com;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import galtezo.com.utils.AppUtil;

public class CustomDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnDialogViewClickListener listener;
    private int layoutId;
    private int[] viewIds;

    public CustomDialog(Context context, int layoutId, int[] viewIds) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.viewIds = viewIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(layoutId);
        int windowWidth = AppUtil.getWindowWidth((Activity) context);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For a 1080 px wide window this gives 1080 * 4 / 5 = 864 px.
        params.width = windowWidth * 4 / 5;
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }


    public void setOnDialogViewClickListener(OnDialogViewClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener must be set before any listed view is clicked; both the dialog and the
        // clicked view are passed, so one listener can serve several dialogs.
        listener.OnDialogViewClick(this,v);
    }

    public void setTextMsg(int viewId, String msg) {
        ((TextView) findViewById(viewId)).setText(msg);
    }
    public void setHtmlTextMsg(int viewId, String msg) {
        ((TextView) findViewById(viewId)).setText(Html.fromHtml("<html>"+"<body>"+msg+"</body></html>"));
    }

    public void setViewGone(int viewId) {
        findViewById(viewId).setVisibility(View.GONE);
    }

    public interface OnDialogViewClickListener {
        void OnDialogViewClick(CustomDialog dialog,View v);
    }
}
