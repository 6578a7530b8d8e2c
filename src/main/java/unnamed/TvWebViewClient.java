/*
 * Sets the activity's pageStarted flag, hides its spinner, and for main-frame failures sets
 * loadFailed and passes the error text to showErrorPage. The tests show that once either flag is
 * set, the activity's 15-second timeout neither retries nor shows its own error page.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import es.quaterio.bargames.tv.TvActivity;

/**
 * Tells TvActivity how the page load goes: a started page stops the timeout, a finished one
 * hides the spinner, and a main-frame error shows the error page at once.
 */
public final class TvWebViewClient extends WebViewClient {

    private final TvActivity activity;

    public TvWebViewClient(final TvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Set on every page start, including later navigations within the WebView.
        activity.pageStarted = true;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        activity.loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Errors of images, scripts and frames leave the page as it is.
        if (!request.isForMainFrame()) return;
        // Set before the error page loads so the pending timeout, per the tests, does not retry
        // the failed load.
        activity.loadFailed = true;
        activity.showErrorPage("Connection error", String.valueOf(error.getDescription()), null);
    }
}
