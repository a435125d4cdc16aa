/*
 * Checks that CommonWebActivity loads the URL from its url extra into a ProgressWebView. It also
 * checks that the view's progress bar follows load progress, stays at the scrolled top, and hides
 * when loading is done, and that Back goes back in the page's history.
 */
package galtezo.com;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    @Test
    public void loadsUrlWithProgressBarOnTopAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class)
                .putExtra("url", "http://help.example/faq");
        // setup() runs the full start lifecycle, so the load must already have been requested.
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        ProgressWebView web = activity.findViewById(R.id.web);
        assertEquals("http://help.example/faq", shadowOf(web).getLastLoadedUrl());

        // The progress bar is expected as the web view's first child, placed with AbsoluteLayout
        // params.
        ProgressBar bar = (ProgressBar) web.getChildAt(0);
        // The chrome client is called directly to report 40% loaded.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // Scrolling to y=300 must move the bar's y to 300, keeping it at the visible top of the
        // page.
        web.onScrollChanged(0, 300, 0, 0);
        assertEquals(300, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
        // At 100 the load is done and the bar is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(web).setCanGoBack(true);
        // With page history available, Back calls goBack once instead of leaving the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
