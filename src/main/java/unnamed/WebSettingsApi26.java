/*
 * Turns off Safe Browsing checks on a WebView's settings. Callers must first confirm the device
 * runs API 26 or newer.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

/**
 * Holds the API 26 call in a class of its own, so older devices never load it.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class WebSettingsApi26 {

    private WebSettingsApi26() {
    }

    public static void disableSafeBrowsing(final WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
