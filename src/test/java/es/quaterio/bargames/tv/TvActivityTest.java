/*
 * Exercises the TV screen against a local HTTP server. It covers the background pre-flight GET,
 * the WebView load and its settings, and the 15-second start timeout that retries once before an
 * error page. It also covers main-frame error handling, the JavaScript token bridge, and resume
 * and back-key behaviour. A shadow WebView records the debugging switch. awaitLoad polls until the
 * real pre-flight thread has posted the load onto Robolectric's main looper.
 */
package es.quaterio.bargames.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvActivityTest.DebuggingWebView.class)
public class TvActivityTest {

    /** Records what the app asks of WebView's contents debugging. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Boxed so null means the app never touched the switch.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(final boolean enabled) {
            debugging = enabled;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String requestMethod;

    @After
    public void stopServer() {
        // Stopping with no delay frees the port after each test. Tests that never served skip
        // this.
        if (server != null) server.stop(0);
    }

    /** A TV page on this machine that answers 200. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestMethod = exchange.getRequestMethod();
            // A length of -1 means no body, so the reply is complete once the headers are sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tv/123";
    }

    private TvActivity start(final String tvUrl) {
        final Intent intent = new Intent(app, TvActivity.class).putExtra("tv_url", tvUrl);
        return Robolectric.buildActivity(TvActivity.class, intent).setup().get();
    }

    /** Lets the pre-flight thread finish and the main thread start the load. */
    private ShadowWebView awaitLoad(final TvActivity activity) throws InterruptedException {
        final ShadowWebView web = shadowOf(activity.webView);
        // Polls up to 1000 times at 10 ms, about ten seconds, which is longer than the
        // pre-flight's 5-second timeouts. The pre-flight runs on a real thread, but the main
        // looper only runs the posted startLoad when idled.
        for (int i = 0; i < 1000 && web.getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if polling ran out before any load happened.
        assertEquals(activity.targetUrl, web.getLastLoadedUrl());
        return web;
    }

    /**
     * Stub request in which only isForMainFrame affects the client under test.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://127.0.0.1/"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            // Only the description reaches the error page.
            @Override public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void withoutUrlTheScreenCloses() {
        // Without a tv_url extra, the activity must finish itself during setup.
        final TvActivity activity = Robolectric.buildActivity(TvActivity.class, new Intent(app, TvActivity.class))
                .setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preflightThenLoadsPageInConfiguredWebView() throws Exception {
        final String url = serve();
        final TvActivity activity = start(url);
        // The spinner shows from creation until onPageFinished.
        assertEquals(View.VISIBLE, activity.loadingSpinner.getVisibility());
        awaitLoad(activity);

        assertEquals("GET", requestMethod);
        // The status is "HTTP", the code, then the elapsed milliseconds in parentheses. The
        // message argument prints the actual value on failure.
        assertTrue(activity.preflightStatus, activity.preflightStatus.matches("HTTP 200 \\(\\d+ ms\\)"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // This build is not debuggable, so its pages can't be inspected.
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void preflightAgainstClosedPortStillLoads() throws Exception {
        final int port;
        // Closing a socket bound to port 0 leaves a port that is almost surely closed, so the
        // pre-flight is refused but the page still loads.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final TvActivity activity = start("http://127.0.0.1:" + port + "/tv/123");
        awaitLoad(activity);
        assertTrue(activity.preflightStatus, activity.preflightStatus.startsWith("ConnectException: "));
    }

    @Test
    public void timeoutRetriesOnceThenShowsErrorPage() throws Exception {
        final TvActivity activity = start(serve());
        final ShadowWebView web = awaitLoad(activity);

        // idleFor advances Robolectric's clock and runs tasks that fall due. After 15 s with no
        // onPageStarted, the activity retries once instead of failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.retried);
        assertNull(web.getLastLoadDataWithBaseURL());

        // A second 15 s with no start gives up and loads the error page through
        // loadDataWithBaseURL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        final String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.startsWith("<html>"));
        assertTrue(page.contains(">Timeout</h1>"));
        assertTrue(page.contains(">onPageStarted never fired after 15000ms<"));
        // The diagnostics table shows whether a retry happened and includes the pre-flight status.
        assertTrue(page.contains(">Retried</td><td style='padding:4px 0;word-break:break-all'>Yes<"));
        assertTrue(page.contains(">" + activity.preflightStatus + "<"));
        // The retry button embeds the target URL escaped for JavaScript and HTML, with slashes as
        // backslash-slash and quotes as &quot;.
        assertTrue(page.contains("onclick='window.location.href=&quot;http:\\/\\/127.0.0.1:"));
        assertEquals(View.GONE, activity.loadingSpinner.getVisibility());
    }

    @Test
    public void startedPageStopsTimeout() throws Exception {
        final TvActivity activity = start(serve());
        final ShadowWebView web = awaitLoad(activity);

        // The test calls the client directly to simulate the page starting and finishing. 31 s
        // then covers both timeout windows with margin.
        web.getWebViewClient().onPageStarted(activity.webView, activity.targetUrl, null);
        web.getWebViewClient().onPageFinished(activity.webView, activity.targetUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertFalse(activity.retried);
        assertNull(web.getLastLoadDataWithBaseURL());
        assertEquals(View.GONE, activity.loadingSpinner.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsErrorPageAtOnce() throws Exception {
        final TvActivity activity = start(serve());
        final ShadowWebView web = awaitLoad(activity);

        // A subresource error must leave the page as it is.
        web.getWebViewClient().onReceivedError(activity.webView, request(false), error("net::ERR_FAILED"));
        assertNull(web.getLastLoadDataWithBaseURL());

        // A main-frame error shows the error page at once, with no wait for the timeout.
        web.getWebViewClient().onReceivedError(activity.webView, request(true), error("net::ERR_CONNECTION_REFUSED"));
        final String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(">Connection error</h1>"));
        assertTrue(page.contains(">net::ERR_CONNECTION_REFUSED<"));

        // The failed load is not retried by the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(activity.retried);
    }

    @Test
    public void pageSavesTokenForLaterLaunches() throws Exception {
        final TvActivity activity = start(serve());
        awaitLoad(activity);

        // Reflection checks the method keeps its JavascriptInterface annotation, without which
        // WebView on API 17 and later hides it from page scripts.
        final Object bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidTV");
        final Method saveToken = bridge.getClass().getMethod("saveToken", String.class);
        assertNotNull(saveToken.getAnnotation(JavascriptInterface.class));
        // The space in the token must come back as + once the setup screen builds the URL.
        saveToken.invoke(bridge, "tok en");

        app.getSharedPreferences("bargames_tv", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://bar.test").putString("venue_code", "123").commit();
        // A fresh setup screen with saved settings opens the TV screen at once, now with the saved
        // token appended.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://bar.test/tv/123?token=tok+en",
                shadowOf(app).getNextStartedActivity().getStringExtra("tv_url"));
    }

    @Test
    public void resumeHidesBarsAgainAndBackStopsBlanksAndCloses() throws Exception {
        final ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class,
                new Intent(app, TvActivity.class).putExtra("tv_url", serve())).setup();
        final TvActivity activity = controller.get();
        final ShadowWebView web = awaitLoad(activity);

        final WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Resetting the behaviour first proves that resume applies the immersive setting again.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        controller.pause().resume();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // Back is consumed, blanks the WebView to stop the page and finishes the activity. The
        // later idle proves the timeout does not retry after closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(activity.retried);
    }
}
