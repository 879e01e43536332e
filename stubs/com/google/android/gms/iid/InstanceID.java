/*
 * Stand-in for Google's instance ID (a push service, not rebuilt here): the token names the
 * sender and scope it was asked for and this app's instance, which gets a new random id each time
 * the app starts.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    /**
     * New each start; Google's instance ID persists across restarts.
     */
    private static final String ID = UUID.randomUUID().toString();

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return authorizedEntity + ":" + scope + ":" + ID;
    }
}
