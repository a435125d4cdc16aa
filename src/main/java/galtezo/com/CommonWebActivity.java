/*
 * Shows the page whose address arrives in the "url" intent extra inside a ProgressWebView.
 * initData turns on DOM storage, JavaScript and pinch zoom without on-screen zoom buttons, then
 * loads the address. It also attaches a WebChromeClient that passes each progress update to the
 * view's own bar. Back presses step through the view's history first, and only leave the activity
 * when there is nothing left to go back to.
 */
package galtezo.com;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 根据传入的url,跳转到其它的网页，
 */
public class CommonWebActivity extends AppCompatActivity {

    private ProgressWebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comweb);
        webView = findViewById(R.id.web);
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A plain WebViewClient makes links inside the page load in this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings ws = webView.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        //如果想让支持用户手势缩放可以设置为true
        ws.setBuiltInZoomControls(true);
        //如果想隐藏用户缩放按钮可以设置为false
        ws.setDisplayZoomControls(false);
        //隐藏水平滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This forwarding is what moves and hides the bar drawn by ProgressWebView;
                // without it the bar never changes.
                webView.onWebProgressChanged(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
