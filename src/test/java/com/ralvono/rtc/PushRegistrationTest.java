/*
 * Checks push registration on login: with a sender id set, connecting leaves the registered flag
 * false and starts RegistrationIntentService. Robolectric only records the start, so the test
 * builds the service from that intent, runs it, then waits until isGcmRegistered turns true.
 */
package com.ralvono.rtc;

import static com.ralvono.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralvono.Harness;
import com.ralvono.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With a sender id set, logging in registers the push token and the server's answer is recorded. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public Harness h = new Harness();

    @Test
    public void loginRegistersThePushTokenAndStoresTheFlag() throws Exception {
        h.options.setGoogleCloudMessagingId("sender-1");
        h.connect("carol");
        assertFalse(h.client.isGcmRegistered());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // create() followed by handleIntent() runs the service's work on the test thread with the
        // recorded intent.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        until(() -> h.client.isGcmRegistered());
    }
}
