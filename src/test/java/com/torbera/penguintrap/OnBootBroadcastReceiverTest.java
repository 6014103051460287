/*
 * Sends a boot-completed broadcast to the app and checks that the registered receiver starts
 * MyFirebaseMessagingService.
 */
package com.torbera.penguintrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnBootBroadcastReceiverTest {

    @Test
    public void bootStartsTheMessagingService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, which must be idled before the receiver
        // has run.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        // The start intent carries the service's class name both as its action and as its explicit
        // component.
        assertEquals("com.torbera.penguintrap.MyFirebaseMessagingService", started.getAction());
        assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
    }
}
