/*
 * Checks that the boot receiver opens the setup screen only for the boot-completed action, and
 * only while the auto-start preference is on. Robolectric delivers the broadcasts and records
 * every activity started.
 */
package es.quaterio.bargames.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setAutoStart(final boolean on) {
        // commit writes synchronously, so the receiver already sees the flag when the broadcast
        // arrives.
        app.getSharedPreferences("bargames_tv", Context.MODE_PRIVATE).edit().putBoolean("auto_start", on).commit();
    }

    @Test
    public void bootOpensSetupScreenInNewTaskWhenAutoStartIsOn() {
        setAutoStart(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery, so idling the main looper runs the receiver before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A receiver has no activity to start from, so the new activity needs its own task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootWithoutAutoStartAndOtherActionsOpenNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        setAutoStart(true);
        // Calling onReceive directly skips manifest filtering, so the receiver itself must ignore
        // the other action.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
