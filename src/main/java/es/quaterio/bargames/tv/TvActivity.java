/*
 * Shows a remote page full-screen in a WebView with JavaScript, DOM storage, cookies and a
 * JavaScript bridge named AndroidTV. onCreate reads the tv_url extra, finishing if it is absent,
 * shows the spinner and starts a background thread running TvActivityRunnable. startLoad loads
 * targetUrl and arms a 15-second timeout on a main-thread handler. When the timeout fires with
 * neither pageStarted nor loadFailed set, it retries once through startLoad, and on the next
 * expiry renders a diagnostic HTML page through showErrorPage. Back cancels the timeout, blanks
 * the WebView and finishes.
 */
package es.quaterio.bargames.tv;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidTvBridge;
import unnamed.TvActivityRunnable;
import unnamed.TvWebViewClient;
import unnamed.WebSettingsApi26;

/**
 * Activity Principal
 *
 * Muestra la URL de TV en un WebView a pantalla completa.
 */
@SuppressWarnings({"unused"})
public final class TvActivity extends Activity {

    public WebView      webView;
    public ProgressBar  loadingSpinner;
    // Empty until onCreate copies the tv_url extra; read by startLoad, the error table and the
    // Retry button.
    public String       targetUrl = "";
    // startLoad resets this to false; a true value makes the timeout do nothing.
    public boolean      pageStarted;
    // Wall-clock start of the current attempt, used to compute the elapsed time on the error page.
    public long         loadStartTime;
    // startLoad never resets this, so each activity instance retries automatically at most once.
    public boolean      retried;
    // Cleared by startLoad; like pageStarted, a true value stops the timeout from acting.
    public boolean      loadFailed;
    public final long        loadTimeoutMillis = 15_000L;
    // Bound to the main looper, so the timeout runs on the UI thread, where WebView calls are
    // allowed.
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        // ─── Fullscreen / kiosk ─────────────────────────────────
        hideSystemBars();

        webView = findViewById(R.id.webView);
        loadingSpinner = findViewById(R.id.loadingSpinner);

        // ─── Cookie manager ─────────────────────────────────────
        CookieManager.getInstance().setAcceptCookie(true);

