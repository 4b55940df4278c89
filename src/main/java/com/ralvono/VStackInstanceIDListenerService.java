/*
 * Starts RegistrationIntentService whenever Instance ID reports a token refresh, so the new GCM
 * token is fetched and registered.
 */
package com.ralvono;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class VStackInstanceIDListenerService extends InstanceIDListenerService  {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
