/*
 * Reacts to the boot-completed broadcast by opening MainActivity, but only when the auto_start
 * flag in the bargames_tv preferences, written by MainActivity's checkbox, is true.
 */
package es.quaterio.bargames.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Lanza MainActivity al encender el dispositivo.
 * - Si auto_start está desactivado, no hace nada
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        final SharedPreferences preferences = ctx.getSharedPreferences("bargames_tv", Context.MODE_PRIVATE);
        // A missing key reads as false, so nothing launches at boot until the flag is switched on.
        if (!preferences.getBoolean("auto_start", false)) return;

        final Intent launch = new Intent(ctx, MainActivity.class);
        // A receiver context has no activity task to join, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launch);
    }
}
