/*
 * Collects a server URL and a venue code, validates them, stores them in the bargames_tv
 * preferences and opens TvActivity with a URL built by TvUrls.build from them plus any stored
 * tv_token. On creation, if a non-blank URL and code are both stored, TvActivity starts at once,
 * but the setup form is still built, so going back from TvActivity shows the form prefilled. The
 * unlink button clears only the venue code, and the checkbox writes the auto_start flag that
 * BootReceiver reads.
 */
package es.quaterio.bargames.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.text.StringsKt;

import unnamed.TvUrls;

/**
 * `Setup Activity`
 *
 * - El usuario introduce URL del servidor y código de venue
 * - Se guarda en SharedPreferences y se lanza la `TvActivity`
 * - Leído al siguiente arranque para auto-conectar
 */
public final class MainActivity extends Activity {

    /**
     * The view fields are bound in onCreate after setContentView and are null before that.
     */
    public EditText  serverUrlInput;
    public EditText  venueCodeInput;
    public Button    connectButton;
    public Button    unlinkButton;
    public TextView  errorText;
    public CheckBox  autoStartCheckbox;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preferences = getSharedPreferences("bargames_tv", Context.MODE_PRIVATE);
        final String savedUrl = preferences.getString("server_url", null);
        final String savedCode = preferences.getString("venue_code", null);
        // tv_token is only read in this class, never written; it may be null and is passed on as
        // is.
        final String savedToken = preferences.getString("tv_token", null);

        // ── PATH CALIENTE ──────────────────────────────────────────────
        // Si hay configuración guardada, lanza directamente la TvActivity.
        if (savedUrl != null && !StringsKt.isBlank(savedUrl)
                && savedCode != null && !StringsKt.isBlank(savedCode)) {
            final String tvUrl = TvUrls.build(savedUrl, savedCode, savedToken);
            final Intent intent = new Intent(this, TvActivity.class);
            intent.putExtra("tv_url", tvUrl);
            // This activity is not finished here, so it stays under TvActivity in the back stack
            // and goes on to build its own layout.
            startActivity(intent);
        }

        setContentView(R.layout.activity_main);

        serverUrlInput= findViewById(R.id.serverUrlInput);
        venueCodeInput= findViewById(R.id.venueCodeInput);
        connectButton= findViewById(R.id.connectButton);
        unlinkButton= findViewById(R.id.unlinkButton);
        errorText= findViewById(R.id.errorText);
        autoStartCheckbox= findViewById(R.id.autoStartCheckbox);

        // Pre-rellenar con valores guardados
        serverUrlInput.setText(savedUrl != null && !StringsKt.isBlank(savedUrl) ? savedUrl : getString(R.string.server_url_default));
        if (savedCode != null && !StringsKt.isBlank(savedCode)) {
            venueCodeInput.setText(savedCode);
            // Unlink is offered only when a venue code is already stored.
            unlinkButton.setVisibility(View.VISIBLE);
        }
        autoStartCheckbox.setChecked(preferences.getBoolean("auto_start", false));

        connectButton.setOnClickListener(v -> connect());

        // Any editor action on the code field, whatever its actionId, runs connect and is reported
        // as handled.
        venueCodeInput.setOnEditorActionListener((v, actionId, event) -> {
            connect();
            return true;
        });

        unlinkButton.setOnClickListener(v -> {
            // Only venue_code is removed; server_url and tv_token stay, and since the hot path
            // needs both URL and code, the next start shows the form.
            preferences.edit()
                    .remove("venue_code")
                    .apply();
            venueCodeInput.setText("");
            unlinkButton.setVisibility(View.GONE);
        });

        // Each toggle is written right away; apply saves asynchronously.
        autoStartCheckbox.setOnCheckedChangeListener((button, checked) -> preferences
                .edit()
                .putBoolean("auto_start", checked)
                .apply());
    }

    public void connect() {
        // Hides any error from the previous attempt before validating again.
        errorText.setVisibility(View.GONE);

        final String serverUrl = StringsKt.trim(serverUrlInput.getText().toString()).toString();
        if (StringsKt.isBlank(serverUrl) || !serverUrl.startsWith("http")) {
            errorText.setText(getString(R.string.error_invalid_server_url));
            errorText.setVisibility(View.VISIBLE);
            serverUrlInput.requestFocus();
            return;
        }

        final String venueCode = StringsKt.trim(venueCodeInput.getText().toString()).toString();
        // El código de venue debe ser un entero entre 100 y 9999
        Integer venueNumber;
        try {
            // The trimmed text is parsed as a decimal int; for example "0123" parses to 123 and
            // passes, while "12a" throws and becomes null.
            venueNumber = Integer.parseInt(venueCode);
        } catch (final NumberFormatException e) {
            venueNumber = null;
        }
        // Example: "99" and "10000" are rejected, "100" and "9999" are accepted.
        if (venueNumber == null || venueNumber < 100 || venueNumber > 9999) {
            errorText.setText(getString(R.string.error_invalid_venue_code));
            errorText.setVisibility(View.VISIBLE);
            venueCodeInput.requestFocus();
            return;
        }

        final SharedPreferences preferences = getSharedPreferences("bargames_tv", Context.MODE_PRIVATE);
        // The trimmed text is stored, not the parsed number, so "0123" is saved and sent as
        // "0123".
        preferences.edit()
                .putString("server_url", serverUrl)
                .putString("venue_code", venueCode)
                .apply();

        // The token comes from preferences, which the save above does not touch.
        final String savedToken = preferences.getString("tv_token", null);
        final String tvUrl = TvUrls.build(serverUrl, venueCode, savedToken);

        final Intent intent = new Intent(this, TvActivity.class);
        intent.putExtra("tv_url", tvUrl);
        startActivity(intent);
    }
}
