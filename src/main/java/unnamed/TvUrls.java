package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the TV page URL: {server}/tv/{venue code}[?token={token}].
 */
public final class TvUrls {

    private TvUrls() {
    }

    public static String build(final String serverUrl, final String venueCode, final String token) {
        final String server = serverUrl.endsWith("/")
                ? serverUrl.substring(0, serverUrl.length() - 1)
                : serverUrl;
        final String url = server + "/tv/" + venueCode;
        if (token == null) return url;
        try {
            // Form encoding turns a space into + and reserved or non-ASCII characters into percent
            // escapes.
            return url + "?token=" + URLEncoder.encode(token, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every platform has UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
