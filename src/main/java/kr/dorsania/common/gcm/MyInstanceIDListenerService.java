/*
 * Reacts to a refresh of the instance ID token by starting RegistrationIntentService, which
 * fetches and stores a new token.
 */
package kr.dorsania.common.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
