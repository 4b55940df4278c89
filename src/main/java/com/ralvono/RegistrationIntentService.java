package com.ralvono;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.ralvono.push.PushNotifier;

/**
 * This {@link IntentService} fetches the GCM token for the configured sender id
 * and registers it together with the package name.
 * VStackInstanceIDListenerService starts this service when the token is refreshed.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            synchronized ("RegIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(VStackClient.getInstance().getOptions().getGoogleCloudMessagingId(),
                        "GCM", null);
                PushNotifier.register(token, getPackageName());
            }
        } catch (Exception e) {
            Log.e("RegIntentService", "Failed to fetch or register the GCM token", e);
        }
    }

}
