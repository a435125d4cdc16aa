/*
 * WebView that draws its own thin loading bar as a child view. The bar is a horizontal
 * ProgressBar, 3 dp tall and full width, placed with AbsoluteLayout parameters because WebView is
 * an AbsoluteLayout. A host WebChromeClient passes progress to onWebProgressChanged.
 * onScrollChanged moves the bar to the current scroll offset, so it stays at the top of the
 * visible area.
 */
package galtezo.com;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import galtezo.com.utils.AppUtil;

/**
 * 顶部带加载进度条的WebView
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressbar;
    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AppUtil.dp2px(context, 3), 0, 0));
        Drawable drawable = context.getResources().getDrawable(R.drawable.progress_bar_states);
        progressbar.setProgressDrawable(drawable);
        addView(progressbar);
        WebSettings ws = getSettings();
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);

    }

    public void onWebProgressChanged(int newProgress) {
        // At 100 the bar is hidden; any lower value shows it again, so each new load brings the
        // bar back.
        if (newProgress == 100) {
            progressbar.setVisibility(GONE);
        } else {
            if (progressbar.getVisibility() == GONE)
                progressbar.setVisibility(VISIBLE);
            progressbar.setProgress(newProgress);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
        // For example, after scrolling down 500 px the bar's y becomes 500, the top of what is on
        // screen.
        lp.x = l;
        lp.y = t;
        progressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);

    }
}
