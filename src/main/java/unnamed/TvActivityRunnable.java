/*
 * Probes the TV URL off the main thread before the WebView loads it. It times one GET and records
 * either the HTTP status or the exception as text on the activity. Once the probe ends, whatever
 * its outcome, it posts startLoad back to the main thread. The probe therefore only feeds
 * diagnostics and never stops the load.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

import es.quaterio.bargames.tv.TvActivity;

/**
 * Work that TvActivity runs on a thread of its own; the int picks it. 1 is the pre-flight: a
 * plain GET of the target URL, whose outcome goes to preflightStatus before the main thread
 * starts the WebView load.
 */
public final class TvActivityRunnable implements Runnable {

    private static final int PREFLIGHT_TIMEOUT_MILLIS = 5_000;

    private final TvActivity activity;
    private final int work;

    public TvActivityRunnable(final TvActivity activity, final int work) {
        this.activity = activity;
        this.work = work;
    }

    @Override
    public void run() {
        // Any other work value returns here without loading anything.
        if (work != 1) return;
        final long start = System.currentTimeMillis();
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(activity.targetUrl).openConnection();
            connection.setConnectTimeout(PREFLIGHT_TIMEOUT_MILLIS);
            connection.setReadTimeout(PREFLIGHT_TIMEOUT_MILLIS);
            try {
                // getResponseCode sends the request and waits for headers, so the elapsed time
                // covers connect plus response, giving for example "HTTP 200 (42 ms)".
                final int code = connection.getResponseCode();
                activity.preflightStatus = "HTTP " + code + " (" + (System.currentTimeMillis() - start) + " ms)";
            } finally {
                connection.disconnect();
            }
        } catch (final Exception e) {
            // A refused connection gives, for example, "ConnectException: " followed by the
            // message.
            activity.preflightStatus = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        // Whatever came back, the page is loaded.
        activity.runOnUiThread(activity::startLoad);
    }
}
