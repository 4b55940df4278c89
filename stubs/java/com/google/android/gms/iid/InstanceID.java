/* Stand-in for the Play services instance-id service (push sign-in, not served): the members the push registration uses. */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

/** Hands out one token per install, made here, for the sender id asked for. */
public class InstanceID {
    private static InstanceID instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle options) {
        return authorizedEntity + ":" + scope + ":" + id;
    }
}