        // ─── WebView settings ───────────────────────────────────
        final WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Page media may start playing without waiting for a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // Compatibility mode lets some insecure subresources load inside a secure page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The Safe Browsing call is made only on API 26 and above.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            WebSettingsApi26.disableSafeBrowsing(webView.getSettings());
            Log.d("TvActivity", "Safe Browsing disabled programmatically");
        }

        // Enables WebView DevTools debugging (chrome://inspect) in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Passing true also drops the disk cache, so each launch fetches the page from the
        // network.
        webView.clearCache(true);
        // ─── JavaScript interface ───────────────────────────────
        webView.addJavascriptInterface(new AndroidTvBridge(this), "AndroidTV");

        // ─── WebViewClient ──────────────────────────────────────
        webView.setWebViewClient(new TvWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient());

        // ─── Read URL from intent and load ──────────────────────
        final String tvUrl = getIntent().getStringExtra("tv_url");
        // With no URL there is nothing to show; the return keeps the pre-flight thread from
        // starting.
        if (tvUrl == null) { finish(); return; }
        targetUrl = tvUrl;

        loadingSpinner.setVisibility(View.VISIBLE);
        Log.d("TvActivity", "Starting pre-flight check for: " + targetUrl);

        // The pre-flight check runs off the UI thread, and the spinner stays visible while it
        // runs.
        new Thread(new TvActivityRunnable(this, 1)).start();
    }

    /**
     * Launches WebView load with a 15s timeout.
     */
    public void startLoad() {
        pageStarted = false;
        loadFailed = false;
        loadStartTime = System.currentTimeMillis();
        // Removing the old callback first leaves only one timeout pending, so a retry gets a fresh
        // 15,000 ms window.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, loadTimeoutMillis);
        Log.d("TvActivity", "Loading URL: " + targetUrl + " (preflight=" + preflightStatus + ")");
        webView.loadUrl(targetUrl);
    }

    // ─── Pre-flight result (shown in the log and the error page) ───
    public String preflightStatus = "pending";

    /**
     * Flushes cookies when losing visibility.
     */
    @Override public void onPause() {
        super.onPause();
        // Writes cookies held in memory to storage so they survive if the process ends.
        CookieManager.getInstance().flush();
    }

    /**
     * Hides the system bars again when regaining visibility.
     */
    @Override public void onResume() {
        super.onResume();
        // The system may show the bars again while the activity is away, so they are hidden again
        // on every resume.
        hideSystemBars();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timeout first keeps it from calling startLoad or showErrorPage on a
        // destroyed WebView.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    public void hideSystemBars() {
        // API 30 and above use the insets controller; older versions use the deprecated visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars for a moment, and they hide again on their own.
                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // ─── Error page showing diagnostic info (URL, pre-flight status, etc.) ───
    public void showErrorPage(final String title, final String detail, final Long elapsedOverride) {
        // A null override means the time is measured from loadStartTime; the timeout passes its
        // own value instead.
        final long elapsed = elapsedOverride !=null
            ? elapsedOverride
            : System.currentTimeMillis() - loadStartTime;
        final StringBuilder sb = new StringBuilder();
        sb.append(tableRow("URL", targetUrl));
        sb.append(tableRow("Pre-flight", preflightStatus));
        sb.append(tableRow("onPageStarted", pageStarted ? "Yes" : "No"));
        sb.append(tableRow("Elapsed", elapsed + "ms"));
        if (detail != null) {
            sb.append(tableRow("Error", detail));
        }
        sb.append(tableRow("Retried", retried ? "Yes" : "No"));
        // For Retry, the URL is JSON-quoted into a JavaScript string literal, then HTML-encoded
        // because it sits inside a single-quoted attribute, so its double quotes become &quot;.
        final String html = "\n            <html><body style='background:#1A1A2E;color:#fff;font-family:sans-serif;\n                display:flex;flex-direction:column;align-items:center;justify-content:center;\n                min-height:100vh;margin:0;padding:24px;box-sizing:border-box'>\n                <h1 style='color:#FF6B35;font-size:28px;margin-bottom:8px'>"
                + title
                + "</h1>\n                <table style='font-size:16px;border-collapse:collapse;margin:16px 0;\n                    max-width:700px;width:100%'>"
                + sb
                + "</table>\n                <button onclick='window.location.href=" + TextUtils.htmlEncode(JSONObject.quote(targetUrl))
                + "'\n                    style='margin-top:24px;padding:16px 48px;font-size:20px;\n                    background:#FF6B35;color:#fff;border:none;border-radius:8px;\n                    cursor:pointer'>Retry</button>\n            </body></html>\n        ";

        // Remove the common indentation and the blank first/last lines
        final String[] lines = html.split("\r\n|\n|\r", -1);
        // Finds the smallest leading-whitespace width over non-blank lines; blank lines are
        // skipped so they don't force the width to zero.
        int minIndent = Integer.MAX_VALUE;
        for (final String line : lines) {
            if (StringsKt.isBlank(line)) continue;
            int indent = 0;
            while (indent < line.length()
                    && (Character.isWhitespace(line.charAt(indent)) || Character.isSpaceChar(line.charAt(indent)))) {
                indent++;
            }
            minIndent = Math.min(minIndent, indent);
        }
        // If every line is blank, nothing is stripped.
        if (minIndent == Integer.MAX_VALUE) minIndent = 0;
        final int lastIndex = lines.length - 1;
        final List<String> content = new ArrayList<>();
        for (int index = 0; index < lines.length; index++) {
            final String line = lines[index];
            // Only a blank first or last line is dropped; the literal begins with a newline and
            // ends in spaces, so both go, while blank lines inside are kept.
            if ((index == 0 || index == lastIndex) && StringsKt.isBlank(line)) continue;
            // The min guard covers lines shorter than the common indent, such as blank lines
            // inside the text.
            content.add(line.substring(Math.min(minIndent, line.length())));
        }
        final String trimmed = TextUtils.join("\n", content);
        loadingSpinner.setVisibility(View.GONE);
        // With a null base URL the page is loaded as inline data, and Retry goes to targetUrl
        // directly as an absolute address.
        webView.loadDataWithBaseURL(null, trimmed, "text/html", "UTF-8", null);
    }

    // Only the value is HTML-encoded; every label passed in this class is a fixed literal.
    public static String tableRow(final String label, final String value) {
        return "<tr><td style='padding:4px 12px 4px 0;color:#888;white-space:nowrap;vertical-align:top'>" + label + "</td><td style='padding:4px 0;word-break:break-all'>" + TextUtils.htmlEncode(value) + "</td></tr>";
    }

    // ─── 15s timeout handler ───
    public final Runnable timeoutRunnable = () -> {
        // Runs 15,000 ms after startLoad; a page that has started or failed leaves it with nothing
        // to do.
        if (!pageStarted && !loadFailed) {
            final long elapsed = System.currentTimeMillis() - loadStartTime;
            final String errorMsg = "onPageStarted never fired after " + loadTimeoutMillis + "ms";
            Log.e("TvActivity", "Timeout: " + errorMsg);

            if (!retried) {
                // Set before startLoad so that the next expiry goes to the error page instead of
                // retrying.
                retried = true;
                pageStarted = false;
                startLoad();
            } else {
                // Elapsed is measured from the start of the second attempt, so it is about 15,000
                // ms.
                showErrorPage("Timeout", errorMsg, elapsed);
            }
        }
    };

    // ─── Back button: exit kiosk ────────────────────────────
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Cancels the timeout so it cannot reload the page or show an error after finishing.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            webView.stopLoading();
            webView.loadUrl("about:blank");
            finish();
            return true;
        }
        // Keys other than Back keep the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
