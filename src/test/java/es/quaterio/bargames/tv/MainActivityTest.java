/*
 * Drives the setup screen through Robolectric by launching it, filling in a server URL and venue
 * code, and checking what it saves and the tv_url extra handed to the TV screen. The tests pin the
 * URL format and token encoding. They accept venue codes from 100 to 9999, and saved settings skip
 * straight to the TV screen. Unlinking clears only the venue code, and the auto-start checkbox
 * persists across launches.
 */
package es.quaterio.bargames.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a fresh application, so these preferences start empty unless a test writes
     * them first.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("bargames_tv", Context.MODE_PRIVATE);

    /** Starts the setup screen the way the launcher does. */
    private MainActivity launch() {
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start, resume and visible, so any activity it
        // starts on its own is already recorded.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private String nextTvUrl() {
        final Intent next = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts. If nothing was started, next is null and this throws.
        assertEquals(TvActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("tv_url");
    }

    @Test
    public void connectStoresSettingsAndOpensTvScreen() {
        // The token mixes a space, &, / and a non-ASCII letter to exercise encoding.
        preferences.edit().putString("tv_token", "a b&c/ñ").commit();
        final MainActivity activity = launch();
        assertEquals(app.getString(R.string.server_url_default), activity.serverUrlInput.getText().toString());
        assertEquals(View.GONE, activity.unlinkButton.getVisibility());
        // With no venue code saved, launching stays on the setup screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Surrounding spaces must be trimmed before validation. The trailing slash is kept in
        // storage and is only dropped when the URL is built.
        activity.serverUrlInput.setText(" http://bar.test/ ");
        activity.venueCodeInput.setText("0500");
        activity.connectButton.performClick();

        // Encoding worked through: space becomes +, & becomes %26, / becomes %2F, and ñ becomes
        // its two UTF-8 bytes %C3%B1.
        assertEquals("http://bar.test/tv/0500?token=a+b%26c%2F%C3%B1", nextTvUrl());
        assertEquals("http://bar.test/", preferences.getString("server_url", null));
        assertEquals("0500", preferences.getString("venue_code", null));
    }

    @Test
    public void connectRejectsBadServerUrlAndVenueCode() {
        final MainActivity activity = launch();
        // Each row holds server input, venue code input and expected error text. Blank or non-http
        // servers fail the URL check. Codes below 100, above 9999, with non-digits, or with eleven
        // digits beyond the int range fail the code check.
        final String[][] rejected = {
                {"ftp://bar.test", "500", app.getString(R.string.error_invalid_server_url)},
                {"  ", "500", app.getString(R.string.error_invalid_server_url)},
                {"http://bar.test", "99", app.getString(R.string.error_invalid_venue_code)},
                {"http://bar.test", "10000", app.getString(R.string.error_invalid_venue_code)},
                {"http://bar.test", "12a", app.getString(R.string.error_invalid_venue_code)},
                {"http://bar.test", "99999999999", app.getString(R.string.error_invalid_venue_code)},
        };
        for (final String[] attempt : rejected) {
            activity.serverUrlInput.setText(attempt[0]);
            activity.venueCodeInput.setText(attempt[1]);
            // Pressing Done on the keyboard must validate and connect just as the button does.
            activity.venueCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(attempt[2], activity.errorText.getText().toString());
            assertEquals(View.VISIBLE, activity.errorText.getVisibility());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // No rejected attempt stores anything.
        assertFalse(preferences.contains("venue_code"));

        for (final String code : new String[] {"100", "9999"}) {
            activity.venueCodeInput.setText(code);
            activity.venueCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(View.GONE, activity.errorText.getVisibility());
            assertEquals("http://bar.test/tv/" + code, nextTvUrl());
        }
    }

    @Test
    public void savedSettingsOpenTvScreenAtOnce() {
        preferences.edit().putString("server_url", "https://bar.test").putString("venue_code", "123").commit();
        final MainActivity activity = launch();
        // With both settings saved, launching opens the TV screen without a click, and with no
        // token stored none is appended.
        assertEquals("https://bar.test/tv/123", nextTvUrl());
        assertEquals("123", activity.venueCodeInput.getText().toString());
        assertEquals(View.VISIBLE, activity.unlinkButton.getVisibility());
    }

    @Test
    public void unlinkForgetsOnlyTheVenueCode() {
        preferences.edit().putString("server_url", "https://bar.test").putString("venue_code", "123")
                .putString("tv_token", "t").commit();
        final MainActivity activity = launch();
        // Unlinking removes the venue code but keeps the server URL and the token, empties the
        // field and hides its own button.
        activity.unlinkButton.performClick();

        assertFalse(preferences.contains("venue_code"));
        assertEquals("https://bar.test", preferences.getString("server_url", null));
        assertEquals("t", preferences.getString("tv_token", null));
        assertEquals("", activity.venueCodeInput.getText().toString());
        assertEquals(View.GONE, activity.unlinkButton.getVisibility());
    }

    @Test
    public void autoStartBoxIsStored() {
        // A second, fresh activity must read the stored flag back to show the box checked.
        launch().autoStartCheckbox.performClick();
        assertTrue(preferences.getBoolean("auto_start", false));
        assertTrue(launch().autoStartCheckbox.isChecked());
    }
}
