/*
 * Persists a token from page JavaScript in the app's private preferences, where the setup screen
 * reads it when building later TV URLs.
 */
package unnamed;

import android.content.Context;
import android.webkit.JavascriptInterface;

import es.quaterio.bargames.tv.TvActivity;

/**
 * The page's window.AndroidTV: it stores the TV token that MainActivity appends to the TV URL
 * on later launches.
 */
public final class AndroidTvBridge {

    private final TvActivity activity;

    public AndroidTvBridge(final TvActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveToken(final String token) {
        // apply writes in the background, so the bridge call never waits on disk.
        activity.getSharedPreferences("bargames_tv", Context.MODE_PRIVATE)
                .edit()
                .putString("tv_token", token)
                .apply();
    }
}
